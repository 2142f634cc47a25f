/*
 * A mutable holder that is set field by field; only grantsAccessToIdentifier combines the fields.
 * The name is fixed at creation, and the other fields start as false or null until set.
 */
package com.altero.pugpig.net.auth.google;

import com.altero.pugpig.util.Dictionary;

import java.util.ArrayList;

/**
 * The subscription state that the receipt server last answered. An active subscription without an
 * issue list grants access to every product.
 */
class Subscription
{
    private final String name;
    private boolean subscriptionActive;
    private Dictionary userInfo;
    private String subscriptionMessage;
    private ArrayList<String> issues;

    Subscription( String name )
    {
        this.name = name;
    }

    boolean subscriptionActive()
    {
        return subscriptionActive;
    }

    void setSubscriptionActive( boolean active )
    {
        subscriptionActive = active;
    }

    Dictionary userInfo()
    {
        return userInfo;
    }

    void setUserInfo( Dictionary userInfo )
    {
        this.userInfo = userInfo;
    }

    void setSubscriptionMessage( String message )
    {
        subscriptionMessage = message;
    }

    void setIssues( ArrayList<String> issues )
    {
        this.issues = issues;
    }

    boolean grantsAccessToIdentifier( String productId )
    {
        // An inactive subscription never grants access. An active one with a null list grants
        // every id; with a list it grants only the listed ids. For example, [a, b] grants "a" but
        // not "c", and an empty list grants nothing.
        return subscriptionActive && ( issues == null || issues.contains( productId ) );
    }
}

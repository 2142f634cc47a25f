/*
 * Observers are stored as arrays of observer, method name, notification name and sender. A post
 * runs each match synchronously on the posting thread through Dispatch.perform.
 */
package com.altero.pugpig.util;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Calls each observer's named method when a notification of its name is posted, by the sender it
 * gave or by any sender when it gave none. The method takes the notification's user info, or
 * nothing.
 */
public class NotificationCenter
{
    /**
     * Copy-on-write, so observers can be added while a post iterates; each post sees the list as
     * it was when the post began.
     */
    private static final CopyOnWriteArrayList<Object[]> observers = new CopyOnWriteArrayList<>();

    public static void addObserver( Object observer, String methodName, String name, Object object )
    {
        observers.add( new Object[] { observer, methodName, name, object } );
    }

    public static void postNotification( String name, Object sender, Dictionary userInfo )
    {
        for ( Object[] entry : observers ) {
            // Registrations are never merged, so an observer added twice is called twice.
            if ( name.equals( entry[2] ) && ( entry[3] == null || entry[3] == sender ) )
                Dispatch.perform( entry[0], (String)entry[1], userInfo );
        }
    }
}

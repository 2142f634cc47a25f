package com.altero.pugpig.net.auth;

/**
 * Marks an authoriser whose subscriptions are bought in an app store.
 */
public interface StoreSubscriptionAuthorization
{
}

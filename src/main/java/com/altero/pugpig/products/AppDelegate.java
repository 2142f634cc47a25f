/*
 * Turns a link into a VIEW intent limited to this app's package and starts it from the context it
 * was given.
 */
package com.altero.pugpig.products;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Routes links into the app.
 */
public class AppDelegate
{
    private final Context context;

    public AppDelegate( Context context )
    {
        this.context = context;
    }

    /** Opens the link in the app's own activities. */
    public void handleDeepLink( Uri uri )
    {
        Intent intent = new Intent( Intent.ACTION_VIEW, uri );
        intent.setPackage( context.getPackageName() );
        // The context here is the application, not an activity, and starting an activity from a
        // non-activity context needs a new task.
        intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        context.startActivity( intent );
    }
}

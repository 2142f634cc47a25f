/*
 * Shows an AuthError in an alert when the error allows display and an activity is on screen;
 * otherwise it only logs the error.
 */
package com.altero.pugpig.net.auth;

import android.app.Activity;
import android.app.AlertDialog;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.Log;

public class AuthHelper
{
    /** Shows the error's message in an alert on the top activity. */
    public static void displayAuthError( AuthError error )
    {
        Activity activity = Application.topActivity();
        // topActivity is null between a pause and the next resume, so errors raised in that gap
        // are logged, not shown.
        if ( !error.display || activity == null ) {
            Log.log( "AuthError %d not displayed: %s", error.code(), error.getMessage() );
            return;
        }
        new AlertDialog.Builder( activity ).setMessage( error.getMessage() ).setPositiveButton( android.R.string.ok, null ).show();
    }
}

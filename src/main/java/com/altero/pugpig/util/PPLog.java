/*
 * Writes at debug level under one fixed tag.
 */
package com.altero.pugpig.util;

/**
 * Writes a message to the Android log as it is.
 */
public class PPLog
{
    public static void Log( String message )
    {
        android.util.Log.d( "Pugpig", message );
    }
}

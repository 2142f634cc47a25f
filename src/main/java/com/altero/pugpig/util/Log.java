package com.altero.pugpig.util;

/**
 * Writes a formatted line to the Android log.
 */
public class Log
{
    public static void log( String format, Object... args )
    {
        android.util.Log.d( "Pugpig", String.format( format, args ) );
    }
}

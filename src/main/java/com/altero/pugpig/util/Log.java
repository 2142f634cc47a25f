/*
 * Formats with String.format, so the arguments must fit the format's specifiers.
 */
package com.altero.pugpig.util;

/**
 * Writes a formatted line to the Android log through PPLog.
 */
public class Log
{
    public static void log( String format, Object... args )
    {
        PPLog.Log( String.format( format, args ) );
    }
}

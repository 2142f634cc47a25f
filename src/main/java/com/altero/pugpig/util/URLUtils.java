/*
 * Turns text into a java.net.URL, trading the checked exception for a null result.
 */
package com.altero.pugpig.util;

import java.net.MalformedURLException;
import java.net.URL;

public class URLUtils
{
    /** The URL, or null when the text is not one. */
    public static URL URLWithString( String string )
    {
        try {
            return new URL( string );
        } catch ( MalformedURLException e ) {
            return null;
        }
    }
}

/*
 * Holds the parsed settings in one static object; load must run first, and until it does every
 * getter sees an empty object. A failed load throws and leaves the previous object in place.
 */
package com.altero.pugpig.ui;

import android.content.Context;

import com.altero.pugpig.util.Dictionary;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

/**
 * The app's settings, read from the asset settings.json.
 */
public class PPConfig
{
    private static JSONObject settings = new JSONObject();

    public static void load( Context context )
    {
        try ( InputStream in = context.getAssets().open( "settings.json" ) ) {
            // The whole asset is read into memory as UTF-8 and then parsed.
            settings = new JSONObject( new String( in.readAllBytes(), StandardCharsets.UTF_8 ) );
        } catch ( IOException | JSONException e ) {
            throw new IllegalStateException( "settings.json could not be read", e );
        }
    }

    public static boolean isDevelopmentMode()
    {
        // A missing key reads as false.
        return settings.optBoolean( "DevelopmentMode" );
    }

    /** The named section of the settings, empty when they have none. */
    public static JSONObject section( String name )
    {
        JSONObject section = settings.optJSONObject( name );
        // A fresh empty object each time, so edits to it are not kept.
        return section != null ? section : new JSONObject();
    }

    /** A section's string values as a Dictionary. */
    public static Dictionary dictionary( JSONObject section )
    {
        Dictionary dictionary = new Dictionary();
        for ( Iterator<String> keys = section.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Non-string values are converted by optString; for example, the number 3 becomes "3".
            // The call passes the value first and the key second, the order Dictionary takes.
            dictionary.setObject( section.optString( key ), key );
        }
        return dictionary;
    }
}

/*
 * Helpers for strings on Android: lookup of a string resource by name through the application
 * context, charset conversion, and joining.
 */
package com.altero.pugpig.util;

import android.content.Context;
import android.text.TextUtils;

import com.altero.pugpig.app.Application;

import java.nio.charset.Charset;
import java.util.ArrayList;

public class StringUtils
{
    /** The app's string resource of that name, else the fallback. */
    public static String getLocalizedString( String key, String fallback )
    {
        Context context = Application.context();
        // getIdentifier answers 0 for an unknown name, which selects the fallback;
        // Application.context() must already be set.
        int id = context.getResources().getIdentifier( key, "string", context.getPackageName() );
        return id != 0 ? context.getString( id ) : fallback;
    }

    public static byte[] stringDataUsingEncoding( String string, String encoding )
    {
        // Charset.forName throws for an unknown encoding name rather than returning null.
        return string.getBytes( Charset.forName( encoding ) );
    }

    public static String stringWithData( byte[] data, String encoding )
    {
        return new String( data, Charset.forName( encoding ) );
    }

    public static String componentsJoinedByString( ArrayList<?> components, String separator )
    {
        // Each component is joined by its toString; for example, [1, 2] with ", " gives "1, 2".
        return TextUtils.join( separator, components );
    }
}

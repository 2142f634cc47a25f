/*
 * A thin wrapper over a HashMap: keys have no order, a repeated key keeps the last value, and
 * objectForKey answers null for a missing key.
 */
package com.altero.pugpig.util;

import java.util.HashMap;

/**
 * A map from string keys to values, set and read in the order value, key.
 */
public class Dictionary
{
    private final HashMap<String, Object> values = new HashMap<>();

    public void setObject( Object value, String key )
    {
        values.put( key, value );
    }

    public Object objectForKey( String key )
    {
        return values.get( key );
    }

    public int count()
    {
        return values.size();
    }

    @Override
    public String toString()
    {
        return values.toString();
    }
}

/*
 * An immutable record of a feed document: its uuid, whether reading it needs authorisation, and a
 * map from authoriser key to that authoriser's product id.
 */
package com.altero.pugpig.net;

import com.altero.pugpig.net.auth.Authorisation;
import com.altero.pugpig.util.Dictionary;

/**
 * An edition of the feed, with its product id under each authoriser's key.
 */
public class Document
{
    private final String uuid;
    private final Dictionary productIds;
    private final boolean requiresAuthorisation;

    public Document( String uuid, Dictionary productIds, boolean requiresAuthorisation )
    {
        this.uuid = uuid;
        this.productIds = productIds;
        this.requiresAuthorisation = requiresAuthorisation;
    }

    public String uuid()
    {
        return uuid;
    }

    public String productIdForAuthoriser( Authorisation authorisation )
    {
        // Answers null when the document has no entry under the authoriser's key.
        return (String)productIds.objectForKey( authorisation.key() );
    }

    public boolean requiresAuthorisation()
    {
        return requiresAuthorisation;
    }
}

/*
 * One process-wide list of documents; setDocuments replaces it whole and then notifies observers
 * synchronously on the caller's thread.
 */
package com.altero.pugpig.net;

import com.altero.pugpig.util.NotificationCenter;

import java.util.ArrayList;

/**
 * Holds the feed's documents and posts OPDSChangedNotification when they change.
 */
public class DocumentManager
{
    public static final String OPDSChangedNotification = "OPDSChangedNotification";

    private static final DocumentManager sharedManager = new DocumentManager();
    private ArrayList<Document> documents = new ArrayList<>();

    public static DocumentManager sharedManager()
    {
        return sharedManager;
    }

    public ArrayList<Document> documents()
    {
        // Returns the live list, not a copy, so changes made through it post no notification.
        return documents;
    }

    public void setDocuments( ArrayList<Document> documents )
    {
        this.documents = documents;
        // Posted after the field is set, so observers that call documents() see the new list.
        NotificationCenter.postNotification( OPDSChangedNotification, this, null );
    }
}

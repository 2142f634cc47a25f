/*
 * ChangeType lists the kinds of change an authoriser can report.
 */
package com.altero.pugpig.net.auth;

/**
 * A provider of access to documents; documents name their product ids under its key.
 */
public interface Authorisation
{
    enum ChangeType { subscribe, purchase, error, access, restore }

    String key();
}

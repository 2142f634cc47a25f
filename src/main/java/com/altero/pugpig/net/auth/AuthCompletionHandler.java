/*
 * Called once per credentials request; on failure, every argument but error is null.
 */
package com.altero.pugpig.net.auth;

import com.altero.pugpig.util.Dictionary;

public interface AuthCompletionHandler
{
    /** Gets the credentials, or the error that ended the request. */
    void run( String userId, String password, Object extra, Dictionary headers, AuthError error );
}

/*
 * Pairs the identifier of the product being asked about with the handler that gets the answer.
 * Each run method fills the handler's arguments for one outcome and always leaves extra null.
 */
package com.altero.pugpig.net.auth.google;

import com.altero.pugpig.net.auth.AuthCompletionHandler;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.util.Dictionary;

/**
 * A pending request for a product's credentials, answered once through its completion.
 */
class CredentialsRequest
{
    final String identifier;
    private final AuthCompletionHandler completion;

    CredentialsRequest( String identifier, AuthCompletionHandler completion )
    {
        this.identifier = identifier;
        this.completion = completion;
    }

    void runSuccess( String userId, String password, Dictionary headers )
    {
        completion.run( userId, password, null, headers, null );
    }

    void runFailure( int code )
    {
        runFailure( code, null );
    }

    void runFailure( int code, String message )
    {
        // With a null message the text comes from AuthError's code table; for example,
        // runFailure(-7) gives the sign-in text.
        completion.run( null, null, null, null, new AuthError( code, message, true ) );
    }

    void runFailureWithoutDisplay( int code )
    {
        // The same failure, but flagged so AuthHelper.displayAuthError logs it instead of showing
        // it.
        completion.run( null, null, null, null, new AuthError( code, null, false ) );
    }
}

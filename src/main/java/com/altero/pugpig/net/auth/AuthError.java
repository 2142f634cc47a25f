/*
 * Carries a numeric code and a display flag; the message comes from the caller, or else from a
 * fixed table of negative codes.
 */
package com.altero.pugpig.net.auth;

/**
 * An authorisation failure, with a readable message for its code unless it is given one.
 */
public class AuthError extends Exception
{
    private final int code;
    /**
     * Package-private so AuthHelper can read it; the one-argument constructor always sets it to
     * true.
     */
    final boolean display;

    public AuthError( int code )
    {
        this( code, null, true );
    }

    /** An error that is not to be displayed is skipped by AuthHelper.displayAuthError. */
    public AuthError( int code, String message, boolean display )
    {
        // For example, new AuthError(-4) gets the expired-subscription text, while a code absent
        // from the switch, such as 0 or -8, gets the unknown-error text.
        super( message != null ? message : messageForCode( code ) );
        this.code = code;
        this.display = display;
    }

    public int code()
    {
        return code;
    }

    private static String messageForCode( int code )
    {
        switch ( code ) {
            case -2: return "A network error stopped the request.";
            case -3: return "The purchase was cancelled.";
            case -4: return "Your subscription has expired.";
            case -5: return "This item is not for sale.";
            case -6: return "You do not have access to this item.";
            case -7: return "Sign-in failed.";
            case -9: return "There is no internet connection.";
            default: return "An unknown error occurred.";
        }
    }
}

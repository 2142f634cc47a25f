/*
 * Callback shape for AsynchronousDownloader, always run on the main thread.
 */
package com.altero.pugpig.net;

public interface AsynchronousDownloadCompletionHandler
{
    /** Gets the reply's data, or the error that stopped the request. */
    void run( URLResponse response, byte[] data, Exception error );
}

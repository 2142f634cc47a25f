/*
 * Wraps HttpURLConnection for one request per instance. A new thread sends the method and any form
 * body, reads the whole reply into memory, and passes the status, the bytes or the thrown
 * exception back through a main-looper Handler.
 */
package com.altero.pugpig.net;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Makes the request off the main thread as soon as it is created, and hands the reply, or the
 * error, to the completion handler on the main thread.
 */
public class AsynchronousDownloader
{
    public AsynchronousDownloader( URLRequest request, AsynchronousDownloadCompletionHandler completion )
    {
        // Bound to the main looper, so the completion runs on the main thread whichever thread
        // builds the downloader.
        Handler mainThread = new Handler( Looper.getMainLooper() );
        new Thread( () -> {
            URLResponse response = null;
            byte[] data = null;
            Exception error = null;
            try {
                HttpURLConnection connection = (HttpURLConnection)request.url.openConnection();
                connection.setRequestMethod( request.method );
                // Only a non-null body is written, and it is always labelled form-encoded; the
                // request's method is used as set.
                if ( request.body != null ) {
                    connection.setDoOutput( true );
                    connection.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );
                    try ( OutputStream out = connection.getOutputStream() ) {
                        out.write( request.body );
                    }
                }
                response = new URLResponse( connection.getResponseCode() );
                // Statuses of 400 and up read the error stream, which may be null; in that case
                // data is an empty array, not null.
                InputStream in = response.statusCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                if ( in != null ) {
                    try ( InputStream stream = in ) {
                        stream.transferTo( bytes );
                    }
                }
                data = bytes.toByteArray();
                connection.disconnect();
            } catch ( Exception e ) {
                error = e;
            }
            // The lambda posted below needs effectively final copies of these three values.
            URLResponse finalResponse = response;
            byte[] finalData = data;
            Exception finalError = error;
            mainThread.post( () -> completion.run( finalResponse, finalData, finalError ) );
        } ).start();
    }
}

/*
 * Drives AsynchronousDownloader with a form POST to a local ReceiptServer and to a closed port. It
 * records what the completion handler receives and on which thread. download pumps the main looper
 * until the handler sets done, so every assertion runs after the handler.
 */
package com.altero.pugpig.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.altero.pugpig.TestSupport;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ConnectException;
import java.util.List;

import server.ReceiptServer;

@RunWith(RobolectricTestRunner.class)
public class AsynchronousDownloaderTest {
    private byte[] data;
    private Exception error;
    private Thread thread;
    private boolean done;

    private void download(String url) throws InterruptedException {
        URLRequest request = new URLRequest(URLUtils.URLWithString(url));
        request.setHTTPMethod("POST");
        request.setHTTPBody("receipt=W10%3D".getBytes());
        // Constructing the downloader starts the request; the tests expect the handler to get
        // either body bytes or an exception, never both.
        new AsynchronousDownloader(request, (response, data, error) -> {
            this.data = data;
            this.error = error;
            thread = Thread.currentThread();
            done = true;
        });
        TestSupport.await(() -> done);
    }

    @Test
    public void handsTheRepliesBodyBackOnTheMainThread() throws Exception {
        ReceiptServer server = new ReceiptServer(18090, List.of("sub"), null);
        try {
            download("http://localhost:18090/verify_subscription");
        } finally {
            server.stop();
        }
        assertNull(error);
        assertEquals("<subscription state=\"inactive\"></subscription>", StringUtils.stringWithData(data, "UTF-8"));
        // Delivery on the main looper's thread is the rule under test; the body was captured
        // before the server stopped.
        assertSame(Looper.getMainLooper().getThread(), thread);
    }

    @Test
    public void handsTheErrorBackWhenTheConnectionIsRefused() throws Exception {
        // Nothing listens on port 1, so the handler gets a ConnectException and null data.
        download("http://localhost:1/verify_subscription");
        assertNull(data);
        assertTrue(error instanceof ConnectException);
        assertSame(Looper.getMainLooper().getThread(), thread);
    }
}

package com.facebook.applinks;

import android.content.Context;
import android.net.Uri;

/**
 * Stand-in for Facebook's deferred app link: there is one only when a test's own call set it,
 * otherwise fetch answers null.
 */
public class DeferredAppLink {
    private static Uri pendingTargetUri;
    private final Uri targetUri;

    private DeferredAppLink(Uri targetUri) {
        this.targetUri = targetUri;
    }

    /** A test's call: the link that the next fetch answers once. */
    public static void setPendingLink(Uri targetUri) {
        pendingTargetUri = targetUri;
    }

    public static void fetch(Context context, FetchListener listener) {
        DeferredAppLink link = pendingTargetUri != null ? new DeferredAppLink(pendingTargetUri) : null;
        pendingTargetUri = null;
        listener.onDeferredAppLinkDataFetched(link);
    }

    public Uri getTargetUri() {
        return targetUri;
    }

    public interface FetchListener {
        void onDeferredAppLinkDataFetched(DeferredAppLink deferredAppLink);
    }
}

/*
 * Stand-in for the trace SDK (not served by any registry), written from the app's calls in
 * TraceService. A plain stand-in for the tracing cloud and the GPS device: nothing is uploaded.
 */
package com.baidu.trace;

import java.util.Map;

/** Answers of the track requests, and the attributes attached to track data. */
public abstract class OnTrackListener {
    public abstract void onRequestFailedCallback(String message);

    public void onQueryHistoryTrackCallback(String message) {
    }

    public Map<String, String> onTrackAttrCallback() {
        return null;
    }
}

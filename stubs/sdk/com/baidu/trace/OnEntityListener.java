/*
 * Stand-in for the trace SDK (not served by any registry), written from the app's calls in
 * TraceService. A plain stand-in for the tracing cloud and the GPS device: nothing is uploaded.
 */
package com.baidu.trace;

/** Answers of the entity requests. */
public abstract class OnEntityListener {
    public abstract void onRequestFailedCallback(String message);

    public void onAddEntityCallback(String message) {
    }

    public void onQueryEntityListCallback(String message) {
    }

    public void onReceiveLocation(TraceLocation location) {
    }
}

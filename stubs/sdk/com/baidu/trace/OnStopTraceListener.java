/*
 * Stand-in for the trace SDK (not served by any registry), written from the app's calls in
 * TraceService. A plain stand-in for the tracing cloud and the GPS device: nothing is uploaded.
 */
package com.baidu.trace;

public interface OnStopTraceListener {
    void onStopTraceSuccess();

    void onStopTraceFailed(int code, String message);
}

/*
 * Stand-in for the trace SDK (not served by any registry), written from the app's calls in
 * TraceService. A plain stand-in for the tracing cloud and the GPS device: nothing is uploaded.
 */
package com.baidu.trace;

public interface OnStartTraceListener {
    void onTraceCallback(int code, String message);

    void onTracePushCallback(byte type, String message);
}

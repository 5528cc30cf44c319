/*
 * Stand-in for the trace SDK (not served by any registry), written from the app's calls in
 * TraceService. A plain stand-in for the tracing cloud and the GPS device: nothing is uploaded.
 */
package com.baidu.trace;

import android.content.Context;

/** One trace: the tracked entity. */
public class Trace {
    private final String entityName;

    public Trace(Context context, long serviceId, String entityName, int traceType) {
        this.entityName = entityName;
    }

    String getEntityName() {
        return entityName;
    }
}

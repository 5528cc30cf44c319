/*
 * Stand-in for the trace SDK (not served by any registry), written from the app's calls in
 * TraceService. A plain stand-in for the tracing cloud and the GPS device: nothing is uploaded.
 */
package com.baidu.trace;

import android.content.Context;

/** One trace: the service it belongs to, the tracked entity and the trace type. */
public class Trace {
    private final Context context;
    private final long serviceId;
    private final String entityName;
    private final int traceType;

    public Trace(Context context, long serviceId, String entityName, int traceType) {
        this.context = context;
        this.serviceId = serviceId;
        this.entityName = entityName;
        this.traceType = traceType;
    }

    Context getContext() {
        return context;
    }

    long getServiceId() {
        return serviceId;
    }

    String getEntityName() {
        return entityName;
    }

    int getTraceType() {
        return traceType;
    }
}

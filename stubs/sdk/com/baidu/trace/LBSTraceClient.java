/*
 * Stand-in for the trace SDK (not served by any registry), written from the app's calls in
 * TraceService. A plain stand-in for the tracing cloud and the GPS device: nothing is uploaded,
 * the real-time location is the device's last known fix. Every answer is posted to the main
 * thread.
 */
package com.baidu.trace;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class LBSTraceClient {

    /** startTrace: the trace or its entity name is missing. */
    private static final int CODE_NO_ENTITY = 10002;
    /** stopTrace: no trace was started on this client. */
    private static final int CODE_NOT_STARTED = 11002;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Context context;
    private boolean started;

    public LBSTraceClient(Context context) {
        this.context = context;
    }

    public void setOnTrackListener(OnTrackListener listener) {
    }

    /**
     * This stub ignores both intervals because it gathers and packs no points, while the real
     * client uses them to pace collection and upload.
     */
    public void setInterval(int gatherInterval, int packInterval) {
    }

    public void setProtocolType(int type) {
    }

    /**
     * This stub always answers success with the given name and never contacts the tracing service,
     * unlike the real client.
     */
    public void addEntity(long serviceId, String entityName, String entityDesc,
            final OnEntityListener listener) {
        final String message = "{\"status\":0,\"message\":\"success\",\"entity_name\":"
                + JSONObject.quote(entityName == null ? "" : entityName) + "}";
        post(new Runnable() {
            @Override
            public void run() {
                listener.onAddEntityCallback(message);
            }
        });
    }

    public void startTrace(Trace trace, final OnStartTraceListener listener) {
        String name = trace == null ? null : trace.getEntityName();
        final int code;
        final String message;
        if (name == null || name.isEmpty()) {
            code = CODE_NO_ENTITY;
            message = "entity name is empty";
        } else {
            started = true;
            code = 0;
            message = "success";
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onTraceCallback(code, message);
            }
        });
    }

    public void stopTrace(Trace trace, final OnStopTraceListener listener) {
        final boolean wasStarted = started;
        started = false;
        post(new Runnable() {
            @Override
            public void run() {
                if (wasStarted) {
                    listener.onStopTraceSuccess();
                } else {
                    listener.onStopTraceFailed(CODE_NOT_STARTED, "trace not started");
                }
            }
        });
    }

    public void onDestroy() {
        started = false;
        context = null;
    }

    /**
     * This stub reads the device's last known GPS, then network, fix instead of asking the tracing
     * service.
     */
    public void queryRealtimeLoc(long serviceId, final OnEntityListener listener) {
        final Location fix = lastKnownLocation();
        post(new Runnable() {
            @Override
            public void run() {
                if (fix == null) {
                    listener.onRequestFailedCallback("no location");
                } else {
                    listener.onReceiveLocation(new TraceLocation(fix.getLatitude(), fix.getLongitude()));
                }
            }
        });
    }

    private Location lastKnownLocation() {
        Context ctx = context;
        if (ctx == null) {
            return null;
        }
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return null;
        }
        Location fix = lastKnown(lm, LocationManager.GPS_PROVIDER);
        if (fix == null) {
            fix = lastKnown(lm, LocationManager.NETWORK_PROVIDER);
        }
        return fix;
    }

    private static Location lastKnown(LocationManager lm, String provider) {
        try {
            return lm.getLastKnownLocation(provider);
        } catch (SecurityException | IllegalArgumentException e) {
            // no permission, or no such provider on this device
            return null;
        }
    }

    private void post(Runnable r) {
        mainHandler.post(r);
    }
}

/*
 * Stand-in for the trace SDK (not served by any registry), written from the app's calls in
 * TraceService. A plain stand-in for the tracing cloud and the GPS device: nothing is uploaded.
 */
package com.baidu.trace;

/** A position reported by queryRealtimeLoc. */
public class TraceLocation {
    public double latitude;
    public double longitude;

    public TraceLocation() {
    }

    TraceLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public String toString() {
        return "TraceLocation [latitude=" + latitude + ", longitude=" + longitude + "]";
    }
}

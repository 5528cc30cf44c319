/*
 * Keeps one Volley request queue in static fields so any caller can queue or cancel requests. init
 * must run first: it builds the instance and the queue once and ignores later calls. addRequest
 * checks this and throws IllegalStateException when init has not run.
 */
package com.telvolio.yysfc.http;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class VolleyRequest {

    private static VolleyRequest instance;

    private static Context context;

    // 请求队列
    private static RequestQueue requestQueue;

    /**
     * Each run of this public constructor overwrites the shared static context and queue, even
     * when it is called outside init.
     */
    public VolleyRequest(Context context) {
        VolleyRequest.context = context;
        requestQueue = Volley.newRequestQueue(context);
    }

    // 在使用Volley前初始化
    public static void init(Context context) {
        if (instance == null) {
            instance = new VolleyRequest(context);
        }
    }

    private static RequestQueue getRequestQueue() {
        throwIfNotInit();
        return requestQueue;
    }

    public static void addRequest(Request<?> request) {
        getRequestQueue().add(request);
    }

    public static void cancelAll() {
        // Unlike addRequest, this reads the queue without the init check, so init must have run.
        // It cancels only the requests whose tag equals the stored context.
        requestQueue.cancelAll(context);
    }

    public static void cancelCurrentRequest(Request<?> request) {
        request.cancel();
    }

    private static void throwIfNotInit() {
        if (instance == null) {
            throw new IllegalStateException("MyVolley尚未初始化，在使用前应该执行init()");
        }
    }
}

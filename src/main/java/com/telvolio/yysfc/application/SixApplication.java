/*
 * Sets up process-wide services once at startup: the Volley request wrapper, the image loader with
 * its default configuration, and push messaging.
 */
package com.telvolio.yysfc.application;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.telvolio.yysfc.http.VolleyRequest;

import cn.jpush.android.api.JPushInterface;

public class SixApplication extends Application {

    // 收到但还未处理的新订单id
    public String newOrderId;

    @Override
    public void onCreate() {
        super.onCreate();
        // These run before any activity is created, so screens can use these singletons without
        // setting them up.
        VolleyRequest.init(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        // 极光推送
        JPushInterface.init(this);
    }
}

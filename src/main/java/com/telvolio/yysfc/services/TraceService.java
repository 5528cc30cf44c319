/*
 * Runs a started Android service that drives the Baidu trace client for the entity named by the
 * stored userId value, and reports results through EventBus as TraceEvent flags. onStartCommand
 * builds the client and Trace, sets up the listeners, registers the entity, sets the intervals,
 * starts tracing and sets the protocol type, in that order. A successful start acquires a partial
 * wake lock and sets a repeating three-second alarm, and each alarm broadcast asks the client for
 * the current location. onDestroy releases the wake lock, receiver and alarm, then stops tracing
 * and destroys the client. The client, trace and listeners live in static fields shared by every
 * instance.
 */
package com.telvolio.yysfc.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.baidu.trace.LBSTraceClient;
import com.baidu.trace.OnEntityListener;
import com.baidu.trace.OnStartTraceListener;
import com.baidu.trace.OnStopTraceListener;
import com.baidu.trace.OnTrackListener;
import com.baidu.trace.Trace;
import com.baidu.trace.TraceLocation;
import com.telvolio.yysfc.config.ConfigValue;
import com.telvolio.yysfc.eventbus.TraceEvent;
import com.telvolio.yysfc.util.FileLogUtils;
import com.telvolio.yysfc.util.Util;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class TraceService extends Service {

    /**
     * Being static, these outlive a single service instance and are replaced on every
     * onStartCommand.
     */
    protected static Trace trace = null;
    protected static String entityName = null;
    // 鹰眼轨迹服务ID，填入控制台创建的服务ID
    protected static long serviceId = ConfigValue.TRACK_SERVICE_ID;
    protected static LBSTraceClient client = null;
    protected static OnEntityListener entityListener = null;
    protected static OnTrackListener trackListener = null;
    protected static OnStartTraceListener startTraceListener = null;
    protected static OnStopTraceListener stopTraceListener = null;
    private Context mContext;
    private int gatherInterval, packInterval;
    /**
     * 轨迹服务类型（0 : 不上传位置数据，也不接收报警信息； 1 : 不上传位置数据，但接收报警信息；2 : 上传位置数据，且接收报警信息）
     */
    private int traceType = 2;
    private boolean firstLoad = true;
    /**
     * All file log lines of this service go to this one file in the app's private files folder.
     */
    String logName;
    /**
     * Formats the timestamp at the start of each file log line, for example 2-digit month and day
     * with 24-hour time.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service runs only when started, and any bind attempt
        // throws here.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The path needs the service's context, which is attached by the time onCreate runs.
        logName = getFilesDir().getAbsolutePath() + File.separator + "mlog.txt";
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The entity name is read again on each start, so tracing follows the userId value stored
        // at that moment.
        entityName = Util.getKeyValue(this, "userId");
        // initTraceClient must run first, because initOnTrackListener, addEntity, setInterval,
        // startTrace and setRequestType all use client, and startTrace also uses trace.
        initTraceClient();
        initOnEntityListener();
        initOnTrackListener();
        // entityListener must already be built, since addEntity hands it to the client.
        addEntity();
        initTraceListener();
        setInterval();
        // initTraceListener must come before this call, because the start result is delivered to
        // startTraceListener.
        startTrace();
        setRequestType();

        // START_REDELIVER_INTENT makes the system restart a killed service with its last intent,
        // so this whole setup runs again.
        return Service.START_REDELIVER_INTENT;

    }

    @Override
    public void onDestroy() {
        // The wake lock, receiver and alarm go first. stopTrace then sends the stop request and
        // destroys the client.
        releaseWakeLock();
        stopTrace();
        super.onDestroy();
    }

    private void initTraceClient() {

        mContext = getApplicationContext();
        client = new LBSTraceClient(mContext);
        trace = new Trace(getApplicationContext(), serviceId, entityName, traceType);
    }


    private void initOnEntityListener() {

        entityListener = new OnEntityListener() {
            @Override
            public void onRequestFailedCallback(String s) {
                Log.d("tag", "entity请求失败回调接口消息 : " + s);

            }

            @Override
            public void onAddEntityCallback(String s) {
                Log.d("tag", "添加entity回调接口消息 : " + s);

                FileLogUtils.appendLog(logName, sdf.format(new Date()) + ": 添加entity回调接口消息 : " + s + "\n");
            }

            @Override
            public void onQueryEntityListCallback(String s) {
                Log.d("tag", "查询entity列表回调接口 message:" + s);

            }

            @Override
            public void onReceiveLocation(TraceLocation traceLocation) {
                // The alarm's queryRealtimeLoc calls pass this listener, and each location
                // received here is appended to the log file with its time.
                FileLogUtils.appendLog(logName, sdf.format(new Date()) + ": 唤醒 lng:" + traceLocation.getLongitude() + ", lat:" + traceLocation.getLatitude() + "\n");
                Log.d("tag", "location : " + traceLocation.toString());


            }
        };

    }


    protected static void addEntity() {
        String entityDesc = "";
        // Registers the entity under serviceId and the current entityName, with an empty
        // description.
        client.addEntity(serviceId, entityName, entityDesc, entityListener);

    }


    //实现OnTrackListener类

    private void initOnTrackListener() {

        trackListener = new OnTrackListener() {

            public void onRequestFailedCallback(String s) {
                Log.d("tag", "track请求失败回调接口消息 : " + s);

                FileLogUtils.appendLog(logName, sdf.format(new Date()) + ": track请求失败回调接口消息 : " + s + "\n");
            }

            @Override
            public void onQueryHistoryTrackCallback(String s) {
                super.onQueryHistoryTrackCallback(s);
            }

            @Override
            public Map<String, String> onTrackAttrCallback() {
                Map<String, String> map = new HashMap<String, String>();
                map.put("column1", "testColumnValue1");
                map.put("column2", "testColumnValue2");
                return map;
            }
        };

        // The track listener is registered on the client once here, while the start and stop
        // listeners are passed with each startTrace and stopTrace call.
        client.setOnTrackListener(trackListener);

    }


    /**
     * 初始化开启、停止轨迹服务监听器
     */
    private void initTraceListener() {

        initOnStartTraceListener();
        initOnStopTraceListener();

    }

    private void initOnStartTraceListener() {

        startTraceListener = new OnStartTraceListener() {

            // 开启轨迹服务回调接口（code : 消息编码，message : 消息内容，详情查看类参考）
            public void onTraceCallback(int code, String message) {
                TraceEvent traceEvent = new TraceEvent();
                Log.d("tag", "开启轨迹服务回调接口消息 [消息编码 : " + code + "，消息内容 : " + message + "]");
                // Codes 0 and 10006 both count as started and post flag 1, and 10008 posts flag 4
                // without stopping. Any other code posts flag 2 and stops the service. The alarm
                // starts only on the first success, because alarmManager is never reset to null; a
                // second callback with code 0 just posts flag 1 again.
                if (0 == code || 10006 == code) {
                    if (alarmManager == null) {
                        startTimeWake();
                    }
                    traceEvent.setFlag(1);
                    EventBus.getDefault().post(traceEvent);

                } else if (10008 == code) {
                    traceEvent.setFlag(4);
                    EventBus.getDefault().post(traceEvent);
                } else {
                    traceEvent.setFlag(2);
                    EventBus.getDefault().post(traceEvent);
                    // stopSelf leads to onDestroy, which releases the alarm resources and stops
                    // the trace.
                    stopSelf();
                }

            }

            // 轨迹服务推送接口（用于接收服务端推送消息，type : 消息类型，message : 消息内容，详情查看类参考）
            public void onTracePushCallback(byte type, String message) {
                Log.d("tag", "轨迹服务推送接口消息 [消息类型 : " + type + "，消息内容 : " + message + "]");
            }

        };

    }

    private void initOnStopTraceListener() {

        // 停止轨迹服务回调接口
        stopTraceListener = new OnStopTraceListener() {

            // 轨迹服务停止成功
            public void onStopTraceSuccess() {
                Log.d("tag", "停止轨迹服务成功");

                // Flag 3 marks a completed stop. Across this service the flags posted are 1, 2, 3
                // and 4.
                EventBus.getDefault().post(new TraceEvent(3));
                FileLogUtils.appendLog(logName, sdf.format(new Date()) + ":停止轨迹服务成功\n");
            }

            // 轨迹服务停止失败（code : 错误编码，message : 消息内容，详情查看类参考）
            public void onStopTraceFailed(int code, String message) {
                Log.d("tag", "停止轨迹服务接口消息 [错误编码 : " + code + "，消息内容 : " + message + "]");
                FileLogUtils.appendLog(logName, sdf.format(new Date()) + ":停止轨迹服务接口消息 [错误编码 : " + code + "，消息内容 : " + message + "]\n");
            }
        };

    }


    private void setInterval() {
        // 设置定位周期
        gatherInterval = 2;
        // 打包周期
        packInterval = 20;
        // A pack interval of 20 over a gather interval of 2 means about ten gathered points per
        // pack.
        client.setInterval(gatherInterval, packInterval);

    }

    private void setRequestType() {
        // 设置entity实体对象的网络请求协议类型
        int type = 0;
        client.setProtocolType(type);
    }

    private void startTrace() {
        // Guards against a missing client, although onStartCommand always builds it before this
        // call.
        if (client != null) {
            client.startTrace(trace, startTraceListener);
        }
    }

    private void stopTrace() {

        if (client != null) {
            client.stopTrace(trace, stopTraceListener);
            // The static client field still points at the destroyed client until the next
            // onStartCommand replaces it.
            client.onDestroy();
        }
    }

    /**
     * Returns the device id from TelephonyManager, or the literal string NULL if the call throws,
     * for example with a SecurityException when the phone-state permission is missing.
     */
    protected static String getImei(Context context) {
        String mImei;
        try {
            mImei = ((TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (Exception e) {
            System.out.println("获取IMEI码失败");
            mImei = "NULL";
        }
        return mImei;
    }

    private void showMessage(final String message, final Integer errorNo) {
        // Posting to the main looper lets the toast show even when this is called from a callback
        // thread. mContext must already be set by initTraceClient.
        new Handler(mContext.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                if (errorNo != null && errorNo != 0
                        && 10006 != errorNo
                        && 10008 != errorNo
                        && 10009 != errorNo
                        && 1 != errorNo
                        && 10004 == errorNo) {

                }
            }
        });
    }

    private PendingIntent pendingIntent;
    private AlarmManager alarmManager;
    /**
     * The same action string names both the alarm's intent and the receiver's filter, which routes
     * every alarm broadcast to TimerReceiver.
     */
    String actionStr = "com.mant.sixcardriver.services.TraceService";
    TimerReceiver timerReceiver;

    private void startTimeWake() {
        // The lock is taken first so the CPU stays on between ticks. The alarm repeats every 3000
        // ms from elapsed time 0, which is already past, so the first broadcast arrives at once.
        acquireWakeLock();
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(actionStr);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching existing PendingIntent and
        // updates its extras.
        pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        timerReceiver = new TimerReceiver();
        registerReceiver(timerReceiver, new IntentFilter(actionStr));
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 0L, 1000 * 3, pendingIntent);
    }

    PowerManager.WakeLock wakeLock = null;

    @SuppressWarnings("deprecation")
    private void acquireWakeLock() {
        // Only the first call creates and acquires the lock; while it exists, later calls do
        // nothing.
        if (null == wakeLock) {

            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);

            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "PostLocationService");


            if (null != wakeLock) {
                // With reference counting off, a single release frees the lock however many times
                // TimerReceiver acquired it.
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire();
            }
        }

    }

    // 释放设备电源锁
    private void releaseWakeLock() {
        if (null != wakeLock) {
            wakeLock.release();
            wakeLock = null;
        }
        // Each resource is released only if startTimeWake created it, so a service whose trace
        // never started successfully skips all three.
        if (timerReceiver != null)
            unregisterReceiver(timerReceiver);
        if (alarmManager != null)
            alarmManager.cancel(pendingIntent);
    }

    public class TimerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Re-acquiring a lock that is already held and not reference-counted just keeps it
            // held. wakeLock is non-null here because startTimeWake sets it before registering
            // this receiver.
            wakeLock.acquire();

            // On each three-second tick the client is asked for the current location, and the
            // answer reaches entityListener.onReceiveLocation.
            client.queryRealtimeLoc(serviceId, entityListener);
        }
    }


}

/*
 * Acts only on custom push messages. It reads order_id from the message's extra JSON, then picks a
 * screen by whether the device is locked. Messages without an order id are dropped unless the main
 * screen reports that it is in the foreground.
 */
package com.telvolio.yysfc.receiver;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.telvolio.yysfc.MainActivity;
import com.telvolio.yysfc.activity.LockScreenNotifyActivity;
import com.telvolio.yysfc.activity.OrderActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 接收推送的自定义消息：新订单打开订单界面（锁屏时先打开提醒界面），其他消息在主界面显示时转发给主界面
 */
public class PushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
            return;
        }
        String extra = intent.getStringExtra(JPushInterface.EXTRA_EXTRA);
        String orderId = "";
        // Either caught exception leaves orderId as the empty string, so the message takes the
        // non-order path.
        try {
            orderId = new JSONObject(extra).optString("order_id");
        } catch (JSONException | NullPointerException e) {
            // 没有附加字段的消息
        }
        if (!TextUtils.isEmpty(orderId)) {
            Intent open;
            KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            // When the device is locked, the raw extra is passed whole to the notice screen;
            // otherwise the order screen gets the parsed id, from=1, and a flag asking for a ring
            // tone.
            if (keyguard.isKeyguardLocked()) {
                open = new Intent(context, LockScreenNotifyActivity.class);
                open.putExtra("extra", extra);
            } else {
                open = new Intent(context, OrderActivity.class);
                open.putExtra("from", 1);
                open.putExtra("isRingTone", true);
                open.putExtra("order_id", orderId);
            }
            // NEW_TASK is required because a receiver's context is not an activity.
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(open);
        } else if (MainActivity.isForeground) {
            context.sendBroadcast(new Intent(MainActivity.MESSAGE_RECEIVED_ACTION));
        }
    }
}

/*
 * Wakes the device and shows over the lock screen to announce an order, and plays the notification
 * ringtone. The "extra" intent string is read as a JSON object of string values, and its order_id
 * is kept in orderId. The OK button opens OrderActivity for that order and closes this screen.
 * Pressing back instead copies orderId into the application's newOrderId field, so the id outlives
 * this activity.
 */
package com.telvolio.yysfc.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telvolio.yysfc.R;
import com.telvolio.yysfc.application.SixApplication;
import com.telvolio.yysfc.util.RingUtils;

import java.util.Map;

public class LockScreenNotifyActivity extends Activity {

    private String orderId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = this.getWindow();
        // These three flags together show the window above the keyguard, switch the screen on and
        // dismiss a non-secure keyguard.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        setContentView(R.layout.activity_lock_screen_notify);
        RingUtils.PlayRingTone(this, RingtoneManager.TYPE_NOTIFICATION);
        // A payload such as {"order_id":"123"} becomes a map, and orderId is then "123".
        String jsonStr = this.getIntent().getStringExtra("extra");
        Gson gson = new Gson();
        Map<String, String> extraInfo = gson.fromJson(jsonStr, new TypeToken<Map<String, String>>() {
        }.getType());

        orderId = extraInfo.get("order_id");
        this.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LockScreenNotifyActivity.this, OrderActivity.class);
                Bundle bundle = new Bundle();
                // MessageActivity passes the same "from" value of 2 when it opens an order.
                bundle.putInt("from", 2);
                bundle.putString("order_id", orderId);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtras(bundle);
                LockScreenNotifyActivity.this.startActivity(intent);
                // Finishing here means the lock-screen prompt does not stay behind the order
                // screen.
                LockScreenNotifyActivity.this.finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The id is stored before the default key handling runs, so it is recorded even though
        // this screen then closes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ((SixApplication) getApplication()).newOrderId = orderId;
        }
        return super.onKeyDown(keyCode, event);
    }
}

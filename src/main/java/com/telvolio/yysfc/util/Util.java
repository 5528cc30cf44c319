/*
 * Static helpers used across screens. The loading dialog lives in one static field, so only one is
 * tracked at a time. Saved values go to one private preferences file, activity starts add NEW_TASK
 * when the caller is not an activity, and the text conversions return an empty string instead of
 * throwing.
 */
package com.telvolio.yysfc.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.telvolio.yysfc.base.LoadingDialog;
import com.telvolio.yysfc.base.MyToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 常用工具
 */
public class Util {

    /**
     * Name of the preferences file that getKeyValue and setKeyValue share.
     */
    private static final String PREFS_NAME = "yysfc";

    // 当前显示的等待框
    private static LoadingDialog loadingDialog;

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showMyToast(Context context, String text) {
        new MyToast(context).show(text);
    }

    public static void showLoadingDialog(Context context, String tips) {
        // Dismissing first means a second call closes the earlier dialog instead of leaving it
        // untracked.
        dismissLoadingDialog();
        loadingDialog = new LoadingDialog(context);
        loadingDialog.show(tips);
    }

    /**
     * The field is cleared even if dismiss fails or the dialog was already hidden, so the next
     * call starts fresh.
     */
    public static void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            try {
                loadingDialog.dismiss();
            } catch (IllegalArgumentException e) {
                // 所属Activity已经销毁
            }
        }
        loadingDialog = null;
    }

    /**
     * 读取保存的值, 没有时返回""
     */
    public static String getKeyValue(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return sp.getString(key, "");
    }

    public static void setKeyValue(Context context, String key, String value) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // apply writes to disk in the background; a read straight afterwards already sees the new
        // value.
        sp.edit().putString(key, value).apply();
    }

    /**
     * datas 里的 error 信息, 没有时返回""
     */
    public static String error(String datasJson) {
        if (datasJson == null) {
            return "";
        }
        try {
            // Example: {"error":"bad key"} gives "bad key"; a JSON array or plain text throws and
            // gives "".
            return new JSONObject(datasJson).optString("error", "");
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * 屏幕宽高 {width, height}
     */
    public static int[] getDisplay(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return new int[]{dm.widthPixels, dm.heightPixels};
    }

    public static void toIntent(Context context, Class<?> cls) {
        startActivity(context, new Intent(context, cls));
    }

    public static void toIntent(Context context, Class<?> cls, String key, String value) {
        Intent intent = new Intent(context, cls);
        intent.putExtra(key, value);
        startActivity(context, intent);
    }

    public static void toIntent(Context context, Class<?> cls, String key, int value) {
        Intent intent = new Intent(context, cls);
        intent.putExtra(key, value);
        startActivity(context, intent);
    }

    private static void startActivity(Context context, Intent intent) {
        // A non-activity context such as the application needs NEW_TASK, or the system refuses the
        // start.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * 秒级时间戳 -> yyyy-MM-dd HH:mm
     */
    public static String GetStringFromDate(String secondsTimestamp) {
        if (TextUtils.isEmpty(secondsTimestamp)) {
            return "";
        }
        try {
            long seconds = Long.parseLong(secondsTimestamp.trim());
            // Seconds are multiplied by 1000 for Date, and the device's time zone applies, so "0"
            // gives 1970-01-01 08:00 in UTC+8; non-numeric text gives "".
            return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(seconds * 1000L));
        } catch (NumberFormatException e) {
            return "";
        }
    }

    public static String getAppVersion(Context context) {
        try {
            // Returns the versionName of this package, or an empty string if the lookup fails.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}

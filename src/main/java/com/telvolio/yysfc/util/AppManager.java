/*
 * Keeps a single process-wide stack of activities, pushed as they are added, so that the newest
 * live activity, or all of them, can be finished from anywhere. Entries that are already finishing
 * or destroyed are pruned on each add and skipped when the newest is finished.
 */
package com.telvolio.yysfc.util;

import android.app.Activity;
import android.content.Context;

import java.util.Iterator;
import java.util.Stack;

/**
 * Activity栈管理
 */
public class AppManager {

    private static AppManager instance;
    private Stack<Activity> activityStack = new Stack<Activity>();

    private AppManager() {
    }

    public static AppManager getAppManager() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    public void addActivity(Activity activity) {
        // 顺便去掉已经结束的, 栈不会一直增长
        Iterator<Activity> it = activityStack.iterator();
        while (it.hasNext()) {
            Activity a = it.next();
            if (a.isFinishing() || a.isDestroyed()) {
                it.remove();
            }
        }
        activityStack.push(activity);
    }

    /**
     * 结束最新的(还没结束的)Activity并出栈
     */
    public void finishActivity() {
        // Pops past dead entries, then finishes and removes only the first live one; on an empty
        // stack it does nothing.
        while (!activityStack.isEmpty()) {
            Activity activity = activityStack.pop();
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                activity.finish();
                return;
            }
        }
    }

    /**
     * 退出应用: 结束所有Activity
     */
    public void appExit(Context context) {
        // The context argument is not used; every entry that is not already finishing is finished,
        // and then the stack is emptied.
        for (Activity activity : activityStack) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activityStack.clear();
    }
}

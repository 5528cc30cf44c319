/*
 * Covers the driver's order flow under Robolectric: the MessageActivity orders list, an
 * OrderActivity run from login through start and end to settlement, and the TraceService that
 * OrderActivity starts. Activities are opened through open so that closeScreens can tear them down
 * after each test, and a test that listens for TraceEvent registers itself on the default EventBus
 * so that the posted flags collect in flags. Network failures are produced by pointing
 * http.proxyPort at port 1, and services are built by hand from the intents the app started, so
 * each test decides when they run.
 */
package com.telvolio.yysfc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;

import com.baidu.trace.OnStartTraceListener;
import com.telvolio.yysfc.activity.MessageActivity;
import com.telvolio.yysfc.model.ReturnMessageModel;
import com.telvolio.yysfc.activity.OrderActivity;
import com.telvolio.yysfc.activity.UserLogin;
import com.telvolio.yysfc.base.LoadingDialog;
import com.telvolio.yysfc.eventbus.TraceEvent;
import com.telvolio.yysfc.services.TraceService;
import com.telvolio.yysfc.util.Util;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** The orders list, running an order, and the trace service. */
public class OrderTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * TraceEvent flags in the order they were posted, filled by onEvent while the test is
     * registered.
     */
    private final List<Integer> flags = new ArrayList<>();
    /**
     * Every activity opened through open, kept so it can be closed after the test.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    /**
     * EventBus finds this subscriber by its onEvent name and TraceEvent parameter once
     * register(this) has been called.
     */
    public void onEvent(TraceEvent e) {
        flags.add(e.getFlag());
    }

    @After
    public void closeScreens() {
        EventBus.getDefault().unregister(this);
        // Each controller goes through pause, stop and destroy, so the activities' teardown runs
        // before the next test.
        for (ActivityController<?> c : opened) c.pause().stop().destroy();
    }

    // ---- orders list ----

    @Test
    public void ordersListShowsRefreshesCallsAndOpensWaitingOrders() throws Exception {
        loginDriver();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.message).performClick();
        MessageActivity list = open(MessageActivity.class, nextStarted(main));
        ListView lv = list.findViewById(R.id.listview);
        // Waits for the three orders and for laid-out rows, because the row views are read next.
        waitUntil(() -> lv.getAdapter().getCount() == 3 && lv.getChildCount() > 0);
        View row = lv.getChildAt(0);
        assertEquals("李女士", text(row, R.id.username));
        assertEquals("13900139001", text(row, R.id.userphone));
        assertEquals(Util.GetStringFromDate("1700000000"), text(row, R.id.time));
        assertEquals("火车站南出口", text(row, R.id.destination));
        // The first order is still waiting, so its mileage and money both read 0.
        assertEquals("0公里", text(row, R.id.mileage));
        assertEquals("0元", text(row, R.id.money));

        // call_up dials the row's phone number with ACTION_CALL.
        row.findViewById(R.id.call_up).performClick();
        Intent call = nextStarted(list);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13900139001", call.getDataString());

        // pull down at the top: the list is loaded again, not appended to
        backend.orders.get("1002").order_state = BackendServer.STATE_RUNNING;
        backend.orders.get("1002").driver_id = "1";
        // The pull presses at y 5, drags to 120 and releases at 200, all at x 20 and with a single
        // timestamp.
        long t = SystemClock.uptimeMillis();
        for (int[] ev : new int[][] {{MotionEvent.ACTION_DOWN, 5}, {MotionEvent.ACTION_MOVE, 120}, {MotionEvent.ACTION_UP, 200}})
            lv.dispatchTouchEvent(MotionEvent.obtain(t, t, ev[0], 20, ev[1], 0));
        // Waits until the list changes either way; the asserts then tell a reload, which keeps 3
        // rows and shows state 30 on row 1, from an append, which would change the count.
        waitUntil(() -> lv.getAdapter().getCount() != 3 || stateAt(lv, 1) == 30);
        assertEquals(3, lv.getAdapter().getCount());
        assertEquals(30, stateAt(lv, 1));

        // a waiting order opens OrderActivity on it; a running one does nothing
        lv.performItemClick(lv.getChildAt(1), 1, 1);
        assertNull(nextStarted(list));
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        Intent order = nextStarted(list);
        assertEquals(OrderActivity.class.getName(), order.getComponent().getClassName());
        // The waiting order opens with its id and with from set to 2.
        assertEquals("1001", order.getStringExtra("order_id"));
        assertEquals(2, order.getIntExtra("from", 0));
    }

    @Test
    public void ordersListWithExpiredKeySendsToLogin() throws Exception {
        // The backend does not know this key, so the list request is refused and the app sends the
        // driver to log in.
        Util.setKeyValue(app, "userKey", "expired");
        MessageActivity list = open(MessageActivity.class, null);
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("账号登录超时请重新登录", text(ShadowToast.getLatestToast().getView(), R.id.content));
        assertEquals(UserLogin.class.getName(), nextStarted(list).getComponent().getClassName());
    }

    // ---- running an order ----

    @Test
    public void runOrderFromLoginToSettlement() throws Exception {
        // GPS is switched on so the start button can begin the trace.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Opened while logged out, the screen first asks for a login, expecting a result.
        OrderActivity order = openOrder("1001", 1);
        Intent forLogin = shadowOf(order).getNextStartedActivityForResult().intent;
        assertEquals(UserLogin.class.getName(), forLogin.getComponent().getClassName());
        loginDriver();
        // After a real login, RESULT_OK lets the screen load the order and show the passenger's
        // name and destination.
        shadowOf(order).receiveResult(forLogin, Activity.RESULT_OK, null);
        waitUntil(() -> "passenger1".contentEquals(((TextView) order.findViewById(R.id.tvName)).getText()));
        assertEquals("位置: 火车站南出口", text(order, R.id.tvDestination));

        // Start, confirmed in the dialog, starts TraceService with entity 1, the stored userId.
        order.findViewById(R.id.start).performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(TraceService.class.getName(), start.getComponent().getClassName());
        assertEquals("1", start.getStringExtra("entity"));

        // The service is built from that intent; once its trace starts, the backend marks the
        // order as running and the button switches to its end label.
        ServiceController<TraceService> trace = Robolectric.buildService(TraceService.class, start).create().startCommand(0, 1);
        waitUntil(() -> BackendServer.STATE_RUNNING.equals(backend.orders.get("1001").order_state));
        assertEquals("结      束", text(order, R.id.start));

        // Ending and confirming shows the settlement, with the distance and price that
        // BackendServer.fare gives for the order's receive and end times, and stops TraceService.
        order.findViewById(R.id.start).performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> order.findViewById(R.id.settlementlayout).getVisibility() == View.VISIBLE);
        BackendServer.Order o = backend.orders.get("1001");
        String[] fare = BackendServer.fare(Long.parseLong(o.receive_time), Long.parseLong(o.end_time));
        assertEquals("行驶距离: " + fare[0] + " 公里", text(order, R.id.orderDistance));
        assertEquals("收取: " + fare[1] + " 元", text(order, R.id.orderPrice));
        assertEquals(TraceService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // After the service is destroyed and the looper idled, the state icon shows end_a.
        trace.destroy();
        idle();
        ImageView state = order.findViewById(R.id.ivOrderState);
        assertEquals(R.mipmap.end_a, shadowOf(state.getDrawable()).getCreatedFromResId());
        // btnExit returns to MainActivity and finishes the order screen.
        order.findViewById(R.id.btnExit).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(order).getComponent().getClassName());
        assertTrue(order.isFinishing());
    }

    @Test
    public void orderDetailsFallbacksGpsOffAndClosedOrders() throws Exception {
        loginDriver();
        // A blank name and place must be replaced by the screen's fallback texts.
        backend.orders.get("1002").member_name = "";
        backend.orders.get("1002").place = "";
        OrderActivity order = openOrder("1002", 2);
        waitUntil(() -> "客户".contentEquals(((TextView) order.findViewById(R.id.tvName)).getText()));
        assertEquals("位置: 请询问客户", text(order, R.id.tvDestination));

        // With GPS off, confirming start opens the location settings and starts no service.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        order.findViewById(R.id.start).performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted(order).getAction());
        assertNull(shadowOf(app).getNextStartedService());

        // Each row is an order state that cannot be run, paired with the toast expected; the
        // screen shows that toast and finishes.
        String[][] closed = {{BackendServer.STATE_RUNNING, "此订单正在运行"}, {BackendServer.STATE_ENDED, "此订单已结束"}};
        for (String[] c : closed) {
            backend.orders.get("1003").order_state = c[0];
            OrderActivity done = openOrder("1003", 2);
            waitUntil(done::isFinishing);
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void cancelledLoginAndFailuresLeaveNoOrderStuck() throws Exception {
        // Opened while logged out, the screen finishes when the login it asked for is cancelled,
        // and it does not ask again.
        OrderActivity order = openOrder("1001", 2);
        shadowOf(order).receiveResult(shadowOf(order).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(order).getNextStartedActivityForResult());
        assertTrue(order.isFinishing());

        loginDriver();
        // The backend's port is kept so it can be restored below.
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "1"); // no connection
        OrderActivity o = openOrder("1001", 2);
        // The failed load shows a retry dialog and leaves no loading dialog on screen.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertFalse(loadingShown());
        System.setProperty("http.proxyPort", port);
        click(DialogInterface.BUTTON_POSITIVE); // 重新加载
        waitUntil(() -> "passenger1".contentEquals(((TextView) o.findViewById(R.id.tvName)).getText()));

        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Util.setKeyValue(app, "userId", ""); // the trace refuses an empty entity
        o.findViewById(R.id.start).performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        // The service gets a start intent built from the empty userId; after idling, the failure
        // shows as a toast and the loading dialog is gone.
        Robolectric.buildService(TraceService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        idle();
        assertFalse(loadingShown());
        assertEquals("轨迹开启失败", ShadowToast.getTextOfLatestToast());

        // With the id restored, the trace starts and the order runs.
        Util.setKeyValue(app, "userId", "1");
        o.findViewById(R.id.start).performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        Robolectric.buildService(TraceService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        waitUntil(() -> BackendServer.STATE_RUNNING.equals(backend.orders.get("1001").order_state));
        // Port 1 again, so the end request fails: a network error toast, no loading dialog, and
        // the start button stays visible for another try.
        System.setProperty("http.proxyPort", "1");
        o.findViewById(R.id.start).performClick();
        click(DialogInterface.BUTTON_POSITIVE); // 完成
        waitUntil(() -> "网络错误，请重新加载".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(loadingShown());
        assertEquals(View.VISIBLE, o.findViewById(R.id.start).getVisibility());
        // startBackend sets the port again before every test, so an earlier failure here does not
        // leave later tests on port 1.
        System.setProperty("http.proxyPort", port);
    }

    // ---- the trace service ----

    @Test
    public void traceServiceTicksIntoItsLogAndReleasesOnDestroy() throws Exception {
        loginDriver();
        // TraceService writes its log to mlog.txt among the app's internal files; the last check
        // confirms nothing goes to external storage.
        File log = new File(app.getFilesDir(), "mlog.txt");
        Location fix = new Location("gps");
        fix.setLatitude(31.25);
        fix.setLongitude(121.5);
        // A known GPS location, so the log line written after the alarm can show those
        // coordinates.
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        EventBus.getDefault().register(this);

        ServiceController<TraceService> trace = startTrace();
        // Starting posts flag 1, logs the entity name and schedules a repeating 3000 ms alarm
        // while holding a wake lock.
        assertEquals(List.of(1), flags);
        assertTrue(read(log).contains("\"entity_name\":\"1\""));
        ScheduledAlarm alarm = shadowOf(alarms()).peekNextScheduledAlarm();
        assertEquals(3000, alarm.getIntervalMs());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // Firing the alarm by hand appends a timestamped wake line with the last known longitude
        // and latitude.
        alarm.operation.send();
        idle();
        assertTrue(read(log), read(log).matches("(?s).*\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d: 唤醒 lng:121.5, lat:31.25\n"));

        // Destroying the service releases the lock, cancels the alarm, posts flag 3 and logs that
        // the trace service stopped.
        trace.destroy();
        idle();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertNull(shadowOf(alarms()).peekNextScheduledAlarm());
        assertEquals(List.of(1, 3), flags);
        assertTrue(read(log).endsWith(":停止轨迹服务成功\n"));
        // Firing the old alarm's PendingIntent after destroy adds nothing to the log.
        String before = read(log);
        alarm.operation.send();
        idle();
        assertEquals(before, read(log));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "mlog.txt").exists());
    }

    @Test
    public void traceStartCodes() throws Exception {
        EventBus.getDefault().register(this);
        // logged out: no entity name, the trace refuses to start (10002): flag 2 and the service stops
        ServiceController<TraceService> refused = startTrace();
        assertEquals(List.of(2), flags);
        assertTrue(shadowOf(refused.get()).isStoppedBySelf());

        loginDriver();
        ServiceController<TraceService> trace = startTrace();
        // The listener sits in a static field and is read by reflection, so result codes can be
        // fed to it directly.
        Field f = TraceService.class.getDeclaredField("startTraceListener");
        f.setAccessible(true);
        OnStartTraceListener listener = (OnStartTraceListener) f.get(null);
        // 10008 posts flag 4 and 10006 posts flag 1, after the 2 and the 1 from the two starts.
        listener.onTraceCallback(10008, "cache");
        listener.onTraceCallback(10006, "started");
        assertEquals(List.of(2, 1, 4, 1), flags);
        // Neither code stops the service, and exactly one alarm stays scheduled.
        assertFalse(shadowOf(trace.get()).isStoppedBySelf());
        assertEquals(1, shadowOf(alarms()).getScheduledAlarms().size());
    }

    /**
     * Starts TraceService with the stored userId as its entity, which is empty when logged out,
     * and idles so the start callbacks are delivered.
     */
    private ServiceController<TraceService> startTrace() {
        Intent intent = new Intent(app, TraceService.class).putExtra("entity", Util.getKeyValue(app, "userId"));
        ServiceController<TraceService> c = Robolectric.buildService(TraceService.class, intent).create().startCommand(0, 1);
        idle();
        return c;
    }

    /**
     * from and order_id are passed as extras, the same way the orders list sends them.
     */
    private OrderActivity openOrder(String id, int from) {
        Bundle b = new Bundle();
        b.putInt("from", from);
        b.putString("order_id", id);
        return open(OrderActivity.class, new Intent(app, OrderActivity.class).putExtras(b));
    }

    /**
     * setup() runs the activity to the resumed state, and the controller is kept for closeScreens.
     */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        opened.add(c);
        return c.get();
    }

    /**
     * Clicks a button on the most recent AlertDialog and idles so its handler runs.
     */
    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlarmManager alarms() {
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    private LocationManager locationManager() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * True while any LoadingDialog is on screen.
     */
    private static boolean loadingShown() {
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof LoadingDialog && d.isShowing());
    }

    private static int stateAt(ListView lv, int i) {
        return ((ReturnMessageModel) lv.getAdapter().getItem(i)).getOrder_state();
    }

    /**
     * Finds the view within an Activity or within a View, so it works for whole screens and for
     * list rows.
     */
    private static String text(Object parent, int id) {
        View v = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    /**
     * A missing log reads as empty, so checks made before the first write still work.
     */
    private static String read(File f) throws Exception {
        return f.exists() ? Files.readString(f.toPath()) : "";
    }
}

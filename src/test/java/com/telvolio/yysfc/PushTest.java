/*
 * Drives the app's push handling under Robolectric. Each test sends the push SDK's message
 * broadcast to the app's package and idles the main looper so the receiver runs, then checks which
 * activity was started and with which extras. The @Before hook prepares a sound and a ring volume,
 * and registers a MediaPlayer create listener that fills players; rang() reads those shadows to
 * tell whether ringing is under way. The keyguard state set through lockScreen picks the route:
 * locked leads to LockScreenNotifyActivity, and unlocked leads straight to OrderActivity.
 */
package com.telvolio.yysfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.telvolio.yysfc.activity.LockScreenNotifyActivity;
import com.telvolio.yysfc.activity.OrderActivity;
import com.telvolio.yysfc.application.SixApplication;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * New-order push: a broadcast of the push SDK's action, delivered by the manifest's PushReceiver.
 * Ringing is seen as a started MediaPlayer (the framework's Ringtone plays through one).
 */
public class PushTest extends AppTestBase {

    /**
     * The Robolectric application cast to SixApplication, so the tests can read its newOrderId
     * field directly.
     */
    private final SixApplication app = (SixApplication) RuntimeEnvironment.getApplication();
    /**
     * Shadows of every MediaPlayer created in the current test; JUnit builds a new instance per
     * test, so the list starts empty each time.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void soundCanPlay() {
        // Sets the conditions under which a ringtone can play: a notification sound URI and a ring
        // stream volume of 5.
        Settings.System.putString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND, "file:///ring.ogg");
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // ShadowMediaPlayer needs media info for a data source before it can play it; every source
        // gets a 600000 ms duration and no preparation delay, so a player is still STARTED when
        // checked.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /**
     * True only while some recorded player is in STARTED; a player that was stopped or paused does
     * not count.
     */
    private boolean rang() {
        return players.stream().anyMatch(p -> p.getState() == ShadowMediaPlayer.State.STARTED);
    }

    /** As the push service delivers it: a broadcast to the app's package, received per the manifest. */
    private void push(String extrasJson) {
        // setPackage limits delivery to this app's own receivers.
        Intent intent = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).setPackage(app.getPackageName());
        // A null argument sends the broadcast with no extras at all, which the last test uses.
        if (extrasJson != null) {
            intent.putExtra(JPushInterface.EXTRA_EXTRA, extrasJson);
        }
        app.sendBroadcast(intent);
        // Runs the receiver and everything it posts to the main thread before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets the locked state that the app sees when it asks the KeyguardManager.
     */
    private void lockScreen(boolean locked) {
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(locked);
    }

    private static void assertOpensOrder(Intent intent, int from) {
        assertEquals(OrderActivity.class.getName(), intent.getComponent().getClassName());
        // getIntExtra defaults to 0, so "from" must be set explicitly; 1 marks the unlocked
        // ringing route and 2 the lock-screen route.
        assertEquals(from, intent.getIntExtra("from", 0));
        assertEquals("1001", intent.getStringExtra("order_id"));
    }

    @Test
    public void newOrderOnLockedScreenWaitsForTheDriver() throws Exception {
        loginDriver();
        lockScreen(true);
        String json = "{\"order_id\":\"1001\",\"type\":\"new\"}";
        push(json);
        Intent notify = shadowOf(app).getNextStartedActivity();
        assertEquals(LockScreenNotifyActivity.class.getName(), notify.getComponent().getClassName());
        // The push's JSON reaches the notice screen unchanged under "extra".
        assertEquals(json, notify.getStringExtra("extra"));

        // setup() runs create, start and resume, and ringing must have begun by then.
        LockScreenNotifyActivity lock = Robolectric.buildActivity(LockScreenNotifyActivity.class, notify).setup().get();
        assertTrue(rang());
        lock.findViewById(R.id.btnOk).performClick();
        assertOpensOrder(nextStarted(lock), 2);
        assertTrue(lock.isFinishing());

        // the driver leaves the notice with back: the order waits on the main screen
        lock = Robolectric.buildActivity(LockScreenNotifyActivity.class, notify).setup().get();
        // A new notice built from the same intent is left with back, which should park the order
        // id on the application instead of opening it.
        lock.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("1001", app.newOrderId);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View prompt = main.findViewById(R.id.tvNewOrderCount);
        assertEquals(View.VISIBLE, prompt.getVisibility());
        main.findViewById(R.id.message).performClick();
        Intent order = nextStarted(main);
        assertOpensOrder(order, 2);
        // The default of true means the extra must be present and false: an order opened from the
        // main screen does not ring.
        assertFalse(order.getBooleanExtra("isRingTone", true));
        assertEquals(View.GONE, prompt.getVisibility());
        assertNull(app.newOrderId);
    }

    @Test
    public void newOrderOnUnlockedScreenOpensTheOrderRinging() throws Exception {
        loginDriver();
        lockScreen(false);
        push("{\"order_id\":\"1001\"}");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertOpensOrder(intent, 1);
        assertTrue(intent.getBooleanExtra("isRingTone", false));
        // The receiver itself starts no player; ringing begins only once OrderActivity is built.
        assertFalse(rang());

        OrderActivity order = Robolectric.buildActivity(OrderActivity.class, intent).setup().get();
        assertTrue(rang());
        TextView name = order.findViewById(R.id.tvName);
        // The name arrives asynchronously, so waitUntil polls; contentEquals compares the
        // CharSequence returned by getText.
        waitUntil(() -> "passenger1".contentEquals(name.getText()));
    }

    @Test
    public void otherPushReachesMainActivityOnlyInFront() throws Exception {
        // No driver is logged in and the screen is locked, yet this push starts no activity.
        lockScreen(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        TextView punch = main.findViewById(R.id.punch_text);
        TextView afterWork = main.findViewById(R.id.after_work);
        // Non-empty texts make it observable that the forwarded push clears both fields.
        punch.setText("station 1");
        afterWork.setText("on duty");
        push("{\"type\":\"notice\"}");
        assertEquals(1, forwarded());
        assertEquals("", punch.getText().toString());
        assertEquals("", afterWork.getText().toString());
        assertNull(shadowOf(app).getNextStartedActivity());

        controller.pause();
        push(null);
        // After pause() a push without extras adds no forwarded broadcast, so the count stays at
        // 1.
        assertEquals(1, forwarded());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Counts every broadcast sent since the test began whose action is MainActivity's message
     * action.
     */
    private long forwarded() {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> MainActivity.MESSAGE_RECEIVED_ACTION.equals(i.getAction())).count();
    }
}

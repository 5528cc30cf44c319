/*
 * Starts a fresh BackendServer before each test, points the JVM's HTTP proxy properties at it so
 * the app's requests reach it, and resets the static state in ConfigValue and MainActivity; after
 * each test the server is stopped. Subclasses drive screens with login, loginDriver and
 * nextStarted, and wait for asynchronous replies with waitUntil, which keeps the main looper
 * running while it polls.
 */
package com.telvolio.yysfc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import backend.BackendServer;

import com.telvolio.yysfc.activity.UserLogin;
import com.telvolio.yysfc.config.ConfigValue;
import com.telvolio.yysfc.model.LocaleListModel;
import com.telvolio.yysfc.model.UserInfor;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Runs the app under Robolectric against the backend stand-in, reached through the JVM's proxy setting. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        backend = BackendServer.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(backend.port()));
        // These statics outlive any activity, so each test starts logged out, with no station, no
        // banner images and the foreground flag off.
        ConfigValue.userModel = new UserInfor();
        ConfigValue.localeModel = new LocaleListModel();
        ConfigValue.imgList = new ArrayList<>();
        MainActivity.isForeground = false;
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Runs the main looper until the condition holds (Volley answers on it), failing after 10 s. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        // The looper is idled on each pass because replies are delivered on the main thread, and
        // the 10 ms sleep gives the network threads time to answer.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The condition is checked once more, so one that became true right at the deadline still
        // passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Logs in through the login screen, as a driver would. */
    protected UserLogin login(String name, String password) throws InterruptedException {
        UserLogin login = Robolectric.buildActivity(UserLogin.class).setup().get();
        ((EditText) login.findViewById(R.id.user_login_username)).setText(name);
        ((EditText) login.findViewById(R.id.user_login_password)).setText(password);
        login.findViewById(R.id.login_Button).performClick();
        return login;
    }

    protected UserLogin loginDriver() throws InterruptedException {
        UserLogin login = login("driver1", "123456");
        waitUntil(login::isFinishing);
        return login;
    }

    /**
     * Takes the next recorded intent off the activity's list and returns null once none remain.
     */
    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}

/*
 * Drives MainActivity and the screens it opens against the local BackendServer: the banner pager
 * and its dots, reporting at a station through SelectLocaleActivity, going off work, and the
 * version check with its download service. home() and openStations() return only after the
 * asynchronous replies have filled the views, and the tests then read the results from the
 * backend's members, stations and requests, from the PUNCH preference and from ConfigValue.
 * Time-driven behaviour such as the banner rolling is tested by advancing the main looper's clock
 * instead of waiting.
 */
package com.telvolio.yysfc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telvolio.yysfc.activity.SelectLocaleActivity;
import com.telvolio.yysfc.activity.UserLogin;
import com.telvolio.yysfc.activity.WebViewActivity;
import com.telvolio.yysfc.config.ConfigValue;
import com.telvolio.yysfc.updata.DownloadIntentService;
import com.telvolio.yysfc.util.Util;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** MainActivity's banner, reporting at a station, off work and the update. */
public class HomeTest extends AppTestBase {

    @Test
    public void bannerPagesRollAndOpenTheirLinks() throws Exception {
        MainActivity main = home().get();
        ViewPager pager = main.findViewById(R.id.main_tabpager);
        ViewGroup dots = main.findViewById(R.id.viewGroup);
        // There is one page for each banner on the backend and one dot for each page, two in this
        // case.
        assertEquals(backend.banners.size(), pager.getAdapter().getCount());
        assertEquals(2, dots.getChildCount());
        assertWhiteDot(dots, 0);
        // Advancing the looper clock by 5 s moves the banner on one page; with two pages the
        // second advance wraps back to page 0, and the white dot follows the current page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, pager.getCurrentItem());
        assertWhiteDot(dots, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0, pager.getCurrentItem());
        assertWhiteDot(dots, 0);

        String link = backend.banners.get(1).link_url;
        // Each banner image carries its link as its tag, so the second page's view is found by its
        // link.
        View image = pager.findViewWithTag(link);
        image.performClick();
        // The click opens WebViewActivity with the link in the imageUrl extra, and that screen
        // loads the link into its WebView.
        Intent web = nextStarted(main);
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(link, web.getStringExtra("imageUrl"));
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
        assertEquals(link, shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void reportAtStation() throws Exception {
        loginDriver();
        // Station 2 is set as the driver's current station before the list loads.
        backend.members.get("driver1").station = "2";
        ActivityController<MainActivity> home = home();
        SelectLocaleActivity sel = openStations(home.get());
        ListView list = sel.findViewById(R.id.listview);
        assertEquals(3, list.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            ImageView mark = list.getAdapter().getView(i, null, list).findViewById(R.id.now_mark);
            // Of the three rows, only index 1, the current station, shows the checked radio mark.
            assertEquals(i == 1 ? R.mipmap.btn_radio_on_holo_light : R.mipmap.btn_radio_off_holo_light,
                    shadowOf(mark.getDrawable()).getCreatedFromResId());
        }
        // Choosing index 2 reports at station 3: PUNCH becomes 1, and both the local ts_id and the
        // backend's station change to 3.
        list.performItemClick(null, 2, 2);
        waitUntil(sel::isFinishing);
        assertEquals("1", Util.getKeyValue(sel, "PUNCH"));
        assertEquals("3", ConfigValue.localeModel.getTs_id());
        assertEquals("3", backend.members.get("driver1").station);
        // After a pause and resume, MainActivity shows the new station's name in punch_text.
        home.pause().resume();
        assertTrue(text(home.get(), R.id.punch_text).contains("人民广场"));
    }

    @Test
    public void stationScreenBackAndRefusals() throws Exception {
        MainActivity main = home().get();
        main.findViewById(R.id.punch_in).performClick(); // logged out: the login screen only
        assertEquals(UserLogin.class.getName(), nextStarted(main).getComponent().getClassName());
        // No second activity was started, so the station list did not open.
        assertNull(nextStarted(main));
        loginDriver();
        SelectLocaleActivity sel = openStations(main);
        // title_left_ll closes the station list.
        sel.findViewById(R.id.title_left_ll).performClick();
        assertTrue(sel.isFinishing());

        sel = openStations(main);
        ListView list = sel.findViewById(R.id.listview);
        // Station 3 is removed after the list has loaded, so choosing it brings the not-found
        // toast, the list stays open and PUNCH stays 0.
        backend.stations.remove("3");
        list.performItemClick(null, 2, 2);
        waitUntil(() -> "站点不存在".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(sel.isFinishing());
        assertEquals("0", Util.getKeyValue(sel, "PUNCH"));
        // an expired login: the driver is sent to log in again
        backend.sessions.clear();
        list.performItemClick(null, 0, 0);
        // sel is reassigned above and so cannot be captured by the lambda, but this copy never
        // changes and can be.
        SelectLocaleActivity s = sel;
        waitUntil(() -> Util.getKeyValue(s, "userKey").isEmpty());
        assertEquals("账号登录超时请重新登录",
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.content)).getText().toString());
        assertEquals(UserLogin.class.getName(), nextStarted(sel).getComponent().getClassName());
    }

    @Test
    public void offWork() throws Exception {
        ActivityController<MainActivity> home = home();
        MainActivity main = home.get();
        // While logged out, record only leads to the login screen.
        main.findViewById(R.id.record).performClick();
        assertEquals(UserLogin.class.getName(), nextStarted(main).getComponent().getClassName());

        loginDriver();
        // Logged in but not reported at any station, record shows a toast and sends no off_work
        // request.
        main.findViewById(R.id.record).performClick();
        assertEquals("您已退出报站", ShadowToast.getTextOfLatestToast());
        assertFalse(backend.requests.contains("member_order/off_work"));
        SelectLocaleActivity sel = openStations(main);
        ((ListView) sel.findViewById(R.id.listview)).performItemClick(null, 0, 0);
        waitUntil(sel::isFinishing);
        // The image list is emptied so the wait below can tell when the banner reply after the
        // resume has arrived.
        ConfigValue.imgList.clear();
        home.pause().resume(); // the banner is fetched again while off_work is sent: each gets its own reply
        assertTrue(text(main, R.id.punch_text).contains("火车站"));
        main.findViewById(R.id.record).performClick();
        // Waits for both replies: off_work resets PUNCH to 0 and the banner reply refills the
        // image list.
        waitUntil(() -> "0".equals(Util.getKeyValue(main, "PUNCH")) && !ConfigValue.imgList.isEmpty());
        // Both status texts are emptied, and the backend no longer holds a station for driver1.
        assertEquals("", text(main, R.id.punch_text));
        assertEquals("", text(main, R.id.after_work));
        assertNull(backend.members.get("driver1").station);
    }

    @Test
    public void newerVersionIsDownloadedAndInstalled() throws Exception {
        // A server version above the app's own makes MainActivity offer the update in a dialog.
        backend.vCode = "1.1";
        Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        Button update = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("更新", update.getText().toString());
        update.performClick();
        // Idling runs the click's work, which starts DownloadIntentService.
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DownloadIntentService.class.getName(), start.getComponent().getClassName());

        // handleIntent runs the download on the test thread, so the file is complete when it
        // returns.
        DownloadIntentService service = Robolectric.buildIntentService(DownloadIntentService.class, start)
                .create().handleIntent().get();
        // The file is saved in the public Downloads folder under the fileName extra and must
        // match, byte for byte, what the backend serves at appPath.
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                start.getStringExtra("fileName"));
        byte[] served;
        try (InputStream in = new URL(backend.appPath).openStream()) {
            served = in.readAllBytes();
        }
        assertArrayEquals(served, Files.readAllBytes(apk.toPath()));
        // The service then asks to install that file as an APK through a file Uri.
        Intent install = shadowOf(service).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Uri.fromFile(apk), install.getData());
    }

    @Test
    public void sameVersionNonApkAndFailedDownload() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup(); // the seed's v_code equals the app's 1.0
        waitUntil(() -> backend.requests.contains("index/checkversion"));
        // vCode and appPath are swapped together while the lock on backend is held.
        synchronized (backend) { // after the stand-in has answered the first check
            backend.vCode = "2.0";
            backend.appPath = "http://203.0.113.10/data/upload/app/notes.txt";
        }
        Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        // Only the second activity, which saw version 2.0, showed a dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With a path that names a .txt file, accepting the update starts no service.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // a download the server does not have installs nothing
        Intent missing = new Intent(RuntimeEnvironment.getApplication(), DownloadIntentService.class)
                .putExtra("url", "http://203.0.113.10/data/upload/app/gone.apk").putExtra("fileName", "gone.apk");
        // The service runs to the end on the test thread and asks for no install.
        DownloadIntentService service = Robolectric.buildIntentService(DownloadIntentService.class, missing)
                .create().handleIntent().get();
        assertNull(shadowOf(service).getNextStartedActivity());
    }

    /**
     * Returns once the pager has an adapter, that is, once the banner reply has been applied.
     */
    private ActivityController<MainActivity> home() throws InterruptedException {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        ViewPager pager = home.get().findViewById(R.id.main_tabpager);
        waitUntil(() -> pager.getAdapter() != null);
        return home;
    }

    /** punch_in, then the station list as SelectLocaleActivity fetches it in onCreate and again in onResume. */
    private SelectLocaleActivity openStations(MainActivity main) throws InterruptedException {
        main.findViewById(R.id.punch_in).performClick();
        ActivityController<SelectLocaleActivity> c =
                Robolectric.buildActivity(SelectLocaleActivity.class, nextStarted(main)).create();
        ListView list = c.get().findViewById(R.id.listview);
        waitUntil(() -> list.getAdapter() != null);
        // The adapter from the onCreate reply is kept, and the method returns only after a
        // different adapter instance, from the onResume reply, has replaced it.
        ListAdapter first = list.getAdapter();
        c.start().resume().visible();
        waitUntil(() -> list.getAdapter() != first);
        return c.get();
    }

    /**
     * Checks every dot: only the one at index white uses the white image, and the others use the
     * gray one.
     */
    private static void assertWhiteDot(ViewGroup dots, int white) {
        for (int i = 0; i < dots.getChildCount(); i++) {
            assertEquals(i == white ? R.mipmap.dot_white : R.mipmap.dot_gray,
                    shadowOf(dots.getChildAt(i).getBackground()).getCreatedFromResId());
        }
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}

/*
 * Boots the app through its launcher intent and waits for the splash screen's image list to fill.
 * It then advances time past the splash delay, checks that Splash starts MainActivity and
 * finishes, and checks that MainActivity's pager has one page per backend banner. The visible
 * texts found by collectTexts are printed, and nothing is asserted on them.
 */
package com.telvolio.yysfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.telvolio.yysfc.application.SixApplication;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start: the host's part. Robolectric boots the app from its manifest (SixApplication), the
 * launcher intent opens Splash, 2.9 s pass, and MainActivity's visible texts are printed.
 */
public class StartTest extends AppTestBase {

    @Test
    public void startOpensMainActivity() throws Exception {
        SixApplication app = (SixApplication) RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Splash splash = Robolectric.buildActivity(Splash.class, launch).setup().get();
        // The image list fills asynchronously, so it is polled before the clock is advanced.
        waitUntil(() -> !com.telvolio.yysfc.config.ConfigValue.imgList.isEmpty());
        // Advances the main looper's clock by 2900 ms so that delayed posts due by then run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        Intent next = nextStarted(splash);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ViewPager pager = main.findViewById(R.id.main_tabpager);
        assertEquals(backendBanners(), pager.getAdapter().getCount());
        StringBuilder texts = new StringBuilder();
        collectTexts(main.getWindow().getDecorView(), texts);
        System.out.println("MainActivity is up:" + texts);
    }

    private int backendBanners() {
        return backend.banners.size();
    }

    /**
     * Depth-first walk of the view tree that skips an invisible or gone view together with its
     * whole subtree, and appends each non-empty TextView text (buttons included) as " [text]".
     */
    private static void collectTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}

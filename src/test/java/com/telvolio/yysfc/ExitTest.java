/*
 * Checks MainActivity's back-key handling: the first press only shows a toast, and a second press
 * sent right after finishes the activities the app tracks and resets the PUNCH preference,
 * ConfigValue.first and the image list. The second test shows that other keys do nothing and that
 * an activity outside that tracking stays open.
 */
package com.telvolio.yysfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.telvolio.yysfc.activity.AboutActivity;
import com.telvolio.yysfc.activity.UserLogin;
import com.telvolio.yysfc.config.ConfigValue;
import com.telvolio.yysfc.util.Util;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Back twice within 3 s on MainActivity resets the state and finishes every activity. */
public class ExitTest extends AppTestBase {

    private static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

    @Test
    public void backTwiceExits() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        UserLogin login = Robolectric.buildActivity(UserLogin.class).setup().get();
        // Non-default values are set first so the resets are visible: PUNCH goes from 1 back to 0
        // and first from 2 back to 1.
        Util.setKeyValue(main, "PUNCH", "1");
        ConfigValue.first = 2;

        // The first press is consumed, returning true, and leaves the activity running.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, BACK));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());

        main.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
        assertTrue(main.isFinishing());
        assertTrue(login.isFinishing());
        assertEquals("0", Util.getKeyValue(main, "PUNCH"));
        assertEquals(Integer.valueOf(1), ConfigValue.first);
        assertTrue(ConfigValue.imgList.isEmpty());
    }

    @Test
    public void otherKeysAndOtherScreensAreLeftAlone() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(main.isFinishing());
        // AboutActivity is no BaseActivity: it is not on the stack and does not exit with the app
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        main.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
        assertTrue(main.isFinishing());
        assertFalse(about.isFinishing());
    }
}

/*
 * Drives the account screens under Robolectric: each test fills EditTexts and clicks, waits on the
 * main looper for a toast, a finishing activity or a changed preference, then checks what the
 * local BackendServer recorded in its members, sessions and requests. State is shared through the
 * preferences read by Util.getKeyValue, the static ConfigValue models reset in AppTestBase, and
 * the backend started afresh for each test. Most tests begin with loginDriver, because
 * MineActivity, profile editing and the avatar upload act on the logged-in driver1. Started
 * activities are read with nextStarted rather than launched, and are built by hand where a test
 * follows them.
 */
package com.telvolio.yysfc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import backend.BackendServer;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;
import com.telvolio.yysfc.activity.*;
import com.telvolio.yysfc.config.ConfigValue;
import com.telvolio.yysfc.model.LocaleListModel;
import com.telvolio.yysfc.model.UserInfor;
import com.telvolio.yysfc.util.ImageStoreManager;
import com.telvolio.yysfc.util.Util;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Login, register, edit profile, the personal centre and the avatar, against the backend stand-in. */
public class AccountTest extends AppTestBase {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Reads the message from the TextView with id content inside the latest toast's view; the
     * tests use this for toasts whose text sits there and getTextOfLatestToast for the others.
     */
    private static String myToast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.content)).getText().toString();
    }

    /**
     * Reads a field even when it is private; with o null it reads a static field, as done for
     * JPushInterface's alias.
     */
    private static Object field(Class<?> c, Object o, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Compares only the component's class name, so the intent must name an explicit component; a
     * null intent fails with a NullPointerException rather than an assertion error.
     */
    private static void assertStarted(Class<?> cls, Intent intent) {
        assertEquals(cls.getName(), intent.getComponent().getClassName());
    }

    private MineActivity openMine() throws InterruptedException {
        MineActivity mine = Robolectric.buildActivity(MineActivity.class).setup().get();
        ImageView head = mine.findViewById(R.id.head);
        // member_index answered and the avatar it names (the stand-in's 120 px default) is shown
        waitUntil(() -> head.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) head.getDrawable()).getBitmap().getWidth() == 120);
        return mine;
    }

    @Test
    public void loginRefusesEmptyFieldsAndWrongPassword() throws Exception {
        // Both empty-field checks fire before any request: first an empty user name, then a
        // password of one space, which counts as empty.
        login("", "123456");
        assertEquals("用户名不能为空", myToast());
        login("driver1", " ");
        assertEquals("密码不能为空", myToast());
        // Neither refusal reached the backend's login endpoint.
        assertFalse(backend.requests.contains("login/index"));

        // A wrong password does reach the backend; the refusal comes back as a toast, the login
        // screen stays open and userKey stays the empty string.
        UserLogin wrong = login("driver1", "654321");
        waitUntil(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(wrong.isFinishing());
        assertEquals("", Util.getKeyValue(app, "userKey"));
    }

    @Test
    public void loginStoresKeyAliasAndUser() throws Exception {
        // The key the backend handed out is stored as userKey and also set as the push alias, and
        // the backend's sessions map it back to driver1.
        loginDriver();
        String key = Util.getKeyValue(app, "userKey");
        assertEquals("driver1", backend.sessions.get(key));
        assertEquals("1", Util.getKeyValue(app, "userId"));
        assertEquals(key, field(JPushInterface.class, null, "alias"));
        waitUntil(() -> ShadowToast.showedToast("Set tag and alias success"));
        assertEquals("driver1", ConfigValue.userModel.getMember_name());
        // The key kept on the user model is read by reflection and must equal the stored one.
        assertEquals(key, field(UserInfor.class, ConfigValue.userModel, "key"));
        assertEquals("13800138000", ConfigValue.userModel.getMember_phone());
    }

    @Test
    public void registerChecksEachFieldInTurn() {
        // isLogin 0 opens the screen for a new account; editProfileFromMine shows 1 used for
        // editing.
        UserRegister reg = Robolectric.buildActivity(UserRegister.class,
                new Intent(app, UserRegister.class).putExtra("isLogin", 0)).setup().get();
        // Each row holds the view id to fill (as a string, or null to fill nothing), the text to
        // put there and the toast the next click on sure must show. Fields keep their text between
        // rows, so each row moves validation one step on: the fourth row sets the repeat password
        // to abc124 against abc123 and gets the mismatch toast, and the fifth corrects it and
        // reaches the name check.
        String[][] steps = {
                {null, null, "用户名不能为空"},
                {"" + R.id.username, "driver2", "密码不能为空"},
                {"" + R.id.password, "abc123", "请再次输入密码"},
                {"" + R.id.repeat_password, "abc124", "两次输入的密码不一致"},
                {"" + R.id.repeat_password, "abc123", "请输入姓名"},
                {"" + R.id.real, "李四", "请输入手机号码"},
                {"" + R.id.phonenumber, "12912345678", "请输入正确的手机号码"},
                {"" + R.id.phonenumber, "1391234567", "请输入正确的手机号码"},
        };
        // The last two rows both fail the phone check: 12912345678 has 11 digits but is still
        // refused, and 1391234567 has only 10.
        for (String[] s : steps) {
            // R.id values were turned into strings to share the table with the texts, so they are
            // parsed back here.
            if (s[0] != null) type(reg, Integer.parseInt(s[0]), s[1]);
            reg.findViewById(R.id.sure).performClick();
            assertEquals(s[2], myToast());
        }
        // Local validation answered every click, so no register request was sent.
        assertFalse(backend.requests.contains("login/register"));
    }

    @Test
    public void registerThenLogIn() throws Exception {
        UserRegister reg = Robolectric.buildActivity(UserRegister.class,
                new Intent(app, UserRegister.class).putExtra("isLogin", 0)).setup().get();
        type(reg, R.id.username, "driver2");
        type(reg, R.id.password, "abc123");
        type(reg, R.id.repeat_password, "abc123");
        type(reg, R.id.real, "李四");
        type(reg, R.id.phonenumber, "13912345678");
        reg.findViewById(R.id.sure).performClick();
        // The screen finishes only once the backend accepts, so isFinishing marks the reply.
        waitUntil(reg::isFinishing);
        assertEquals("注册成功，请登陆", ShadowToast.getTextOfLatestToast());
        // The backend keeps members by user name, and the phone and real name typed above were
        // stored on the new one.
        BackendServer.Member m = backend.members.get("driver2");
        assertEquals("13912345678", m.member_phone);
        assertEquals("李四", m.true_name);

        // The new account logs in, and its member_id becomes the stored userId.
        UserLogin login = login("driver2", "abc123");
        waitUntil(login::isFinishing);
        assertEquals(m.member_id, Util.getKeyValue(app, "userId"));
    }

    @Test
    public void editProfileFromMine() throws Exception {
        loginDriver();
        // Set before opening, so the last check shows that the edit left the sex as it was.
        backend.members.get("driver1").member_sex = "0";
        MineActivity mine = openMine();
        // change_data opens UserRegister in edit mode, isLogin 1, with the current user name
        // already filled in.
        mine.findViewById(R.id.change_data).performClick();
        Intent edit = nextStarted(mine);
        assertStarted(UserRegister.class, edit);
        assertEquals(1, edit.getIntExtra("isLogin", -1));
        UserRegister reg = Robolectric.buildActivity(UserRegister.class, edit).setup().get();
        assertEquals("driver1", ((EditText) reg.findViewById(R.id.username)).getText().toString());
        type(reg, R.id.password, "123456");
        type(reg, R.id.repeat_password, "123456");
        type(reg, R.id.phonenumber, "13700137000");
        type(reg, R.id.real, "王师傅");
        reg.findViewById(R.id.sure).performClick();
        waitUntil(() -> "信息修改成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("13700137000", backend.members.get("driver1").member_phone);
        assertEquals("王师傅", backend.members.get("driver1").true_name);
        assertEquals("0", backend.members.get("driver1").member_sex); // kept without a tap on it

        ConfigValue.userModel = new UserInfor(); // shown from member_index only
        mine = openMine();
        assertEquals("13700137000", ((TextView) mine.findViewById(R.id.phoneNum)).getText().toString());
        assertEquals("王师傅", ConfigValue.userModel.getTrue_name());
    }

    @Test
    public void mineShowsMemberAboutAndClearsCache() throws Exception {
        loginDriver();
        MineActivity mine = openMine();
        assertEquals("driver1", ((TextView) mine.findViewById(R.id.userName)).getText().toString());
        assertEquals("13800138000", ((TextView) mine.findViewById(R.id.phoneNum)).getText().toString());
        // The avatar URL comes from the member_index reply, and ImageStoreManager now holds the
        // image it names.
        String avatar = ConfigValue.userModel.getAvator();
        assertNotNull(ImageStoreManager.getInstance().getImageByURL(avatar, mine));

        mine.findViewById(R.id.about_us).performClick();
        assertStarted(AboutActivity.class, nextStarted(mine));

        // Clearing the cache drops that image, so the same URL now returns null.
        mine.findViewById(R.id.clear_cache).performClick();
        assertEquals("清理完成", ShadowToast.getTextOfLatestToast());
        assertNull(ImageStoreManager.getInstance().getImageByURL(avatar, mine));
        // title_left_ll acts as the back button and finishes the screen.
        mine.findViewById(R.id.title_left_ll).performClick();
        assertTrue(mine.isFinishing());
        // Requests are cleared so the next check proves that the reopened screen downloads the
        // default avatar again rather than reusing a kept copy.
        backend.requests.clear();
        openMine();
        assertTrue(backend.requests.contains("/data/upload/avatar/default.png"));
    }

    @Test
    public void logOutByEitherButtonLeavesTheStation() throws Exception {
        // Runs the same scenario for the title bar's right button and for the quit button; each
        // pass logs in again because the previous pass logged out.
        for (int button : new int[] {R.id.title_right_ll, R.id.quit}) {
            loginDriver();
            // The driver is marked as reported at station 2, on the backend and in the local
            // locale model alike, so logging out has a station to leave.
            backend.members.get("driver1").station = "2";
            ConfigValue.localeModel = new Gson().fromJson("{\"ts_id\":\"2\"}", LocaleListModel.class);
            MineActivity mine = openMine();
            mine.findViewById(button).performClick();
            waitUntil(mine::isFinishing);
            // Logging out clears the backend's station, the stored key and the local ts_id, then
            // returns to MainActivity.
            assertNull(backend.members.get("driver1").station);
            assertEquals("", Util.getKeyValue(app, "userKey"));
            assertNull(ConfigValue.localeModel.getTs_id());
            assertStarted(MainActivity.class, nextStarted(mine));
        }
    }

    @Test
    public void expiredKeyAsksForLoginAgain() throws Exception {
        // A key that the backend's sessions do not contain, so the member_index request is
        // refused.
        Util.setKeyValue(app, "userKey", "expired");
        MineActivity mine = Robolectric.buildActivity(MineActivity.class).setup().get();
        // The app clears the key when the refusal arrives, which is what the wait watches for.
        waitUntil(() -> "".equals(Util.getKeyValue(app, "userKey")));
        assertEquals("账号登录超时请重新登录", myToast());
        assertStarted(UserLogin.class, nextStarted(mine));
    }

    /** Android's media provider, which Robolectric lacks: its scan of the camera's output file finds nothing. */
    public static class Media extends ContentProvider {
        /**
         * call answers with an empty Bundle and every other method with null or 0, so each request
         * the app makes to this provider returns without data.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) { return new Bundle(); }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Clicking the avatar must show a popup; the latest PopupWindow is fetched from the
     * application's shadow and checked to be showing.
     */
    private PopupWindow openPopup(MineActivity mine) {
        mine.findViewById(R.id.head).performClick();
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        return pop;
    }

    @Test
    public void avatarPopupCropAndUpload() throws Exception {
        loginDriver();
        MineActivity mine = openMine();
        // The media provider is registered before the camera button is tapped, so the app's
        // MediaStore calls find a provider.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        PopupWindow pop = openPopup(mine);
        // xiangji starts the camera capture and dismisses the popup.
        pop.getContentView().findViewById(R.id.xiangji).performClick();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, nextStarted(mine).getAction());
        assertFalse(pop.isShowing());

        pop = openPopup(mine);
        // back only dismisses the popup; no activity is started.
        pop.getContentView().findViewById(R.id.back).performClick();
        assertFalse(pop.isShowing());
        assertNull(nextStarted(mine));

        // xiangce asks for an image with GET_CONTENT, and a RESULT_OK carrying a content Uri must
        // lead straight to a crop request.
        pop = openPopup(mine);
        pop.getContentView().findViewById(R.id.xiangce).performClick();
        Intent album = nextStarted(mine);
        assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
        // External storage is marked as mounted before the album result arrives.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(mine).receiveResult(album, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        Intent crop = nextStarted(mine);
        assertEquals("com.android.camera.action.CROP", crop.getAction());

        // The crop result carries a 320 by 320 bitmap filled with red in its data extra.
        Bitmap photo = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        shadowOf(mine).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        Bitmap shown = ((BitmapDrawable) ((ImageView) mine.findViewById(R.id.head)).getDrawable()).getBitmap();
        // The shown bitmap is a new object of the same width, not the one returned by the crop.
        assertNotSame(photo, shown);
        assertEquals(320, shown.getWidth());
        // legacy graphics records what is drawn: the photo, onto a fresh bitmap
        assertTrue(shadowOf(shown).getDescription().contains("erased with 0xffff0000"));

        BackendServer.Member m = backend.members.get("driver1");
        // The upload follows the crop and ends with a success toast.
        waitUntil(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));
        // The first two bytes, joined low byte first, must give 0xd8ff, that is avatar[0] is 0xFF
        // and avatar[1] is 0xD8, the start-of-image marker every JPEG file begins with.
        assertEquals(0xd8ff, (m.avatar[0] & 0xff) | (m.avatar[1] & 0xff) << 8); // a JPEG
    }
}

package com.cynefen.myptyoga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cynefen.myptyoga.buss.BaseBuss;
import com.cynefen.myptyoga.ui.common.CropImageActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import stubs.server.FakeBackend;

/**
 * The host's part for tests and the start command: runs the replacement backend, points the app's
 * HTTP at it through the JVM proxy settings, and drives screens as a user would.
 */
public final class AppHost {
    private static FakeBackend sServer;
    private static int sPhones;
    private static ExecutorService sTasks;

    public static FakeBackend server() throws Exception {
        if (sServer == null) {
            sServer = new FakeBackend(0);
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(sServer.getPort()));
        }
        return sServer;
    }

    /** Robolectric gives each test a new application; the app's singletons must forget the old one. */
    public static void reset() throws Exception {
        // The previous test's background tasks end first, against its own singletons, and what they post
        // back runs before this test starts, so nothing of theirs reaches it.
        if (sTasks != null) {
            sTasks.shutdown();
            sTasks.awaitTermination(15, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
            ShadowToast.reset();
        }
        sTasks = Executors.newCachedThreadPool();
        ShadowPausedAsyncTask.overrideExecutor(sTasks);
        for (String name : new String[] {"manager.AccountInfoMng", "manager.BodyTestMng", "manager.ConfigMng",
                "manager.GlobalMng", "manager.ImgLoadMng", "manager.TrainingMng", "db.SysDBHelper", "utils.NotificationUtils"}) {
            Field f = Class.forName("com.cynefen.myptyoga." + name).getDeclaredField("mInstance");
            f.setAccessible(true);
            f.set(null, null);
        }
        BaseBuss.mHttpClient = null;
        // A device has an Android ID (no IMEI: getDeviceId gives null). The app reads it through Settings.System,
        // which on a device forwards to Settings.Secure; Robolectric's Settings.System does not forward.
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    }

    /** A phone number no account has yet. */
    public static String newPhone() {
        return String.format("139%08d", ++sPhones);
    }

    /** Creates an account on the backend and logs in from the launcher as a user would; returns the home screen. */
    public static Activity login(String phone, String pass) throws Exception {
        server().addUser(phone, pass, "User " + phone.substring(7));
        launch();
        final Activity login = next();
        type(login, R.id.edt_user_name, phone);
        type(login, R.id.edt_user_pwd, pass);
        click(login, R.id.btn_login);
        waitFor(login::isFinishing);
        return next();
    }

    /** Starts the launcher activity of the manifest. */
    public static Activity launch() throws Exception {
        Intent i = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return start(i);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent i) throws Exception {
        Class<T> c = (Class<T>) Class.forName(i.getComponent().getClassName());
        return Robolectric.buildActivity(c, i).setup().get();
    }

    /** Starts the activity the app asked for last, as the system would. */
    public static <T extends Activity> T next() throws Exception {
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity started", i);
        return start(i);
    }

    /** Runs the main looper until cond holds (background tasks run on their own threads). */
    public static void waitFor(Callable<Boolean> cond) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.call()) {
                return;
            }
        }
        throw new AssertionError("timed out");
    }

    public static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    public static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts a user sees on the screen, in layout order. */
    public static String screen(Activity a) {
        StringBuilder sb = new StringBuilder();
        collect(a.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            CharSequence s = t.getText().length() > 0 ? t.getText() : t.getHint();
            if (s != null && s.length() > 0) {
                sb.append("[").append(s).append("] ");
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The error a text field shows, or null. */
    public static String error(Activity a, int id) {
        CharSequence e = ((TextView) a.findViewById(id)).getError();
        return e == null ? null : e.toString();
    }

    public static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the background task that started an activity of this class, then starts it. */
    public static <T extends Activity> T waitNext(Class<T> c) throws Exception {
        waitFor(() -> {
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return i != null && c.getName().equals(i.getComponent().getClassName());
        });
        return next();
    }

    /** A call on the backend from outside the app, as the given ticket (or none); returns the answer, code 200. */
    public static JSONObject call(String ticket, String op, String... form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server().getPort() + "/op/" + op)
                .openConnection(Proxy.NO_PROXY);
        c.setDoOutput(true);
        if (ticket != null) {
            c.setRequestProperty("X-L-TICKET", ticket);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < form.length; i += 2) {
            sb.append(i > 0 ? "&" : "").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
        }
        try (OutputStream out = c.getOutputStream()) {
            out.write(sb.toString().getBytes("UTF-8"));
        }
        JSONObject j = new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
        assertEquals(j.toString(), 200, j.getInt("code"));
        return j;
    }

    /**
     * With the caller's photo chooser open: picks the gallery, which answers with a w x h picture of one colour,
     * then saves it on the crop screen the caller starts and hands the crop back to the caller.
     */
    public static void pickAndCropPhoto(Activity caller, int w, int h, int color) throws Exception {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        try (OutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(caller).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        CropImageActivity crop = next();
        waitFor(() -> crop.findViewById(R.id.crop_img_view).getVisibility() == View.VISIBLE);
        click(crop, R.id.btn_save);
        assertTrue(crop.isFinishing());
        shadowOf(caller).receiveResult(crop.getIntent(), shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }
}

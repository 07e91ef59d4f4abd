package com.cynefen.myptyoga;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cynefen.myptyoga.buss.BaseBuss;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import stubs.server.FakeBackend;

/**
 * The host's part for tests and the start command: runs the replacement backend, points the app's
 * HTTP at it through the JVM proxy settings, and drives screens as a user would.
 */
public final class AppHost {
    private static FakeBackend sServer;
    private static int sPhones;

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
        for (String name : new String[] {"manager.AccountInfoMng", "manager.BodyTestMng", "manager.ConfigMng",
                "manager.GlobalMng", "manager.ImgLoadMng", "manager.TrainingMng", "db.SysDBHelper"}) {
            Field f = Class.forName("com.cynefen.myptyoga." + name).getDeclaredField("mInstance");
            f.setAccessible(true);
            f.set(null, null);
        }
        BaseBuss.mHttpClient = null;
        // The device's Android ID, which every device has. The app reads it through Settings.System, which
        // forwards it from Secure on a device but not under Robolectric; without it X-L-IMEI is null.
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
                "5f3c0a9e7d21b846");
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
}

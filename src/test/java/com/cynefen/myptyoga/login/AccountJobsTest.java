/*
 * Runs the account flows through real activities under Robolectric: log in, register, reset a
 * forgotten password, log out from settings, and the forced logout that follows when a login
 * elsewhere replaces the session ticket. Each test resets the host and takes its backend, which
 * seeds accounts and records the SMS codes it sends. The tests then drive screens with the AppHost
 * helpers, using next to get each screen a step opens. Form checks show up as field errors or
 * toasts before any request is made. Server refusals arrive as toasts that end with the status in
 * brackets, and the screen stays open.
 */
package com.cynefen.myptyoga.login;

import static com.cynefen.myptyoga.AppHost.click;
import static com.cynefen.myptyoga.AppHost.error;
import static com.cynefen.myptyoga.AppHost.next;
import static com.cynefen.myptyoga.AppHost.type;
import static com.cynefen.myptyoga.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynefen.myptyoga.AppHost;
import com.cynefen.myptyoga.R;
import com.cynefen.myptyoga.manager.AccountInfoMng;
import com.cynefen.myptyoga.model.AccountInfo;
import com.cynefen.myptyoga.ui.login.ForgetPwdActivity;
import com.cynefen.myptyoga.ui.login.LoginActivity;
import com.cynefen.myptyoga.ui.login.RegistActivity;
import com.cynefen.myptyoga.ui.main.MainActivity;
import com.cynefen.myptyoga.ui.setting.SettingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.time.Duration;

import javax.imageio.ImageIO;

import stubs.server.FakeBackend;

/** The account jobs: log in, register, forgot password, log out, and the server ending a session. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Used to resolve the string resources the screens are expected to show.
     */
    private Application app;
    /**
     * Seeds accounts before a screen is opened and supplies the last SMS code sent to a phone.
     */
    private FakeBackend server;

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        server = AppHost.server();
        app = RuntimeEnvironment.getApplication();
    }

    private LoginActivity loginScreen() throws Exception {
        // After a reset the first screen the app starts is the login screen, which the caller
        // receives as LoginActivity. The logout test relies on the same thing after a relaunch.
        AppHost.launch();
        return next();
    }

    /**
     * Takes the toast count seen before an action and waits until a newer toast exists, then
     * returns the latest text. Passing the count from before the click stops an older toast from
     * satisfying the wait.
     */
    private String toastAfter(int shown) throws Exception {
        waitFor(() -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void loginWrongPasswordToastsServerMessageRightOneOpensHome() throws Exception {
        String phone = AppHost.newPhone();
        server.addUser(phone, "secret1", "Ann");
        LoginActivity login = loginScreen();
        type(login, R.id.edt_user_name, phone);
        type(login, R.id.edt_user_pwd, "secret2");
        click(login, R.id.btn_login);
        // The server's message and 401 status come back as a toast, and the login screen stays
        // open for another try.
        assertEquals("wrong phone number or password (401)", toastAfter(0));
        assertFalse(login.isFinishing());

        type(login, R.id.edt_user_pwd, "secret1");
        click(login, R.id.btn_login);
        // A correct password finishes the login screen and opens home. The account manager then
        // holds the nickname the backend was seeded with.
        waitFor(login::isFinishing);
        assertTrue(next() instanceof MainActivity);
        assertEquals("Ann", AccountInfoMng.getInstance().getCurrAccountInfo().getNickName());
    }

    @Test
    public void registerWithCodeAndCroppedAvatarThenLogsIn() throws Exception {
        String phone = AppHost.newPhone();
        click(loginScreen(), R.id.btn_regist);
        RegistActivity reg = next();
        type(reg, R.id.edt_nick_name, "Bea");
        click(reg, R.id.chk_sex_female);
        type(reg, R.id.edt_user_phone, phone);

        // the SMS code, and the button counting down until it may be asked again
        click(reg, R.id.btn_get_verify);
        // Asking for a code toasts success and disables the button while its countdown runs.
        assertEquals(app.getString(R.string.reg_msg_get_verify_success), toastAfter(0));
        TextView btnVerify = (TextView) reg.findViewById(R.id.btn_get_verify);
        assertFalse(btnVerify.isEnabled());
        // Right after the request the label is the base text, a space, and a count from 100 to 119
        // seconds, for example "... 112s".
        assertTrue(btnVerify.getText().toString().matches(app.getString(R.string.reg_btn_get_verify) + " 1[01][0-9]s"));
        // Advancing the main looper's clock by 60 seconds moves the count into 40–59 with the
        // button still disabled. Another 60 seconds ends the countdown, re-enables the button and
        // switches the label to a different resource, btn_get_verify.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(btnVerify.getText().toString().matches(app.getString(R.string.reg_btn_get_verify) + " [45][0-9]s"));
        assertFalse(btnVerify.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(btnVerify.isEnabled());
        assertEquals(app.getString(R.string.btn_get_verify), btnVerify.getText().toString());

        // avatar: the gallery answers with a 90x60 picture, the crop screen cuts a square of it
        click(reg, R.id.btn_avatar);
        // The gallery answers with a 90 by 60 red picture and the crop step runs. The avatar then
        // shown has equal sides.
        AppHost.pickAndCropPhoto(reg, 90, 60, Color.RED);
        Bitmap avatar = ((BitmapDrawable) ((ImageView) reg.findViewById(R.id.img_avatar)).getDrawable()).getBitmap();
        assertEquals(avatar.getWidth(), avatar.getHeight());

        type(reg, R.id.edt_pwd, "abc123");
        type(reg, R.id.edt_pwd_repeat, "abc123");
        // The code the backend recorded for this phone, so the server accepts the registration.
        type(reg, R.id.edt_verify_code, server.lastSmsCode(phone));
        click(reg, R.id.btn_regist);
        // Registering finishes its screen and opens the login screen, which logs in without
        // further input and opens home.
        waitFor(reg::isFinishing);
        LoginActivity autoLogin = next();
        waitFor(autoLogin::isFinishing);
        assertTrue(next() instanceof MainActivity);

        AccountInfo a = AccountInfoMng.getInstance().getCurrAccountInfo();
        assertEquals(phone, a.getBindMobile());
        assertEquals("Bea", a.getNickName());
        assertFalse(a.isMale());
        // The HD avatar is read back from its URL and is square as well, so the cropped picture is
        // what was uploaded.
        BufferedImage uploaded = ImageIO.read(new URL(a.getAvatarUrlHD()));
        assertEquals(uploaded.getWidth(), uploaded.getHeight());
    }

    @Test
    public void registerFormChecksStopAtFirstFaultAndServerRefusesWrongCode() throws Exception {
        click(loginScreen(), R.id.btn_regist);
        RegistActivity reg = next();
        click(reg, R.id.btn_get_verify);
        // Asking for a code with no phone shows the phone error before any request is sent.
        assertEquals(app.getString(R.string.reg_err_msg_phone_input), error(reg, R.id.edt_user_phone));

        click(reg, R.id.btn_regist);
        // With the whole form empty the nickname is reported first. Each later click shows only
        // the first field that is still wrong.
        assertEquals(app.getString(R.string.reg_err_msg_nick_name_input), error(reg, R.id.edt_nick_name));
        // A nickname with spaces around it passes the check.
        type(reg, R.id.edt_nick_name, " Cy ");
        click(reg, R.id.btn_regist);
        // A missing sex choice is reported as a toast, not as a field error.
        assertEquals(app.getString(R.string.reg_err_msg_sex_select), ShadowToast.getTextOfLatestToast());
        click(reg, R.id.chk_sex_male);
        // A phone made only of spaces counts as empty.
        type(reg, R.id.edt_user_phone, "  ");
        click(reg, R.id.btn_regist);
        assertEquals(app.getString(R.string.reg_err_msg_phone_input), error(reg, R.id.edt_user_phone));
        type(reg, R.id.edt_user_phone, AppHost.newPhone());
        click(reg, R.id.btn_regist);
        assertEquals(app.getString(R.string.reg_err_msg_pwd_input), error(reg, R.id.edt_pwd));
        // "ab1" is refused with the format message, while "abc123" passes the same check below.
        type(reg, R.id.edt_pwd, "ab1");
        click(reg, R.id.btn_regist);
        assertEquals(app.getString(R.string.reg_err_msg_pwd_format), error(reg, R.id.edt_pwd));
        type(reg, R.id.edt_pwd, "abc123");
        type(reg, R.id.edt_pwd_repeat, "abc124");
        click(reg, R.id.btn_regist);
        // A mismatched repeat is reported on the password field, not on the repeat field.
        assertEquals(app.getString(R.string.reg_err_msg_pwd_not_equal), error(reg, R.id.edt_pwd));
        // A repeat that differs only by a trailing space passes the equality check. Passing also
        // clears the earlier password error, as the null check shows.
        type(reg, R.id.edt_pwd_repeat, "abc123 ");
        click(reg, R.id.btn_regist);
        assertEquals(app.getString(R.string.reg_err_msg_verify_code_input), error(reg, R.id.edt_verify_code));
        assertNull(error(reg, R.id.edt_pwd));

        // The count taken before the click means only the server's reply can satisfy toastAfter.
        int shown = ShadowToast.shownToastCount();
        type(reg, R.id.edt_verify_code, "000000");
        click(reg, R.id.btn_regist);
        assertEquals("wrong verify code (400)", toastAfter(shown));
        assertFalse(reg.isFinishing());
    }

    @Test
    public void forgotPasswordSetsTheNewOneForLogin() throws Exception {
        String phone = AppHost.newPhone();
        server.addUser(phone, "oldpw1", "Dan");
        LoginActivity login = loginScreen();
        click(login, R.id.btn_forget_pwd);
        ForgetPwdActivity forget = next();
        type(forget, R.id.edt_user_phone, phone);
        click(forget, R.id.btn_get_verify);
        // Requesting a code on this screen shows the same success toast and disables the button,
        // as registration does.
        assertEquals(app.getString(R.string.reg_msg_get_verify_success), toastAfter(0));
        assertFalse(forget.findViewById(R.id.btn_get_verify).isEnabled());
        type(forget, R.id.edt_verify_code, server.lastSmsCode(phone));
        type(forget, R.id.edt_new_pwd, "newpw2");
        type(forget, R.id.edt_repeat_pwd, "newpw2");
        click(forget, R.id.btn_ok);
        // The code toast already counts as one, so the wait is for a second toast.
        assertEquals(app.getString(R.string.login_forget_pwd_success), toastAfter(1));
        assertTrue(forget.isFinishing());

        // The login screen underneath is the same instance as before. Logging in with the new
        // password shows the reset reached the server.
        type(login, R.id.edt_user_name, phone);
        type(login, R.id.edt_user_pwd, "newpw2");
        click(login, R.id.btn_login);
        waitFor(login::isFinishing);
        assertTrue(next() instanceof MainActivity);
    }

    @Test
    public void forgotPasswordChecksAndServerRefusals() throws Exception {
        click(loginScreen(), R.id.btn_forget_pwd);
        ForgetPwdActivity forget = next();
        click(forget, R.id.btn_get_verify);
        assertEquals(app.getString(R.string.reg_err_msg_phone_input), error(forget, R.id.edt_user_phone));
        click(forget, R.id.btn_ok);
        // The OK button also checks the phone before anything else.
        assertEquals(app.getString(R.string.reg_err_msg_phone_input), error(forget, R.id.edt_user_phone));
        type(forget, R.id.edt_user_phone, AppHost.newPhone());
        click(forget, R.id.btn_ok);
        // After the phone, the code is checked, then the new password's presence and format, then
        // whether the repeat matches.
        assertEquals(app.getString(R.string.reg_err_msg_verify_code_input), error(forget, R.id.edt_verify_code));
        type(forget, R.id.edt_verify_code, "123456");
        click(forget, R.id.btn_ok);
        assertEquals(app.getString(R.string.reg_err_msg_pwd_input), error(forget, R.id.edt_new_pwd));
        type(forget, R.id.edt_new_pwd, "short");
        click(forget, R.id.btn_ok);
        assertEquals(app.getString(R.string.reg_err_msg_pwd_format), error(forget, R.id.edt_new_pwd));
        type(forget, R.id.edt_new_pwd, "newpw2");
        type(forget, R.id.edt_repeat_pwd, "newpw3");
        click(forget, R.id.btn_ok);
        assertEquals(app.getString(R.string.reg_err_msg_pwd_not_equal), error(forget, R.id.edt_new_pwd));

        // an unknown phone, then a wrong code for a known one
        type(forget, R.id.edt_repeat_pwd, "newpw2");
        click(forget, R.id.btn_ok);
        // An unregistered phone is refused by the server with 404.
        assertEquals("phone number not registered (404)", toastAfter(0));
        String phone = AppHost.newPhone();
        server.addUser(phone, "oldpw1", "Eve");
        type(forget, R.id.edt_user_phone, phone);
        click(forget, R.id.btn_ok);
        // The 404 toast counts as one, so the wait is for a second. A registered phone with a code
        // that was never sent to it gets 400, and the screen stays open.
        assertEquals("wrong verify code (400)", toastAfter(1));
        assertFalse(forget.isFinishing());
    }

    @Test
    public void logoutFromSettingsShowsLoginWithLastPhone() throws Exception {
        String phone = AppHost.newPhone();
        Activity home = AppHost.login(phone, "secret1");
        shadowOf(home).clickMenuItem(R.id.menu_setting);
        SettingActivity setting = next();
        click(setting, R.id.btn_logout);
        // The latest dialog is the logout confirmation. Its positive button confirms.
        AppHost.press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(setting.isFinishing());

        LoginActivity login = next();
        // The login screen comes back with the last phone filled in and no current account.
        assertEquals(phone, AppHost.text(login, R.id.edt_user_name));
        assertNull(AccountInfoMng.getInstance().getCurrAccountInfo());
        // Launching again opens the login screen, so the logout holds beyond the current screen
        // stack.
        AppHost.launch();
        assertTrue(next() instanceof LoginActivity);
    }

    @Test
    public void ticketReplacedByLoginElsewhereLogsOut() throws Exception {
        String phone = AppHost.newPhone();
        Activity home = AppHost.login(phone, "secret1");

        // the same account logs in on another device, so the server hands out a new ticket
        AppHost.call(null, "login", "mobile", phone, "pass", "secret1", "imei", "other");

        int shown = ShadowToast.shownToastCount();
        click(home, R.id.btn_refresh);
        String t = toastAfter(shown);
        // The refresh fails with a 403 at the end of its toast. Only the status is pinned, not the
        // message.
        assertTrue(t, t.endsWith("(403)"));
        // The logout happens on this pause and resume of home, not on the failed call. The resume
        // shows the logout toast, finishes home and returns to login with the phone kept.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(home);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(home);
        assertEquals(app.getString(R.string.err_msg_server_call_logout), ShadowToast.getTextOfLatestToast());
        assertTrue(home.isFinishing());
        LoginActivity login = next();
        assertEquals(phone, AppHost.text(login, R.id.edt_user_name));
        assertNull(AccountInfoMng.getInstance().getCurrAccountInfo());
    }
}

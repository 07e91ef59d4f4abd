/*
 * Drives the account screens of a freshly logged-in user through AppHost, clicking and typing as a
 * user would, then checks on-screen texts, field errors, toasts and the account the server returns
 * on a second login. Each test starts from a reset host with a new phone number and the password
 * pass123. Screens are opened from the home activity, either by its account button or through the
 * settings menu. Results that depend on the server are awaited with AppHost.waitFor on a toast or
 * a view state, because the click alone does not yet show them.
 */
package com.cynefen.myptyoga.account;

import static com.cynefen.myptyoga.AppHost.error;
import static com.cynefen.myptyoga.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.cynefen.myptyoga.AppHost;
import com.cynefen.myptyoga.R;
import com.cynefen.myptyoga.manager.AccountInfoMng;
import com.cynefen.myptyoga.model.AccountInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Account settings, password, phone, trainer and clubs, each from the home screen as a user goes. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {
    /**
     * Phone number of the account created for this test; serverAccount logs in with it unless the
     * phone was changed.
     */
    private String mPhone;
    /**
     * Home activity reached by the login in setUp; both screen helpers below start from it.
     */
    private Activity mHome;

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        mPhone = AppHost.newPhone();
        mHome = AppHost.login(mPhone, "pass123");
    }

    /**
     * Opens account settings from the card button on home and returns the activity that button
     * starts.
     */
    private Activity account() throws Exception {
        AppHost.click(mHome, R.id.btn_account);
        return AppHost.next();
    }

    /**
     * Opens the settings list through the home menu, clicks the given button there and returns the
     * screen that button opens, so callers get the second screen rather than the list.
     */
    private Activity setting(int button) throws Exception {
        shadowOf(mHome).clickMenuItem(R.id.menu_setting);
        Activity set = AppHost.next();
        AppHost.click(set, button);
        return AppHost.next();
    }

    /** Clicks and waits for the toast the click ends with. */
    private static String clickForToast(Activity a, int id) throws Exception {
        // Clears earlier toasts first, so the wait below only ends on a toast raised by this
        // click.
        ShadowToast.reset();
        AppHost.click(a, id);
        AppHost.waitFor(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Confirms the latest alert dialog; removing a trainer and leaving a club both ask first.
     */
    private static void ok() {
        AppHost.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
    }

    /** The account as the server keeps it (a second login there). */
    private JSONObject serverAccount(String phone, String pass) throws Exception {
        // A null ticket and a fresh login with the given credentials, so the result reflects what
        // the server stored rather than the app's cached account.
        return AppHost.call(null, "login", "mobile", phone, "pass", pass).getJSONObject("result");
    }

    @Test
    public void avatarPickedCroppedUploadedAndShownOnTheCard() throws Exception {
        Activity acc = account();
        AppHost.click(acc, R.id.btn_img_avatar);
        // Reset before the pick, so only the upload's toast ends the wait.
        ShadowToast.reset();
        // the gallery answers with a picture of its own
        AppHost.pickAndCropPhoto(acc, 90, 60, 0xff3366cc);
        AppHost.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        // the next start of the app shows the uploaded picture on the card
        AppHost.launch();
        Activity home = AppHost.next();
        ImageView card = home.findViewById(R.id.img_avatar);
        // The card fills its image later, so wait until the view holds a bitmap.
        AppHost.waitFor(() -> card.getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) card.getDrawable()).getBitmap();
        // The picked picture is 90x60, so equal sides show that the 1:1 crop happened.
        assertEquals("cropped 1:1", shown.getWidth(), shown.getHeight());
        int px = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        // Compares the centre pixel with the 0x3366cc fill, allowing a summed channel difference
        // under 24; e.g. 0x3468ca differs by 1+2+2=5 and passes.
        assertTrue(Integer.toHexString(px), Math.abs(Color.red(px) - 0x33) + Math.abs(Color.green(px) - 0x66)
                + Math.abs(Color.blue(px) - 0xcc) < 24);
        // The server now holds an http URL for the uploaded avatar.
        assertTrue(serverAccount(mPhone, "pass123").getString("avatar").startsWith("http://"));
    }

    @Test
    public void sexNicknameAndEmailAreSavedWithTheirChecks() throws Exception {
        Activity acc = account();
        // A new account starts as Female.
        assertEquals("Female", text(acc, R.id.txt_sex));
        AppHost.click(acc, R.id.btn_sex);
        ShadowToast.reset();
        // Item 0 of the sex dialog is Male; it is saved at once and stored on the server as 0,
        // which is checked at the end.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AppHost.waitFor(() -> "Saved".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Male", text(acc, R.id.txt_sex));

        AppHost.click(acc, R.id.btn_name);
        Activity nick = AppHost.next();
        // A nickname of only spaces counts as empty.
        AppHost.type(nick, R.id.edt_nick_name, "  ");
        AppHost.click(nick, R.id.btn_save);
        assertEquals("Please enter a nickname", error(nick, R.id.edt_nick_name));
        AppHost.type(nick, R.id.edt_nick_name, "Anna");
        assertEquals("Saved", clickForToast(nick, R.id.btn_save));
        assertTrue(nick.isFinishing());

        AppHost.click(acc, R.id.btn_email);
        Activity mail = AppHost.next();
        // An empty address and one whose domain has no dot are refused with the same error; the
        // bad value is the assertion message.
        for (String bad : new String[] {"", "anna@example"}) {
            AppHost.type(mail, R.id.edt_email, bad);
            AppHost.click(mail, R.id.btn_save);
            assertEquals(bad, "Invalid email address", error(mail, R.id.edt_email));
        }
        AppHost.type(mail, R.id.edt_email, " anna@example.com ");
        assertEquals("Saved", clickForToast(mail, R.id.btn_save));
        assertTrue(mail.isFinishing());

        JSONObject a = serverAccount(mPhone, "pass123");
        assertEquals("Anna 0 anna@example.com", a.getString("name") + " " + a.getInt("sex") + " " + a.getString("email"));
        // An account screen opened afresh lists the new nickname.
        assertTrue(AppHost.screen(account()).contains("[Anna]"));
    }

    @Test
    public void passwordChangesOnlyPastItsChecks() throws Exception {
        Activity pwd = setting(R.id.btn_modify_pwd);
        // Each row is old, new and repeated password, the field that should carry the error (old
        // or new) and the expected text; e.g. row three's new password ab12 has four characters,
        // below the 6 to 16 rule, and row two's single space counts as empty.
        String[][] cases = {
            {"", "abc1234", "abc1234", "old", "Please enter a password"},
            {"pass123", " ", "", "new", "Please enter a password"},
            {"pass123", "ab12", "ab12", "new", "Password must be 6 to 16 letters or digits"},
            {"pass123", "abc1234", "abc12345", "new", "The passwords do not match"}};
        for (String[] c : cases) {
            AppHost.type(pwd, R.id.edt_old_pwd, c[0]);
            AppHost.type(pwd, R.id.edt_new_pwd, c[1]);
            AppHost.type(pwd, R.id.edt_repeat_pwd, c[2]);
            AppHost.click(pwd, R.id.btn_modify_pwd);
            assertEquals(c[4], error(pwd, c[3].equals("old") ? R.id.edt_old_pwd : R.id.edt_new_pwd));
        }
        // The new field still holds abc1234 from the last row, so a matching repeat passes every
        // local check and only the server can reject the wrong old password, answering 401.
        AppHost.type(pwd, R.id.edt_old_pwd, "wrong99");
        AppHost.type(pwd, R.id.edt_repeat_pwd, "abc1234");
        assertEquals("wrong password (401)", clickForToast(pwd, R.id.btn_modify_pwd));
        AppHost.type(pwd, R.id.edt_old_pwd, "pass123");
        assertEquals("Password changed", clickForToast(pwd, R.id.btn_modify_pwd));
        assertTrue(pwd.isFinishing());
        // Logging in with the new password must return a result, showing the change reached the
        // server.
        serverAccount(mPhone, "abc1234");
    }

    @Test
    public void newPhoneIsBoundWithTheSmsCode() throws Exception {
        Activity bind = setting(R.id.btn_new_phone_num);
        // Checks run in order: the code button needs a phone; OK needs the password, then the
        // phone, then the code.
        AppHost.click(bind, R.id.btn_get_verify);
        assertEquals("Please enter a phone number", error(bind, R.id.edt_phone_num));
        AppHost.click(bind, R.id.btn_ok);
        assertEquals("Please enter a password", error(bind, R.id.edt_old_pwd));
        AppHost.type(bind, R.id.edt_old_pwd, "pass123");
        AppHost.click(bind, R.id.btn_ok);
        assertEquals("Please enter a phone number", error(bind, R.id.edt_phone_num));
        String phone = AppHost.newPhone();
        AppHost.type(bind, R.id.edt_phone_num, phone);
        AppHost.click(bind, R.id.btn_ok);
        assertEquals("Please enter the verification code", error(bind, R.id.edt_verify_code));
        assertEquals("Verification code sent", clickForToast(bind, R.id.btn_get_verify));
        // The code button stays disabled once a code has been sent.
        assertFalse(bind.findViewById(R.id.btn_get_verify).isEnabled());
        // Reads the code the server sent to this phone.
        String code = AppHost.server().lastSmsCode(phone);
        // Types a code sure to differ from the sent one: 111111 if the sent code is 000000,
        // otherwise 000000.
        AppHost.type(bind, R.id.edt_verify_code, code.equals("000000") ? "111111" : "000000");
        assertEquals("wrong verify code (400)", clickForToast(bind, R.id.btn_ok));
        AppHost.type(bind, R.id.edt_verify_code, code);
        assertEquals("Phone number changed", clickForToast(bind, R.id.btn_ok));
        assertTrue(bind.isFinishing());
        assertTrue(AppHost.screen(account()).contains("[" + phone + "]"));
        // Logging in with the new phone and the unchanged password must succeed.
        serverAccount(phone, "pass123");
    }

    @Test
    public void trainerIsAddedByPhoneAndRemoved() throws Exception {
        String trainer = AppHost.newPhone();
        // Registers the trainer on the server with the nickname the screen should then show.
        AppHost.server().addUser(trainer, "pass123", "Coach Li");
        Activity my = setting(R.id.btn_my_trainer);
        // Empty input and a ten-digit number are both refused before any request.
        for (String bad : new String[] {"", "1390000000"}) {
            AppHost.type(my, R.id.edt_my_trainer, bad);
            AppHost.click(my, R.id.btn_add_trainer);
            assertEquals(bad, "Invalid phone number", error(my, R.id.edt_my_trainer));
        }
        AppHost.type(my, R.id.edt_my_trainer, AppHost.newPhone());
        // A well-formed but unknown number reaches the server, which answers 404.
        assertEquals("no user with this phone number (404)", clickForToast(my, R.id.btn_add_trainer));
        // Spaces around the number are accepted.
        AppHost.type(my, R.id.edt_my_trainer, " " + trainer + " ");
        assertEquals("Trainer added", clickForToast(my, R.id.btn_add_trainer));
        assertTrue(AppHost.screen(my).contains("[Your trainer: Coach Li]"));
        // Call dials the added trainer's number.
        assertEquals(trainer, dialed(my));
        assertTrue(AppHost.screen(account()).contains("[Coach Li]"));
        AppHost.click(my, R.id.btn_del_trainer);
        ShadowToast.reset();
        ok();
        AppHost.waitFor(() -> "Trainer removed".equals(ShadowToast.getTextOfLatestToast()));
        // After removal the add-trainer form is shown again.
        assertTrue(my.findViewById(R.id.layout_add_trainer).isShown());
        // Both the server's record and the cached account must have lost the trainer.
        AccountInfo me = AccountInfoMng.getInstance().getCurrAccountInfo();
        assertEquals("", AppHost.call(me.getServerTicket(), "getMyInfo").getJSONObject("result").getString("id_trainer"));
        assertEquals("", me.getTrainerPhone());
        // A second trainer can be added after removal, and Call then dials the new one.
        String other = AppHost.newPhone();
        AppHost.server().addUser(other, "pass123", "Coach Wang");
        AppHost.type(my, R.id.edt_my_trainer, other);
        assertEquals("Trainer added", clickForToast(my, R.id.btn_add_trainer));
        assertEquals(other, dialed(my));
    }

    /** Presses Call and gives the number the dialer opens with. */
    private static String dialed(Activity my) {
        // Expects the click to start a dial intent; the scheme-specific part of its data URI is
        // the number.
        AppHost.click(my, R.id.btn_call);
        Intent dial = shadowOf(my).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        return dial.getData().getSchemeSpecificPart();
    }

    @Test
    public void clubIsFoundJoinedAndLeft() throws Exception {
        Activity acc = account();
        AppHost.click(acc, R.id.btn_yoga_shop);
        Activity search = AppHost.next();
        AppHost.click(search, R.id.btn_search);
        AppHost.type(search, R.id.edt_search_filter, "nowhere");
        // A filter matching nothing ends with a toast instead of a list.
        assertEquals("No club found", clickForToast(search, R.id.btn_search));
        AppHost.type(search, R.id.edt_search_filter, "lotus");
        AppHost.click(search, R.id.btn_search);
        ListView lst = search.findViewById(R.id.lst_club_info);
        // Two clubs match lotus; the second row, taken straight from the adapter, is joined
        // through its own add button.
        AppHost.waitFor(() -> lst.getCount() == 2);
        View row = lst.getAdapter().getView(1, null, lst);
        ShadowToast.reset();
        row.findViewById(R.id.btn_add).performClick();
        AppHost.waitFor(() -> "You joined the club".equals(ShadowToast.getTextOfLatestToast()));
        // Joining closes the search screen.
        assertTrue(search.isFinishing());
        acc = account();
        assertEquals("Lotus Yoga Old Town", text(acc, R.id.txt_yoga_shop));
        // Once a club is joined, clicking its row asks to leave; confirming clears the shown name
        // and the server drops the club field.
        AppHost.click(acc, R.id.btn_yoga_shop);
        ShadowToast.reset();
        ok();
        AppHost.waitFor(() -> "You left the club".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", text(acc, R.id.txt_yoga_shop));
        assertFalse(serverAccount(mPhone, "pass123").has("club"));
    }
}

/*
 * Covers the settings paths to VIP, sharing and the photo viewer for a user logged in freshly in
 * setUp. Outcomes are read from alert dialogs and toasts, whose Robolectric shadows are reset
 * before each action, and from the server through a second login. Where the app waits on the
 * server, helpers poll with AppHost.waitFor. The VIP screen's captcha is read from its private
 * field after its picture loads, and payment results are handed back to the payment screen by the
 * test.
 */
package com.cynefen.myptyoga.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.cynefen.myptyoga.AppHost;
import com.cynefen.myptyoga.R;
import com.cynefen.myptyoga.ui.common.ImgBrowseActivity;
import com.cynefen.myptyoga.ui.setting.PayVipActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

/** Becoming VIP, sharing, and the photo viewer. */
@RunWith(RobolectricTestRunner.class)
public class VipShareViewerTest {
    private String mPhone;
    private Activity mHome;

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        // Clears dialogs left from earlier tests, so message starts at null.
        ShadowAlertDialog.reset();
        mPhone = AppHost.newPhone();
        mHome = AppHost.login(mPhone, "pass123");
    }

    /**
     * Opens the settings screen from the home menu.
     */
    private Activity settings() throws Exception {
        shadowOf(mHome).clickMenuItem(R.id.menu_setting);
        return AppHost.next();
    }

    /** The message of the last dialog shown (not a wait dialog), or null. */
    private static String message() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog extends AlertDialog, so wait dialogs are skipped and count as no message.
        return d == null || d instanceof ProgressDialog ? null : shadowOf(d).getMessage().toString();
    }

    private static String dialogAfter(Activity a, int id) throws Exception {
        // Reset, so the wait ends only on a dialog raised by this click.
        ShadowAlertDialog.reset();
        AppHost.click(a, id);
        AppHost.waitFor(() -> message() != null);
        return message();
    }

    /**
     * No wait here: used only for checks whose toast appears during the click itself.
     */
    private static String toastAfter(Activity a, int id) {
        ShadowToast.reset();
        AppHost.click(a, id);
        return ShadowToast.getTextOfLatestToast();
    }

    /** The captcha as the user reads it off the picture, once the picture has arrived from the server. */
    private static String captcha(Activity pay, Object oldPicture) throws Exception {
        ImageView img = pay.findViewById(R.id.img_verify);
        // The first call passes null; after a refresh, passing the old bitmap makes it wait until
        // a different one appears.
        AppHost.waitFor(() -> img.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) img.getDrawable()).getBitmap() != oldPicture);
        // Reads the expected captcha text from the activity's private field mRandomVerify.
        Field f = PayVipActivity.class.getDeclaredField("mRandomVerify");
        f.setAccessible(true);
        return (String) f.get(pay);
    }

    @Test
    public void payingThroughThePaymentScreenIsNotPaid() throws Exception {
        Activity set = settings();
        assertTrue(AppHost.screen(set).contains("[Become a VIP]"));
        AppHost.click(set, R.id.btn_vip);
        Activity pay = AppHost.next();
        // The price appears once it has been loaded from the server.
        AppHost.waitFor(() -> AppHost.screen(pay).contains("[VIP price: ¥18.00 (CNY)]"));
        for (int button : new int[] {R.id.btn_pay_alipay, R.id.btn_pay_micromsg}) {
            AppHost.click(pay, button);
            Intent charge = null;
            // Polls for up to 15 seconds, idling the main looper every 20 ms, until the VIP screen
            // starts the payment activity with a charge intent.
            for (long end = System.currentTimeMillis() + 15000; charge == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
                shadowOf(Looper.getMainLooper()).idle();
                charge = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            // The regex keeps only the channel pair from the charge JSON, which must match the
            // button pressed.
            assertEquals(button == R.id.btn_pay_alipay ? "\"channel\":\"alipay\"" : "\"channel\":\"wx\"",
                    charge.getStringExtra("com.pingplusplus.android.PaymentActivity.CHARGE").replaceAll(".*(\"channel\":\"\\w+\").*", "$1"));
            // The payment activity finishes at once; its result code and intent are fed back to
            // the VIP screen, which then reports failure and enables the button again.
            Activity ping = AppHost.start(charge);
            assertTrue(ping.isFinishing());
            shadowOf(pay).receiveResult(charge, shadowOf(ping).getResultCode(), shadowOf(ping).getResultIntent());
            assertEquals("Payment failed", message());
            assertTrue(pay.findViewById(button).isEnabled());
        }
        // After both attempts the server still has isVip 0.
        assertEquals(0, AppHost.call(null, "login", "mobile", mPhone, "pass", "pass123").getJSONObject("result").getInt("isVip"));
    }

    @Test
    public void vipCodeIsCheckedThenAnsweredByTheServer() throws Exception {
        AppHost.click(settings(), R.id.btn_vip);
        Activity pay = AppHost.next();
        String captcha = captcha(pay, null);
        // Local checks run before any request: a missing VIP code, a missing captcha, then a wrong
        // captcha, each a toast with no dialog.
        assertEquals("Please enter the VIP code", toastAfter(pay, R.id.pay_by_code));
        AppHost.type(pay, R.id.edt_vip_code, "GIFT-2024");
        assertEquals("Please enter the verification code", toastAfter(pay, R.id.pay_by_code));
        // Picks a captcha sure to be wrong: abce if the real one is abcd, otherwise abcd.
        AppHost.type(pay, R.id.edt_verify_code, captcha.equals("abcd") ? "abce" : "abcd");
        assertEquals("Please enter the verification code", toastAfter(pay, R.id.pay_by_code));
        assertNull(message());
        // a code the server doesn't know (the captcha may be typed in capitals)
        AppHost.type(pay, R.id.edt_verify_code, captcha.toUpperCase());
        assertEquals("Payment failed\nunpaid: invalid VIP code (402)", dialogAfter(pay, R.id.pay_by_code));
        // Keeps the current bitmap so captcha can wait for the refreshed picture.
        Object old = ((BitmapDrawable) ((ImageView) pay.findViewById(R.id.img_verify)).getDrawable()).getBitmap();
        AppHost.click(pay, R.id.btn_verify_refresh);
        AppHost.type(pay, R.id.edt_verify_code, captcha(pay, old));
        // Only from here on does the server accept the code.
        AppHost.server().addVipCode("GIFT-2024");
        assertEquals("You are now a VIP", dialogAfter(pay, R.id.pay_by_code));
        AppHost.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(pay.isFinishing());
        Activity set = settings();
        assertTrue(AppHost.screen(set).contains("[You are a VIP]"));
        // Once the user is VIP, the button opens nothing.
        AppHost.click(set, R.id.btn_vip);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void shareFromSettingsSendsNothingThroughTheStandIns() throws Exception {
        Activity set = settings();
        AppHost.click(set, R.id.btn_share);
        Activity share = AppHost.next();
        // The first share button shows no toast while the second reports failure, and the screen
        // stays open.
        assertNull(toastAfter(share, R.id.btn_share_weixin));
        assertEquals("Sharing failed", toastAfter(share, R.id.btn_share_weibo));
        assertFalse(share.isFinishing());
    }

    @Test
    public void photoViewerShowsThePicturesFromTheGivenOne() throws Exception {
        String base = "http://api.fitclub.example:82/media/";
        // Opens the viewer on the second of two pictures.
        ImgBrowseActivity.launchActivity(mHome, new ArrayList<>(Arrays.asList(base + "plank_1.png", base + "plank_2.png")), 1);
        Activity view = AppHost.next();
        ViewPager pager = view.findViewById(R.id.pager_img);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        // Both pages exist as pager children, so each one waits for its bitmap and a hidden
        // progress bar.
        assertEquals(2, pager.getChildCount());
        for (int i = 0; i < 2; i++) {
            View page = pager.getChildAt(i);
            ImageView img = page.findViewById(R.id.img_source);
            AppHost.waitFor(() -> img.getDrawable() instanceof BitmapDrawable && page.findViewById(R.id.progress_img).getVisibility() == View.GONE);
        }
        // no list: the viewer closes
        ImgBrowseActivity.launchActivity(mHome, null, 0);
        assertTrue(AppHost.next().isFinishing());
    }
}

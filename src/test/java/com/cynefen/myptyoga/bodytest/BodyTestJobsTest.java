/*
 * Runs the body test as a user and as a trainer through the real screens against the AppHost
 * backend: stepping through pages, resuming or discarding unfinished progress, submitting and
 * scoring, posting comments, making automatic plans, sharing, and finding a result again in
 * history. The tests locate checkpoint rows on the pager's current page by their label and click
 * the boxes in them, then check results both on screen, flattened by text into bracketed strings,
 * and directly on the backend through call. Screens, toasts and dialogs that depend on backend
 * replies are awaited with AppHost.waitFor before they are read or pressed.
 */
package com.cynefen.myptyoga.bodytest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cynefen.myptyoga.AppHost;
import com.cynefen.myptyoga.R;
import com.cynefen.myptyoga.buss.BodyTestBuss;
import com.cynefen.myptyoga.manager.AccountInfoMng;
import com.cynefen.myptyoga.manager.BodyTestMng;
import com.cynefen.myptyoga.ui.bodytest.BodyTestActivity;
import com.cynefen.myptyoga.ui.bodytest.BodyTestFinalScoreActivity;
import com.cynefen.myptyoga.ui.common.ShareSNSActivity;
import com.cynefen.myptyoga.ui.history.HistoryBodyTestItemActivity;
import com.cynefen.myptyoga.ui.history.HistorySearchActivity;
import com.cynefen.myptyoga.ui.main.MemberMainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/**
 * The body test as a user runs it against the replacement backend (seed: "Shoulder mobility" two-sided,
 * then "Hip mobility" and "Core stability" one-sided; each with actions 1, 2, an extra one and a comment page).
 */
@RunWith(RobolectricTestRunner.class)
public class BodyTestJobsTest {
    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        AppHost.server();
    }

    @Test
    public void userCardStartsTheTestStepsThroughPagesAndResumesOrStartsOver() throws Exception {
        Activity home = AppHost.login(AppHost.newPhone(), "pw1234");
        AppHost.click(home, R.id.btn_test);
        BodyTestActivity t = AppHost.waitNext(BodyTestActivity.class);
        String p = text(page(t));
        // The first page shows the first of three categories and its first action.
        assertTrue(p, p.contains("Shoulder mobility") && p.contains("Category: 1/3") && p.contains("Reach behind the back"));
        assertEquals("Next", AppHost.text(t, R.id.btn_next));
        // Both sides of the first checkpoint and only the left side of the second are ticked, so
        // only the left side has every checkpoint of action 1.
        tick(t, "Hands within a fist apart", R.id.chk_left, R.id.chk_right);
        tick(t, "No arching of the back", R.id.chk_left);
        next(t);
        // action 2: the left side already scored 3 on action 1 and is shown as done
        assertTrue(text(page(t)).contains("Wall slide"));
        assertEquals(View.VISIBLE, row(t, "Pain").findViewById(R.id.txt_left_done).getVisibility());
        assertEquals(View.GONE, row(t, "Pain").findViewById(R.id.txt_right_done).getVisibility());
        // Going back must restore the ticks made on the earlier page.
        AppHost.click(t, R.id.btn_previous);
        assertTrue(row(t, "No arching of the back").findViewById(R.id.chk_left).isSelected());
        tick(t, "No arching of the back", R.id.chk_right);
        next(t); // all of action 1 hit on both sides: action 2 is skipped
        assertTrue(text(page(t)).contains("Shoulder clearing test"));
        // The extra action is one-sided, so its rows hide the left/right layout and use the single
        // box.
        assertEquals(View.GONE, row(t, "Pain").findViewById(R.id.layout_left_right).getVisibility());
        next(t);
        p = text(page(t));
        // Both sides hit every checkpoint of action 1, giving a raw 3 per side and a final score
        // of 3.
        assertTrue(p, p.contains("Raw score: Left/3, Right/3") && p.contains("Final score: 3"));
        // On a category's comment page the button moves to the next category instead of the next
        // page caption.
        assertEquals("Next action", AppHost.text(t, R.id.btn_next));
        ((TextView) page(t).findViewById(R.id.edt_comment)).setText("tight left shoulder");
        next(t);
        assertTrue(text(page(t)).contains("Deep squat"));
        t.onBackPressed(); // leave: the progress is kept

        AppHost.click(home, R.id.btn_test);
        // With progress kept, the test button asks first instead of opening the test.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("An unfinished body test was found. Continue it or start over?", shadowOf(d).getMessage());
        // Continuing reopens at the page that was left, and the earlier comment is still there one
        // page back.
        AppHost.press(d, DialogInterface.BUTTON_POSITIVE);
        t = AppHost.next();
        assertTrue(text(page(t)).contains("Deep squat"));
        AppHost.click(t, R.id.btn_previous);
        assertEquals("tight left shoulder", ((TextView) page(t).findViewById(R.id.edt_comment)).getText().toString());
        t.onBackPressed();

        AppHost.click(home, R.id.btn_test);
        // Starting over opens the first page with no boxes ticked.
        AppHost.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        t = AppHost.waitNext(BodyTestActivity.class);
        assertTrue(text(page(t)).contains("Reach behind the back"));
        assertFalse(row(t, "Hands within a fist apart").findViewById(R.id.chk_left).isSelected());
    }

    @Test
    public void submitShowsTheScorePostsCommentsMakesAutoPlansAndShares() throws Exception {
        Activity home = AppHost.login(AppHost.newPhone(), "pw1234");
        // The account id is needed to query the backend for plans and test records of this user.
        String uid = AccountInfoMng.getInstance().getCurrAccountInfo().getID();
        AppHost.click(home, R.id.btn_test);
        BodyTestActivity t = AppHost.waitNext(BodyTestActivity.class);
        tick(t, "Hands within a fist apart", R.id.chk_left, R.id.chk_right);
        tick(t, "No arching of the back", R.id.chk_left);
        next(t);
        tick(t, "Hands within a fist apart", R.id.chk_right);
        // The shoulder summary below shows 2/3, the lower side score here.
        tick(t, "No arching of the back", R.id.chk_right); // left 3, right 2
        next(t);
        next(t);
        next(t);
        next(t); // hip: action 1 missed, action 2 all hit: 2
        tick(t, "Heels stay down", R.id.chk_single);
        tick(t, "Back stays long", R.id.chk_single);
        tick(t, "Knees track the toes", R.id.chk_single); // core: nothing hit: 1
        BodyTestFinalScoreActivity f = submit(t);
        String s = AppHost.screen(f);
        assertTrue(s, s.contains("Final score: 5")
                && s.contains("Total 5 of 9. Needs work: Shoulder mobility (2/3), Hip mobility (2/3), Core stability (1/3)."));

        AppHost.type(f, R.id.edt_my_feel, "felt stiff");
        AppHost.type(f, R.id.edt_trainer_comment, "work on hips");
        AppHost.click(f, R.id.btn_done);
        AlertDialog d = dialog("Your automatic training plans are made from this body test result.");
        // For a user the plan dialog's positive button is Share.
        assertEquals("Share", d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        JSONArray plans = call("getPlanList", "uid", uid).getJSONArray("result");
        // Done created four plans on the backend, the first flagged as automatic.
        assertEquals(4, plans.length());
        assertTrue(plans.getJSONObject(0).getBoolean("isAuto"));
        BodyTestBuss.BodyTestResult r = f.getIntent().getParcelableExtra("intent_key_result");
        // The stored record carries both typed comments, so Done posted them before the dialog
        // appeared.
        JSONObject rec = call("getTestDetail", "uid", uid, "id", r.id).getJSONObject("result");
        assertEquals("felt stiff", rec.getString("commentSelf"));
        assertEquals("work on hips", rec.getString("commentTrainer"));
        AppHost.press(d, DialogInterface.BUTTON_POSITIVE);
        assertShares(f, BodyTestMng.getInstance().getBodyTestShareURL());

        // a second test's Share posts its comments first and shares that result's own link
        AppHost.click(home, R.id.btn_test);
        // The second test is submitted without ticking any box.
        f = submit(AppHost.waitNext(BodyTestActivity.class));
        BodyTestBuss.BodyTestResult r2 = f.getIntent().getParcelableExtra("intent_key_result");
        AppHost.click(f, R.id.btn_share);
        // Share shows the plan dialog first; declining it leads to the share prompt.
        AppHost.press(dialog("Your automatic training plans are made from this body test result."),
                DialogInterface.BUTTON_NEGATIVE);
        AppHost.press(dialog("Share your body test result?"), DialogInterface.BUTTON_POSITIVE);
        // This share carries the second result's own link, built from its id.
        assertShares(f, "http://api.fitclub.example:82/share/test/" + r2.id);

        // auto plans exist now: the user is asked to replace them
        f = again(home, uid, r);
        AppHost.click(f, R.id.btn_done);
        d = dialog("Your automatic training plans are made from this body test result.");
        assertEquals("Make new plans", d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Choosing Make new plans replaces the plans, then the dialog returns with Share.
        AppHost.press(d, DialogInterface.BUTTON_POSITIVE);
        d = dialog("Your automatic training plans are made from this body test result.");
        assertEquals("Share", d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        JSONArray now = call("getPlanList", "uid", uid).getJSONArray("result");
        assertEquals(4, now.length());
        // The count stays 4 but the first plan id differs, so the old plans were replaced rather
        // than added to.
        assertFalse(now.getJSONObject(0).getString("id").equals(plans.getJSONObject(0).getString("id")));
        AppHost.press(d, DialogInterface.BUTTON_NEGATIVE);
        // Declining Share closes the score screen.
        assertTrue(f.isFinishing());
    }

    @Test
    public void trainerTestsAMemberFromTheMembersPage() throws Exception {
        String trainer = AppHost.newPhone(), member = AppHost.newPhone();
        Activity home = AppHost.login(trainer, "pw1234");
        // addUser returns the member's backend id, used to read the member's plans and kept
        // progress.
        String mid = AppHost.server().addUser(member, "pw5678", "Mia");
        String ticket = AppHost.call(null, "login", "mobile", member, "pass", "pw5678", "imei", "x").getJSONObject("result").getString("ticket");
        // Logging in as the member and adding the trainer links the two, so the member appears in
        // the trainer's list.
        AppHost.call(ticket, "addTrainer", "mobileTrainer", trainer);
        AppHost.click(home, R.id.btn_refresh);
        ListView l = (ListView) home.findViewById(R.id.lst_member);
        AppHost.waitFor(() -> l.getCount() == 1);
        // performItemClick needs a row view; one is built from the adapter for position 0.
        l.performItemClick(l.getAdapter().getView(0, null, l), 0, 0);
        MemberMainActivity m = AppHost.next();
        assertTrue(AppHost.screen(m).contains("Mia"));
        AppHost.click(m, R.id.btn_test);
        BodyTestActivity t = AppHost.waitNext(BodyTestActivity.class);
        // a failed post keeps the progress; the trainer can post again
        AppHost.call(ticket, "delTrainer");
        toEnd(t);
        AppHost.waitFor(() -> "post resutl fail".equals(ShadowToast.getTextOfLatestToast()));
        // After the failed post the progress is still stored under the member's id.
        assertTrue(BodyTestMng.getInstance().hasTempResult(mid));
        AppHost.call(ticket, "addTrainer", "mobileTrainer", trainer);
        BodyTestFinalScoreActivity f = submit(t);
        // Once the post succeeds the kept progress is removed.
        assertFalse(BodyTestMng.getInstance().hasTempResult(mid));
        assertTrue(AppHost.screen(f).contains("Final score: 3"));
        AppHost.type(f, R.id.edt_trainer_comment, "good start");
        AppHost.click(f, R.id.btn_done);
        AlertDialog d = dialog("Your automatic training plans are made from this body test result.");
        // For a trainer the positive button is OK, not Share.
        assertEquals("OK", d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(4, call("getPlanList", "uid", mid).getJSONArray("result").length());
        AppHost.press(d, DialogInterface.BUTTON_POSITIVE);
        assertTrue(f.isFinishing());
        // Pressing OK closes the score screen and starts no share screen.
        assertNull(shadowOf(f).getNextStartedActivity());

        // auto plans exist: keeping them closes the member's screen without a share prompt
        f = again(m, mid, f.getIntent().<BodyTestBuss.BodyTestResult>getParcelableExtra("intent_key_result"));
        AppHost.click(f, R.id.btn_done);
        d = dialog("Your automatic training plans are made from this body test result.");
        AppHost.press(d, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(f.isFinishing());
        // The latest dialog is still the plan dialog, so keeping the plans showed no share prompt.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == d);
    }

    @Test
    public void historyFindsTheTestByDateAndShowsItsMarksAndComments() throws Exception {
        Activity home = AppHost.login(AppHost.newPhone(), "pw1234");
        AppHost.click(home, R.id.btn_test);
        BodyTestActivity t = AppHost.waitNext(BodyTestActivity.class);
        tick(t, "Hands within a fist apart", R.id.chk_left);
        next(t);
        next(t);
        tick(t, "Pain", R.id.chk_single); // the extra action hurts: shoulder 0
        next(t);
        next(t);
        tick(t, "Pain", R.id.chk_single); // hip action 1 hurts: 0
        BodyTestFinalScoreActivity f = submit(t);
        AppHost.type(f, R.id.edt_my_feel, "sore");
        AppHost.click(f, R.id.btn_done);
        AppHost.press(dialog("Your automatic training plans are made from this body test result."), DialogInterface.BUTTON_NEGATIVE);

        AppHost.click(home, R.id.btn_history);
        Activity h = AppHost.next();
        AppHost.click(h, R.id.btn_body_test_history);
        HistorySearchActivity s = AppHost.next();
        ListView l = (ListView) s.findViewById(R.id.lst_result);
        // The list first holds the one test just made.
        AppHost.waitFor(() -> l.getCount() == 1);
        // a range that ends yesterday finds nothing
        Calendar y = Calendar.getInstance();
        // The end date is set to yesterday so today's test falls outside the range.
        y.add(Calendar.DAY_OF_MONTH, -1);
        AppHost.click(s, R.id.txt_time_end);
        DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dp.updateDate(y.get(Calendar.YEAR), y.get(Calendar.MONTH), y.get(Calendar.DAY_OF_MONTH));
        AppHost.press(dp, DialogInterface.BUTTON_POSITIVE);
        AppHost.click(s, R.id.btn_search);
        AppHost.waitFor(() -> "No body test found".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, l.getCount());
        AppHost.click(s, R.id.txt_time_end);
        AppHost.press((DatePickerDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE); // today
        AppHost.click(s, R.id.btn_search);
        AppHost.waitFor(() -> l.getCount() == 1);
        View row = l.getAdapter().getView(0, null, l);
        // Shoulder scored 0 from the painful extra action; the total is 1.
        assertEquals("Score: 1", ((TextView) row.findViewById(R.id.txt_score)).getText().toString());
        l.performItemClick(row, 0, 0);
        // The item click opens the detail screen only after a backend reply, so the test waits for
        // the start request.
        AppHost.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        HistoryBodyTestItemActivity r = AppHost.next();
        String txt = AppHost.screen(r);
        assertTrue(txt, txt.contains("[Shoulder mobility] [Raw score: Left/0, Right/0] [Final score: 0] [Reach behind the back]"
                + " [Hands within a fist apart] [No arching of the back] [Pain] [Wall slide]"));
        assertTrue(txt, txt.contains("[Total score: 1]") && txt.contains("[sore]"));
        ViewGroup c = (ViewGroup) r.findViewById(R.id.layout_container);
        // Children 2 and 5 of the container are taken as the shoulder and hip sections.
        ViewGroup shoulder = (ViewGroup) c.getChildAt(2), hip = (ViewGroup) c.getChildAt(5);
        // Visibility of each check icon is compared with the boxes ticked above: shown for a
        // ticked box, hidden or gone otherwise, per the expected values.
        assertEquals(View.VISIBLE, mark(shoulder, R.id.layout_action_detail_1, 0, R.id.img_left_check));
        assertEquals(View.INVISIBLE, mark(shoulder, R.id.layout_action_detail_1, 0, R.id.img_right_check));
        assertEquals(View.VISIBLE, mark(shoulder, R.id.layout_action_detail_ex, 0, R.id.img_single_check));
        assertEquals(View.GONE, mark(hip, R.id.layout_action_detail_1, 0, R.id.img_single_check));
        assertEquals(View.VISIBLE, mark(hip, R.id.layout_action_detail_1, 3, R.id.img_single_check));
        assertEquals(View.GONE, mark(hip, R.id.layout_action_detail_ex, 0, R.id.img_single_check));
    }

    // ---- helpers ----

    private static int mark(ViewGroup action, int detail, int row, int img) {
        // Finds the action's detail block, takes its row-th child and returns the visibility of
        // the given check icon in it.
        return ((ViewGroup) action.findViewById(detail)).getChildAt(row).findViewById(img).getVisibility();
    }

    private static View page(BodyTestActivity t) {
        ViewPager p = (ViewPager) t.findViewById(R.id.pager);
        // Asks the adapter for the item at the current position to reach the shown fragment, and
        // returns its root view.
        return ((Fragment) p.getAdapter().instantiateItem(p, p.getCurrentItem())).getView();
    }

    /** The checkpoint (or pain) row with this label on the current page. */
    private static View row(BodyTestActivity t, String label) {
        ViewGroup rows = (ViewGroup) page(t).findViewById(R.id.layout_check_point);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View r = rows.getChildAt(i);
            // A row has either a two-sided name or a single name, so the concatenation equals the
            // label for both kinds when the other text is empty.
            if (label.equals(((TextView) r.findViewById(R.id.txt_name)).getText().toString()
                    + ((TextView) r.findViewById(R.id.txt_single_name)).getText())) {
                return r;
            }
        }
        // The error message includes the page text so a missing label can be traced.
        throw new AssertionError("no row " + label + " on " + text(page(t)));
    }

    private static void tick(BodyTestActivity t, String label, int... boxes) {
        for (int b : boxes) {
            row(t, label).findViewById(b).performClick();
        }
    }

    private static void next(BodyTestActivity t) {
        AppHost.click(t, R.id.btn_next);
    }

    /** Next up to the last page, then Finish. */
    private static void toEnd(BodyTestActivity t) {
        // The Next button reads Finish on the last page; the loop stops there and the final click
        // finishes the test.
        while (!"Finish".equals(AppHost.text(t, R.id.btn_next))) {
            next(t);
        }
        next(t);
    }

    /** Finishes the test: the results are posted and the score screen opens. */
    private static BodyTestFinalScoreActivity submit(BodyTestActivity t) throws Exception {
        toEnd(t);
        // The test screen closes once the results are posted, and the next started activity is the
        // score screen.
        AppHost.waitFor(t::isFinishing);
        return AppHost.next();
    }

    /** The score screen once more for the same result, through its own launchActivity. */
    private static BodyTestFinalScoreActivity again(Activity from, String uid, BodyTestBuss.BodyTestResult r)
            throws Exception {
        BodyTestFinalScoreActivity.launchActivity(from, uid, r);
        return AppHost.next();
    }

    private static void assertShares(Activity f, String url) {
        // Consumes the next started activity, which must be the share screen carrying the link as
        // an extra.
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ShareSNSActivity.class.getName(), i.getComponent().getClassName());
        assertTrue(url, url.startsWith("http://api.fitclub.example:82/share/test/"));
        assertEquals(url, i.getStringExtra("intent_key_new_plan_detail"));
        // Starting the share screen also closes the score screen.
        assertTrue(f.isFinishing());
    }

    /** Waits for the dialog with this message. */
    private static AlertDialog dialog(String msg) throws Exception {
        AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && msg.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The texts shown in a view, as AppHost.screen gives them for a screen. */
    private static String text(View v) {
        StringBuilder sb = new StringBuilder();
        // Empty text views are skipped so blank fields add nothing.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append("[").append(((TextView) v).getText()).append("] ");
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            // Only visible children are walked, so hidden rows and sides drop out of the text.
            if (((ViewGroup) v).getChildAt(i).getVisibility() == View.VISIBLE) {
                sb.append(text(((ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    /** A call on the backend as the logged-in account. */
    private static JSONObject call(String op, String... form) throws Exception {
        // Uses the ticket of the account currently logged in, so the call acts as that user.
        return AppHost.call(AccountInfoMng.getInstance().getCurrAccountInfo().getServerTicket(), op, form);
    }
}

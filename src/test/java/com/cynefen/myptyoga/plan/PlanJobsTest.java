/*
 * Drives the training-plan screens end to end against the host's backend: the plan list, the
 * new-plan form, running a plan with its teaching, video and extra-action screens, the finish
 * screen with photos, automatic plans from a body test, and history search. Setup resets the host,
 * starts its server and logs in a new account, keeping the home screen and user id that every test
 * starts from. Some steps call the plan and body-test business classes or the training manager
 * directly to create, delete or complete plans on the server, so the screens must then handle data
 * they did not make. The private helpers find rows by visible text, tap views and dialog buttons,
 * advance the main looper, and hand a finished screen's result back to its caller.
 */
package com.cynefen.myptyoga.plan;

import static com.cynefen.myptyoga.AppHost.click;
import static com.cynefen.myptyoga.AppHost.next;
import static com.cynefen.myptyoga.AppHost.screen;
import static com.cynefen.myptyoga.AppHost.type;
import static com.cynefen.myptyoga.AppHost.waitFor;
import static com.cynefen.myptyoga.AppHost.waitNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.VideoView;

import com.cynefen.myptyoga.AppHost;
import com.cynefen.myptyoga.R;
import com.cynefen.myptyoga.buss.BodyTestBuss;
import com.cynefen.myptyoga.buss.PlanBuss;
import com.cynefen.myptyoga.manager.AccountInfoMng;
import com.cynefen.myptyoga.manager.TrainingMng;
import com.cynefen.myptyoga.model.Action;
import com.cynefen.myptyoga.model.TrainPlan;
import com.cynefen.myptyoga.ui.bodytest.BodyTestFinalScoreActivity;
import com.cynefen.myptyoga.ui.common.ShareSNSActivity;
import com.cynefen.myptyoga.ui.plan.ActionTeachActivity;
import com.cynefen.myptyoga.ui.plan.ExePlanActivity;
import com.cynefen.myptyoga.ui.plan.NewPlanActivity;
import com.cynefen.myptyoga.ui.plan.PlanFinishActivity;
import com.cynefen.myptyoga.ui.video.VideoActivity;
import com.cynefen.myptyoga.utils.FileUtil;
import com.cynefen.myptyoga.utils.TimeUtil;
import com.cynefen.myptyoga.utils.Utils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

/**
 * Training plans as a user runs them against the replacement backend: plan list, new plan, running
 * a plan (teaching, video, extra actions, finish with photos), auto plans and history.
 */
@RunWith(RobolectricTestRunner.class)
public class PlanJobsTest {
    /**
     * The screen the login leaves open. Tests go back to it for the plan list, history and video.
     */
    private Activity home;
    /**
     * The logged-in account's id, passed to the business calls that act for this user.
     */
    private String uid;

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        AppHost.server();
        home = AppHost.login(AppHost.newPhone(), "pass123");
        uid = AccountInfoMng.getInstance().getCurrAccountInfo().getID();
    }

    @Test
    public void planListNewPlanRefreshAndDelete() throws Exception {
        Activity list = openPlans();
        // A fresh account starts with no plans.
        assertEquals(0, ((AdapterView<?>) list.findViewById(R.id.lst_plan)).getCount());

        click(list, R.id.btn_new_plan);
        Activity np = waitNext(NewPlanActivity.class);
        // nothing chosen: its own check keeps the screen open
        click(np, R.id.btn_save);
        assertEquals(np.getString(R.string.new_plan_msg_no_action), ShadowToast.getTextOfLatestToast());
        assertFalse(np.isFinishing());
        // choose category "Hips", one action with one more set, a remark
        click(np, R.id.btn_cate);
        // Item 1 of the category dialog is the Hips category, as the screen text checked next
        // confirms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        assertTrue(screen(np).contains("[Hips]"));
        // The first tap selects the Low lunge row's action. The second adds one set to it.
        tap(row(np, "Low lunge", R.id.btn_select_item));
        tap(row(np, "Low lunge", R.id.btn_add_group));
        type(np, R.id.edt_remark, "after work");
        click(np, R.id.btn_save);
        waitFor(np::isFinishing);

        // back on the list, which rereads the plans the new-plan call returned
        new Instrumentation().callActivityOnResume(list);
        String s = seen(list);
        assertTrue(s, s.contains("[Personal plan]") && s.contains("Hips"));
        // The only cached plan is the one just saved. Its server detail holds action a202, three
        // sets and the remark.
        String plan = TrainingMng.getInstance().getTrainPlan().get(0).getID();
        String detail = PlanBuss.getPlanDetail(plan);
        assertTrue(detail, detail.contains("\"id\":\"a202\"") && detail.contains("\"nGroups\":3") && detail.contains("after work"));

        // refresh reads the list from the server again
        TrainingMng.getInstance().clearAllCache();
        shadowOf(list).clickMenuItem(R.id.menu_refresh);
        waitDone();
        assertEquals(1, ((AdapterView<?>) list.findViewById(R.id.lst_plan)).getCount());

        // delete asks first, then removes it on the server
        tap(row(list, "Personal plan", R.id.btn_delete));
        // Confirms the delete question.
        clickDlg(DialogInterface.BUTTON_POSITIVE);
        waitDone();
        assertEquals(0, ((AdapterView<?>) list.findViewById(R.id.lst_plan)).getCount());
        // Reloading the list from the server leaves the cache empty, so the delete reached the
        // server.
        assertTrue(PlanBuss.getPlanList(uid));
        assertTrue(TrainingMng.getInstance().getTrainPlan().isEmpty());
    }

    @Test
    public void runPlanWithTeachVideoExtraActionsAndFinish() throws Exception {
        // a plan of Cat-cow with 3 sets (the catalogue says 2)
        assertTrue(PlanBuss.newPlan(uid, "{\"gid\":\"g1\",\"todoDate\":" + System.currentTimeMillis() / 1000
                + ",\"remark\":\"slow\",\"items\":[{\"id\":\"g1a\",\"actions\":[{\"id_action\":\"a101\",\"nGroups\":3,\"nTimes\":10}]}]}"));
        Activity list = openPlans();
        tap(row(list, "Personal plan", R.id.btn_exe_plan));
        ExePlanActivity exe = waitNext(ExePlanActivity.class);
        // The row shows the plan's 3 sets and 10 reps, not the catalogue's count.
        assertTrue(screen(exe), screen(exe).contains("[Cat-cow] [3sets/10reps/120\"]"));

        // the teaching screen: images, the video, and Done marks the action done
        tap(row(exe, "Cat-cow", R.id.btn_example));
        Activity teach = next();
        // The teaching screen's pager holds two images for this action.
        assertEquals(2, ((ViewPager) teach.findViewById(R.id.pager_img)).getAdapter().getCount());
        click(teach, R.id.btn_video_show);
        VideoActivity video = next();
        // the port stays as it is
        assertEquals("http://api.fitclub.example:82/media/cat_cow.mp4", video.getIntent().getStringExtra("intent_key_url"));
        VideoView vv = (VideoView) video.findViewById(R.id.video_view);
        // The video view only gets a path once the file is in place. The file is read as
        // ISO-8859-1 so each byte maps to one character, and the check looks for the ftypisom
        // marker and the name the backend's reply ends with.
        waitFor(() -> shadowOf(vv).getVideoPath() != null);
        String cached = new String(Files.readAllBytes(new File(shadowOf(vv).getVideoPath()).toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(cached, cached.contains("ftypisom") && cached.endsWith("cat_cow.mp4"));
        click(teach, R.id.btn_done);
        // The teaching screen's Done result, handed back to the run screen, relabels the Cat-cow
        // row.
        returnTo(exe, teach);
        assertEquals("Done", ((TextView) row(exe, "Cat-cow", R.id.btn_done)).getText().toString());
        // a secure video URL with a space and a query: only the space is encoded (cached, so nothing is fetched)
        String url = "https://cdn.example:8443/v/cat%20cow.mp4?q=hd&t=1";
        // The file is named by the MD5 of the encoded URL, so this one byte sits exactly where the
        // video screen looks.
        Files.write(new File(FileUtil.getPathVideoRoot(), Utils.getMD5OfString(url)).toPath(), new byte[] {1});
        // Started straight from the run screen with request code 9, for an action whose video URL
        // contains a raw space.
        ActionTeachActivity.launchActivityForResult(exe, 9, Action.parseActionFromJSON(new JSONObject(
                "{\"id\":\"v1\",\"name\":\"Flow\",\"video\":\"https://cdn.example:8443/v/cat cow.mp4?q=hd&t=1\"}")));
        Activity teach2 = next();
        click(teach2, R.id.btn_video_show);
        // The URL handed to the video screen has %20 in place of the space, with the port and
        // query unchanged.
        assertEquals(url, next().getIntent().getStringExtra("intent_key_url"));

        // an extra action from the same group, ticked done by hand
        tap(row(exe, "Warm-up", R.id.btn_add));
        Activity add = next();
        tap(row(add, "Pelvic tilt", R.id.btn_select_item));
        click(add, R.id.btn_done);
        returnTo(exe, add);
        // The extra action is ticked done by hand on the run screen.
        tap(row(exe, "Pelvic tilt", R.id.btn_done));

        // finish: comment and a photo (added, deleted, added again through the crop screen)
        click(exe, R.id.btn_comment);
        PlanFinishActivity fin = next();
        // One planned action (Cat-cow) and two done, counting the extra Pelvic tilt.
        assertTrue(screen(fin).contains("[1 actions planned, 2 done.]"));
        type(fin, R.id.edt_my_feel, "felt good");
        ViewGroup grid = (ViewGroup) fin.findViewById(R.id.grid_img_container);
        addPhoto(fin);
        // The grid now holds the photo plus the add tile, which addPhoto finds as the last cell.
        assertEquals(2, ((AdapterView<?>) grid).getCount());
        // Deleting the first cell removes the photo, leaving only the add tile.
        tap(child(grid, 0).findViewById(R.id.btn_delete));
        assertEquals(1, ((AdapterView<?>) grid).getCount());
        addPhoto(fin);
        click(fin, R.id.btn_done);
        waitDone();
        // A successful finish sets RESULT_OK, then a dialog offers to share.
        assertEquals(Activity.RESULT_OK, shadowOf(fin).getResultCode());
        // the share link is offered
        clickDlg(DialogInterface.BUTTON_POSITIVE);
        // Accepting starts the share screen with a plan link containing /share/exec/.
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ShareSNSActivity.class.getName(), share.getComponent().getClassName());
        assertTrue(share.getStringExtra("intent_key_new_plan_detail").contains("/share/exec/"));
        // Once the finish screen's result reaches it, the run screen finishes too.
        returnTo(exe, fin);
        assertTrue(exe.isFinishing());

        // training history: the done actions with the plan's counts, the comments and the photo
        click(home, R.id.btn_history);
        click(next(), R.id.btn_training_history);
        Activity search = next();
        waitDone();
        // The first history entry is the run just finished.
        pick((AdapterView<?>) search.findViewById(R.id.lst_result), 0);
        Activity item = next();
        String s = screen(item);
        // History shows Cat-cow with the plan's counts and the extra Pelvic tilt with 2 sets and
        // 12 reps.
        assertTrue(s, s.contains("[Cat-cow] [3sets/10reps/120\"]") && s.contains("[Pelvic tilt] [2sets/12reps/72\"]"));
        shadowOf(item).clickMenuItem(R.id.menu_result);
        Activity result = next();
        assertTrue(screen(result), screen(result).contains("[1 actions planned, 2 done.]") && screen(result).contains("[felt good]"));
        // The result grid's items are URL strings pointing at the uploaded image path.
        String img = (String) ((AdapterView<?>) result.findViewById(R.id.grid_img_container)).getItemAtPosition(0);
        assertTrue(img, img.startsWith("http://api.fitclub.example:82/img/u/"));
    }

    @Test
    public void finishFailsWhenThePlanIsGoneAndVideoFailsWithoutAFile() throws Exception {
        assertTrue(PlanBuss.newPlan(uid, "{\"gid\":\"g3\",\"todoDate\":" + System.currentTimeMillis() / 1000
                + ",\"items\":[{\"id\":\"g3a\",\"actions\":[{\"id_action\":\"a301\",\"nGroups\":2,\"nTimes\":10}]}]}"));
        Activity list = openPlans();
        tap(row(list, "Personal plan", R.id.btn_exe_plan));
        ExePlanActivity exe = waitNext(ExePlanActivity.class);
        // The plan is deleted on the server while its run screen is still open.
        assertTrue(PlanBuss.deletePlan(TrainingMng.getInstance().getTrainPlan().get(0).getID()));
        click(exe, R.id.btn_comment);
        PlanFinishActivity fin = next();
        click(fin, R.id.btn_done);
        waitDone();
        // The finish is refused with the server's message, and the screen stays open with
        // RESULT_CANCELED.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("no such plan"));
        assertFalse(fin.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(fin).getResultCode());

        File cache = new File(RuntimeEnvironment.getApplication().getCacheDir(), "v_missing");
        // The cache path is a file in the app's cache dir. The server has nothing at this URL.
        VideoActivity.launchActivity(home, "http://api.fitclub.example:82/media/missing.mp4", cache.getPath());
        VideoActivity video = next();
        waitFor(video::isFinishing);
        assertEquals(video.getString(R.string.err_video_play_fail), ShadowToast.getTextOfLatestToast());
        // After the failed download the video screen finishes with an error toast. Neither the
        // cache file nor its .tmp file remains.
        assertFalse(cache.exists() || new File(cache.getPath() + ".tmp").exists());
    }

    @Test
    public void autoPlansFromABodyTestFillTheListAndTheLastEndsTheRound() throws Exception {
        // A body-test result with total 1 for t2 is posted directly, then its score screen is
        // opened for this user.
        BodyTestBuss.BodyTestResult test = BodyTestBuss.postBodyTestResult(uid, "[{\"gid\":\"t2\",\"total\":1}]");
        BodyTestFinalScoreActivity.launchActivity(home, uid, test);
        Activity score = next();
        click(score, R.id.btn_done);
        waitDone();
        // Finishing the score screen offers plans, through the message of the latest alert dialog.
        assertEquals(score.getString(R.string.body_test_dlg_msg_to_plan),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        Activity list = openPlans();
        AdapterView<?> lst = (AdapterView<?>) list.findViewById(R.id.lst_plan);
        assertEquals(4, lst.getCount());
        String s = screen(list);
        // The body test produced four automatic plans with progress 0/4 and no delete buttons.
        assertTrue(s, s.contains("[Automatic plan]") && s.contains("0/4") && !s.contains("[Delete]"));

        // three done elsewhere; the fourth is the last of the round
        ArrayList<TrainPlan> plans = new ArrayList<>(TrainingMng.getInstance().getTrainPlan());
        for (int i = 0; i < 3; i++) {
            // Three plans are completed on the server with empty action lists. A null reply would
            // fail this check.
            assertTrue(PlanBuss.postExecuteResult(uid, "{\"id\":\"" + plans.get(i).getID() + "\",\"actions\":[]}") != null);
        }
        shadowOf(list).clickMenuItem(R.id.menu_refresh);
        waitDone();
        // After refresh the progress reads 3/4.
        assertTrue(screen(list), screen(list).contains("3/4"));
        tap(row(list, "Automatic plan", R.id.btn_exe_plan));
        ExePlanActivity exe = waitNext(ExePlanActivity.class);
        click(exe, R.id.btn_comment);
        PlanFinishActivity fin = next();
        click(fin, R.id.btn_done);
        waitDone();
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        // Finishing the fourth plan shows the round-done message.
        assertEquals(fin.getString(R.string.plan_finish_msg_auto_done), shadowOf(dlg).getMessage().toString());
        new Instrumentation().callActivityOnResume(list);
        // On resume the list empties, so the finished round leaves no automatic plans.
        assertEquals(0, lst.getCount());
    }

    @Test
    public void planHistorySearchesByDateRange() throws Exception {
        long today = System.currentTimeMillis() / 1000;
        assertTrue(PlanBuss.newPlan(uid, "{\"gid\":\"g2\",\"todoDate\":" + today
                + ",\"items\":[{\"id\":\"g2b\",\"actions\":[{\"id_action\":\"a203\",\"nGroups\":2,\"nTimes\":2}]}]}"));
        click(home, R.id.btn_history);
        click(next(), R.id.btn_plan_history);
        Activity search = next();
        waitDone();
        AdapterView<?> lst = (AdapterView<?>) search.findViewById(R.id.lst_result);
        // Before any search the history screen lists the one plan made today.
        assertEquals(1, lst.getCount());
        // a range that ends yesterday finds nothing
        type(search, R.id.txt_time_start, TimeUtil.getDateStr(today - 30 * 86400, true));
        type(search, R.id.txt_time_end, TimeUtil.getDateStr(today - 86400, true));
        click(search, R.id.btn_search);
        waitDone();
        assertEquals(0, lst.getCount());
        // An empty search also shows the no-result toast.
        assertEquals(search.getString(R.string.history_err_msg_no_plan_result), ShadowToast.getTextOfLatestToast());
        // Moving the end to today brings the plan back into range.
        type(search, R.id.txt_time_end, TimeUtil.getDateStr(today, true));
        click(search, R.id.btn_search);
        waitDone();
        pick(lst, 0);
        Activity item = next();
        String s = screen(item);
        assertTrue(s, s.contains("[Hips]") && s.contains("[Pigeon pose] [2sets/2reps/160\"]"));
    }

    // ---- helpers ----

    private Activity openPlans() throws Exception {
        // Opens the plan list from home and waits for its loading dialog to close.
        click(home, R.id.btn_train_plan);
        Activity list = next();
        waitDone();
        return list;
    }

    /** Waits until no wait dialog is showing. */
    private static void waitDone() throws Exception {
        // True when the latest dialog is not a ProgressDialog or is hidden. So it also returns at
        // once if no dialog has ever shown, because null is not an instance.
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return !(d instanceof ProgressDialog) || !d.isShowing();
        });
    }

    /** Runs the main looper, frames included. */
    private static void idle() {
        // Advancing the looper clock by 100 milliseconds runs delayed posts and frame callbacks
        // due in that window, not just work queued for now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void tap(View v) {
        // Idling after the click lets posted work finish before the test reads the screen.
        v.performClick();
        idle();
    }

    private static void clickDlg(int which) {
        // Acts on the latest alert dialog only, so the button must belong to the dialog opened
        // last.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    /** Hands the callee's result to the caller, as the system does when the callee finishes. */
    private static void returnTo(Activity caller, Activity callee) {
        // The callee's own start intent identifies the request. Its result code and data are
        // passed as the callee set them.
        shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
        idle();
    }

    private static View child(ViewGroup g, int i) {
        // Idles first so adapter views lay out their rows. The index counts laid-out children.
        idle();
        return g.getChildAt(i);
    }

    private static void pick(AdapterView<?> list, int i) {
        // Passes i as both the position and the id.
        list.performItemClick(child(list, i), i, i);
        idle();
    }

    /** The screen's texts once it has been laid out again. */
    private static String seen(Activity a) {
        idle();
        return screen(a);
    }

    /** The view with this id in the row (or group) that shows the text. */
    private static View row(Activity a, String text, int id) {
        // Finds the first TextView whose text matches exactly, then walks up through its parents.
        // The first visible view with the id wins, so the nearest enclosing row's button is
        // chosen. If no text matches, the loop never runs and the error lists the screen's texts.
        View v = find(a.getWindow().getDecorView(), text);
        for (View p = v; p != null; p = (View) p.getParent()) {
            View r = p.findViewById(id);
            if (r != null && r.isShown()) {
                return r;
            }
        }
        throw new AssertionError("no " + text + " row in " + screen(a));
    }

    private static View find(View v, String text) {
        // Depth-first in child order. It returns the first exact match, or null.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View r = find(((ViewGroup) v).getChildAt(i), text);
            if (r != null) {
                return r;
            }
        }
        return null;
    }

    /** Taps the add tile, picks a photo from the "gallery" and crops it. */
    private void addPhoto(PlanFinishActivity fin) throws Exception {
        ViewGroup grid = (ViewGroup) fin.findViewById(R.id.grid_img_container);
        // The add tile is always the grid's last cell. Its img_photo view is tapped, then a 600 by
        // 600 black picture is picked and cropped.
        tap(child(grid, ((AdapterView<?>) grid).getCount() - 1).findViewById(R.id.img_photo));
        AppHost.pickAndCropPhoto(fin, 600, 600, Color.BLACK);
        idle();
    }
}

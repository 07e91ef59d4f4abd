/*
 * Checks how the body-test manager scores categories, decides to skip a second action, exports
 * results and saves progress, using a small three-category definition. Each test resets the app
 * host, takes the manager singleton and parses DEF again, so answers and pain flags set in one
 * test start from a freshly parsed definition in the next. The cp helper returns the live
 * checkpoint objects, and the tests change their answers in place. Scores, exported JSON and saved
 * progress all reflect those changes, which shows the manager reads the same objects.
 */
package com.cynefen.myptyoga.bodytest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cynefen.myptyoga.AppHost;
import com.cynefen.myptyoga.manager.BodyTestMng;
import com.cynefen.myptyoga.model.BodyTestCate;
import com.cynefen.myptyoga.model.BodyTestCheckPoint;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The scoring rules and the saved progress of manager/BodyTestMng. */
@RunWith(RobolectricTestRunner.class)
public class BodyTestMngTest {
    // s: one-sided, action 1 and an extra action; d: two-sided, actions 1 and 2; n: action 2 only
    private static final String DEF = "[{'id':'s','name':'S','checkpoints':[{'id':'a','name':'A'},{'id':'b','name':'B'},"
            + "{'id':'c','name':'C'}],'cntAct1':{'id':'s1','name':'x'},'cntActEx':{'id':'sx','name':'x'}},"
            + "{'id':'d','name':'D','isBoth':1,'checkpoints':[{'id':'a','name':'A'},{'id':'b','name':'B'}],"
            + "'cntAct1':{'id':'d1','name':'x'},'cntAct2':{'id':'d2','name':'x'}},"
            + "{'id':'n','name':'N','checkpoints':[],'cntAct2':{'id':'n2','name':'x'}}]";

    /**
     * The singleton whose cached categories and checkpoints every test changes and then queries.
     */
    private BodyTestMng mng;

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        mng = BodyTestMng.getInstance();
        // DEF is written with single quotes so it can sit inside a Java string. Replacing them
        // gives valid JSON, and the parse must report success before any test body runs.
        assertTrue(mng.parseBodyTestInfoFromJSON(DEF.replace('\'', '"')));
    }

    /**
     * Ids repeat across categories ("a" and "b" are in both s and d), so the search is narrowed to
     * one category and one action. A missing id throws AssertionError, so a typo fails the test at
     * once.
     */
    private BodyTestCheckPoint cp(String cate, String act, String id) {
        for (BodyTestCheckPoint p : mng.getCheckPoint(cate, act)) {
            if (p.getId().equals(id)) {
                return p;
            }
        }
        throw new AssertionError("no checkpoint " + id);
    }

    @Test
    public void oneSidedCategoryScoresByFirstCheckpointThenTheRestAndPain() {
        BodyTestCate s = mng.getBodyTestCateByID("s");
        // With nothing ticked, a one-sided category that has action 1 still scores 1.
        assertEquals(1, mng.getCateScore("s", true));
        cp("s", "s1", "b").setSingleValue(true);
        cp("s", "s1", "c").setSingleValue(true);
        // Ticking b and c without a raises the score only to 2, so the first checkpoint gates the
        // top score.
        assertEquals(2, mng.getCateScore("s", true));
        cp("s", "s1", "a").setSingleValue(true);
        // With a, b and c all ticked the score is 3. Passing false gives this result for the
        // one-sided category as well.
        assertEquals(3, mng.getCateScore("s", false));
        // Pain on action 1 overrides every answer and gives 0.
        s.setAct1PainSingle(true);
        assertEquals(0, mng.getCateScore("s", true));
        s.setAct1PainSingle(false);
        // Action 1 pain is cleared first, so the 0 below comes from the extra action's pain alone.
        s.setActExPainSingle(true);
        assertEquals(0, mng.getCateScore("s", true));
        // no action 1 gives 0, an unknown category -1
        assertEquals(0, mng.getCateScore("n", true));
        assertEquals(-1, mng.getCateScore("x", true));
    }

    @Test
    public void twoSidedCategoryScoresEachSideThroughBothActionsAndPostsTheLowest() throws Exception {
        BodyTestCate d = mng.getBodyTestCateByID("d");
        cp("d", "d1", "a").setLeftValue(true);
        cp("d", "d1", "b").setLeftValue(true);
        cp("d", "d1", "a").setRightValue(true);
        cp("d", "d2", "a").setRightValue(true);
        // The flag picks the side. True reads the left values: both action 1 checkpoints are
        // ticked there, which gives 3.
        assertEquals(3, mng.getCateScore("d", true));
        // On the right only a is ticked on action 1, plus a on action 2, which gives 1. Ticking b
        // on action 2 next raises it to 2, so action 2 answers count toward the side's score.
        assertEquals(1, mng.getCateScore("d", false));
        cp("d", "d2", "b").setRightValue(true);
        assertEquals(2, mng.getCateScore("d", false));
        // Pain flags are kept per action and side. Right action 2 pain zeroes only the right
        // score, and the left stays 3.
        d.setAct2PainRight(true);
        assertEquals(0, mng.getCateScore("d", false));
        assertEquals(3, mng.getCateScore("d", true));
        d.setAct2PainRight(false);
        d.setAct1PainLeft(true);
        assertEquals(0, mng.getCateScore("d", true));
        assertEquals(2, mng.getCateScore("d", false));
        // This pain on s's extra action should appear in the export as painActEx 1 with total 0.
        mng.getBodyTestCateByID("s").setActExPainSingle(true);

        // The result is a JSON array string with one object per category, in definition order: s,
        // d, n.
        JSONArray r = new JSONArray(mng.getBodyTestResult());
        assertEquals(3, r.length());
        JSONObject s = r.getJSONObject(0), jd = r.getJSONObject(1);
        assertEquals(0, s.getInt("total"));
        assertEquals(1, s.getInt("painActEx"));
        assertEquals(3, s.getJSONArray("checkpoints").length());
        // A one-sided category's checkpoints carry no action 2 key.
        assertFalse(s.getJSONArray("checkpoints").getJSONObject(0).has("resAct2"));
        // sumActL 0 and sumActR 2 are the two side scores reached above. The category total of 0
        // is the lower of the two.
        assertEquals(0, jd.getInt("sumActL"));
        assertEquals(2, jd.getInt("sumActR"));
        assertEquals(0, jd.getInt("total"));
        assertEquals(1, jd.getInt("painAct1L"));
        assertEquals(0, jd.getInt("painAct2R"));
        // Per-checkpoint results are 1/0 flags keyed by action and side. Checkpoint a was ticked
        // on both sides for action 1, but only on the right for action 2.
        JSONObject ja = jd.getJSONArray("checkpoints").getJSONObject(0);
        assertEquals("a", ja.getString("cpid"));
        assertEquals(1, ja.getInt("resAct1L"));
        assertEquals(1, ja.getInt("resAct1R"));
        assertEquals(0, ja.getInt("resAct2L"));
        assertEquals(1, ja.getInt("resAct2R"));
        // Category n has no action 1, so its total is 0, matching its score.
        assertEquals(0, r.getJSONObject(2).getInt("total"));
    }

    @Test
    public void secondActionIsSkippedOnlyWhenActionOneIsHitOnBothSidesAndItsAnswersAreCleared() {
        BodyTestCate d = mng.getBodyTestCateByID("d");
        // Action 2 pain and answers are set first, so the test can see whether a skip clears them.
        d.setAct2PainLeft(true);
        cp("d", "d2", "a").setLeftValue(true);
        cp("d", "d1", "a").setLeftValue(true);
        cp("d", "d1", "b").setLeftValue(true);
        // Action 1 is fully ticked on the left side only. That is not enough to skip, and action
        // 2's pain flag stays set.
        assertFalse(mng.needSkipSecondAction("d", "d1"));
        assertTrue(d.getAct2PainLeft());
        cp("d", "d1", "a").setRightValue(true);
        cp("d", "d1", "b").setRightValue(true);
        // Asked with action 2's own id, the answer is false even when both sides are complete. The
        // skip is decided only when action 1 is named.
        assertFalse(mng.needSkipSecondAction("d", "d2"));
        // With action 1 fully ticked on both sides, the call returns true. As a side effect it
        // clears action 2's pain flag and checkpoint answers, which the next two asserts check.
        assertTrue(mng.needSkipSecondAction("d", "d1"));
        assertFalse(d.getAct2PainLeft());
        assertFalse(cp("d", "d2", "a").isLeftValue());
        assertTrue(mng.isSecondAction("d", "d2"));
        // a category without action 2 never skips
        assertFalse(mng.needSkipSecondAction("s", "s1"));
    }

    @Test
    public void savedProgressComesBackWithItsPageAfterTheDefinitionIsReloaded() {
        mng.getBodyTestCateByID("d").setAct1PainRight(true);
        mng.getBodyTestCateByID("s").setBodyTestComment("stiff");
        cp("d", "d2", "b").setLeftValue(true);
        cp("s", "s1", "c").setSingleValue(true);
        assertFalse(mng.hasTempResult("u1"));
        // Progress is saved under a user id together with a page number (5 here), and covers
        // answers, pain flags and comments. Another user id has no saved copy.
        assertTrue(mng.saveTempBodyTestResult("u1", 5));
        assertTrue(mng.hasTempResult("u1"));
        assertFalse(mng.hasTempResult("u2"));

        assertTrue(mng.loadTempBodyTestInfo()); // a fresh cache from the saved definition
        // The reload dropped the in-memory answers. So the values checked next must come from the
        // saved copy.
        assertFalse(mng.getBodyTestCateByID("d").getAct1PainRight());
        // Loading returns the saved page and writes the saved state back into the freshly loaded
        // objects.
        assertEquals(5, mng.loadTempBodyTestResult("u1"));
        assertTrue(mng.getBodyTestCateByID("d").getAct1PainRight());
        assertEquals("stiff", mng.getBodyTestCateByID("s").getBodyTestComment());
        assertTrue(cp("d", "d2", "b").isLeftValue());
        // An answer that was never set before saving is still false after the restore.
        assertFalse(cp("d", "d1", "b").isLeftValue());
        assertTrue(cp("s", "s1", "c").isSingleValue());

        mng.removeTempBodyTestResult("u1");
        assertFalse(mng.hasTempResult("u1"));
        // Once removed, nothing is saved, and loading returns page 0.
        assertEquals(0, mng.loadTempBodyTestResult("u1"));
    }
}

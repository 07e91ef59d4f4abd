/*
 * Logs trainers in through AppHost and checks the home screen: its two tabs, the user's own card,
 * the settings menu and the member list. Members are created directly on the server by member,
 * each one logging in and adding the trainer by phone, and they appear in the app only after a
 * refresh. The filter box then narrows the list by pinyin. A further test calls PinyinComparator
 * directly on MemberInfo objects that carry only a pinyin name.
 */
package com.cynefen.myptyoga.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ListView;

import com.cynefen.myptyoga.AppHost;
import com.cynefen.myptyoga.R;
import com.cynefen.myptyoga.model.MemberInfo;
import com.cynefen.myptyoga.ui.main.MemberMainActivity;
import com.cynefen.myptyoga.ui.setting.AccountSettingActivity;
import com.cynefen.myptyoga.utils.PinyinComparator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Home screen and the trainer's members. */
@RunWith(RobolectricTestRunner.class)
public class HomeMembersTest {
    @Before
    public void setUp() throws Exception {
        AppHost.reset();
    }

    @Test
    public void homeShowsTwoTabsOwnCardAndSettingsMenu() throws Exception {
        String phone = AppHost.newPhone();
        Activity home = AppHost.login(phone, "pass123");
        // The default nickname is User followed by the phone from index 7 on; screen texts come in
        // view order, tabs first.
        assertTrue(AppHost.screen(home).startsWith("[TAB_MAIN] [TAB_MEMBER] [User " + phone.substring(7) + "] [Body test]"));
        ViewPager pager = home.findViewById(R.id.pager);
        // The tab strip's first child holds the tab views; clicking the second moves the pager to
        // page 1.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) home.findViewById(R.id.tabs)).getChildAt(0);
        tabs.getChildAt(1).performClick();
        assertEquals(1, pager.getCurrentItem());
        // the card opens the user's own account settings
        tabs.getChildAt(0).performClick();
        AppHost.click(home, R.id.btn_account);
        assertTrue(AppHost.next() instanceof AccountSettingActivity);
        shadowOf(home).clickMenuItem(R.id.menu_setting);
        assertTrue(AppHost.screen(AppHost.next()).contains("[Become a VIP]"));
    }

    @Test
    public void membersComeFromServerFilterByPinyinAndOpenTheirPage() throws Exception {
        String phone = AppHost.newPhone();
        Activity home = AppHost.login(phone, "pass123");
        ListView lst = home.findViewById(R.id.lst_member);
        // A new trainer has no members until the server is asked.
        assertEquals("[]", names(lst));
        member("王五", phone);
        member("张三", phone);
        member("李四", phone);
        // A filter typed before the refresh does not survive it: all three members load and the
        // box is cleared.
        AppHost.type(home, R.id.edt_search_filter, "w");
        AppHost.click(home, R.id.btn_refresh);
        AppHost.waitFor(() -> lst.getCount() == 3);
        assertEquals("", AppHost.text(home, R.id.edt_search_filter));
        // "s" is in zhangsan and lisi, not wangwu; the matches come sorted by pinyin
        AppHost.type(home, R.id.edt_search_filter, "s");
        assertEquals("[李四, 张三]", names(lst));
        // zs matches zhangsan but sz matches nothing, so the letters must appear in that order.
        AppHost.type(home, R.id.edt_search_filter, "zs");
        assertEquals("[张三]", names(lst));
        AppHost.type(home, R.id.edt_search_filter, "sz");
        assertEquals("[]", names(lst));
        AppHost.type(home, R.id.edt_search_filter, "s");
        // With filter s the list is [李四, 张三], so position 1 opens 张三's page.
        shadowOf(lst).performItemClick(1);
        Activity page = AppHost.next();
        assertTrue(page instanceof MemberMainActivity);
        assertTrue(AppHost.screen(page).startsWith("[张三] [Body test]"));
        // a member's account page only shows the data
        AppHost.click(page, R.id.btn_account);
        Activity acc = AppHost.next();
        assertTrue(AppHost.screen(acc).contains("[张三]"));
        // On a member's page these buttons start nothing and the trainer row is hidden.
        AppHost.click(acc, R.id.btn_name);
        AppHost.click(acc, R.id.btn_yoga_shop);
        assertFalse(acc.findViewById(R.id.txt_my_trainer).isShown());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void pinyinOrderPutsLettersFirstAndNamesWithoutALetterLevel() {
        PinyinComparator cmp = new PinyinComparator();
        // A pinyin starting with a letter sorts before one starting with a digit and before an
        // empty one.
        MemberInfo zhang = py("zhangsan"), one = py("1hao"), none = py("");
        assertTrue(cmp.compare(zhang, one) < 0 && cmp.compare(one, zhang) > 0 && cmp.compare(none, zhang) > 0);
        // neither starts with a letter: the two orders agree (both were 1)
        assertEquals(0, cmp.compare(one, none));
        assertEquals(0, cmp.compare(none, one));
    }

    /**
     * Builds a MemberInfo with only its pinyin name set.
     */
    private static MemberInfo py(String s) {
        MemberInfo m = new MemberInfo();
        m.setNamePY(s);
        return m;
    }

    /**
     * Joins the nicknames of the list's current items, e.g. [李四, 张三].
     */
    private static String names(ListView lst) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lst.getCount(); i++) {
            sb.append(i > 0 ? ", " : "").append(((MemberInfo) lst.getItemAtPosition(i)).getNickName());
        }
        return "[" + sb + "]";
    }

    /** A new account whose owner adds the trainer by phone in their own app (a second login on the server). */
    static void member(String name, String trainerPhone) throws Exception {
        // Works on the server alone: a login with a null ticket, then the returned ticket adds the
        // trainer, without the app.
        String phone = AppHost.newPhone();
        AppHost.server().addUser(phone, "pass123", name);
        String ticket = AppHost.call(null, "login", "mobile", phone, "pass", "pass123").getJSONObject("result").getString("ticket");
        AppHost.call(ticket, "addTrainer", "mobileTrainer", trainerPhone);
    }
}

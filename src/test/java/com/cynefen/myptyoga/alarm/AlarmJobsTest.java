/*
 * Drives the alarm feature end to end in Robolectric against the backend AppHost provides: setting
 * an alarm from the user's screen, restoring it at login, the service's one-minute repeating tick
 * that raises a reminder, and a reminder missed by more than half an hour. Each test lets the app
 * request an AlarmService start, then builds the service by hand from the last requested intent
 * and runs its start command, because Robolectric only records started services and does not run
 * them. Results are read back from ConfigMng: "key_alarm" holds the cached alarm JSON and
 * "key_alarm_before_time" the next reminder in epoch milliseconds. The helpers reduce both sides
 * to whole minutes and build dates relative to today, so the tests hold on any day.
 */
package com.cynefen.myptyoga.alarm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.TextView;

import com.cynefen.myptyoga.AppHost;
import com.cynefen.myptyoga.R;
import com.cynefen.myptyoga.buss.AlarmBuss;
import com.cynefen.myptyoga.manager.ConfigMng;
import com.cynefen.myptyoga.ui.alarm.AlarmActivity;
import com.cynefen.myptyoga.ui.alarm.AlarmService;
import com.cynefen.myptyoga.ui.login.LoginActivity;
import com.cynefen.myptyoga.ui.main.MainActivity;
import com.cynefen.myptyoga.utils.NotificationUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;

@RunWith(RobolectricTestRunner.class)
public class AlarmJobsTest {
    /**
     * The Robolectric application, whose shadow records started services and is read through
     * lastService.
     */
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        AppHost.server();
        mApp = RuntimeEnvironment.getApplication();
    }

    /** The service the app asked for last (earlier requests dropped). */
    private Intent lastService() {
        Intent i = null;
        // Each loop pass consumes one recorded intent, so a later call only sees services
        // requested after this one; the assertion fails when nothing was requested since the last
        // drain.
        for (Intent n; (n = shadowOf(mApp).getNextStartedService()) != null; ) {
            i = n;
        }
        assertNotNull("no service started", i);
        return i;
    }

    /** Monday-based index of today + days, as in "weeks". */
    private static int slot(int days) {
        // getValue gives 1 for Monday through 7 for Sunday, so subtracting 1 yields the 0..6
        // position used in "weeks" and in the day dialog; e.g. if today + 2 is a Wednesday, the
        // slot is 2.
        return LocalDate.now().plusDays(days).getDayOfWeek().getValue() - 1;
    }

    /** "weeks" with only today + days chosen. */
    private static String weeks(int days) {
        StringBuilder sb = new StringBuilder("0,0,0,0,0,0,0");
        // Flags are single characters separated by commas, so flag i sits at character 2 * i; slot
        // 2 sets character 4, giving "0,0,1,0,0,0,0".
        sb.setCharAt(2 * slot(days), '1');
        return sb.toString();
    }

    /** Epoch minute of today + days at hh:mm (local time, as the service reads it). */
    private static long at(int days, String hhmm) {
        // Integer division drops seconds, matching reminder(), which divides the stored
        // milliseconds by 60000 too.
        return LocalDate.now().plusDays(days).atTime(LocalTime.parse(hhmm)).atZone(ZoneId.systemDefault())
                .toInstant().toEpochMilli() / 60000;
    }

    private static long reminder() {
        // With nothing stored the default 0 reads as minute 0, so an unset reminder never equals a
        // real date.
        return ConfigMng.getInstance().loadLongKey("key_alarm_before_time", 0) / 60000;
    }

    /** Time, days and lead time as the alarm screen shows them. */
    private static String shown(Activity a) {
        // Joining the three fields with "|" lets a single assertEquals check time, day and lead
        // time together.
        return ((TextView) a.findViewById(R.id.txt_time)).getText() + "|" + ((TextView) a.findViewById(R.id.txt_day)).getText()
                + "|" + ((TextView) a.findViewById(R.id.txt_before)).getText();
    }

    @Test
    public void settingsFromTheUserCardAreSavedAndScheduled() throws Exception {
        Activity home = AppHost.login(AppHost.newPhone(), "secret1");
        AppHost.click(home, R.id.btn_alarm);
        final AlarmActivity alarm = AppHost.next();
        // the server's alarm (none saved yet: 08:00, no day)
        AppHost.waitFor(() -> "08:00||0 hours before".equals(shown(alarm)));

        AppHost.click(alarm, R.id.btn_day);
        AlertDialog days = (AlertDialog) ShadowDialog.getLatestDialog();
        // The day list is Monday-first like "weeks", so slot(2) ticks the weekday of the day after
        // tomorrow.
        shadowOf(days).clickOnItem(slot(2));
        days.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.click(alarm, R.id.btn_time);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(7, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.click(alarm, R.id.btn_before);
        AlertDialog before = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the lead-time list is the one hour choice, as the assertion that follows
        // shows.
        shadowOf(before).clickOnItem(1);
        before.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String day = mApp.getResources().getStringArray(R.array.array_week_day)[slot(2)];
        // The day field puts a space after the chosen day name, which the expected text includes.
        assertEquals("07:30|" + day + " |1 hours before", shown(alarm));

        AppHost.click(alarm, R.id.btn_save);
        // The save confirmation toast appears only after the save completes, so waiting for it
        // orders the service check after the save.
        AppHost.waitFor(() -> mApp.getString(R.string.promise_msg_save_ok).equals(ShadowToast.getTextOfLatestToast()));
        // the service recomputes: the chosen day at 07:30, one hour before
        Robolectric.buildService(AlarmService.class, lastService()).create().startCommand(0, 1);
        // 07:30 on the chosen day minus the 60-minute lead gives 06:30 on that day.
        assertEquals(at(2, "06:30"), reminder());

        // opened again without the cache, the screen shows what the server saved
        ConfigMng.getInstance().removeKey("key_alarm", true);
        AlarmActivity again = AppHost.start(new Intent(alarm.getIntent()));
        AppHost.waitFor(() -> ("07:30|" + day + " |1 hours before").equals(shown(again)));
    }

    @Test
    public void loginKeepsTheUsersAlarmAndSchedulesIt() throws Exception {
        String phone = AppHost.newPhone();
        AppHost.login(phone, "secret1");
        assertNotNull(AlarmBuss.saveAlarm("21:15", weeks(3), 120)); // saved earlier, e.g. on another phone
        // Clearing recorded services here means lastService sees only starts requested by the
        // login below, not by the earlier login.
        shadowOf(mApp).clearStartedServices();

        Activity login = AppHost.start(new Intent(mApp, LoginActivity.class));
        AppHost.type(login, R.id.edt_user_name, phone);
        AppHost.type(login, R.id.edt_user_pwd, "secret1");
        AppHost.click(login, R.id.btn_login);
        AppHost.waitFor(login::isFinishing);
        assertTrue(ConfigMng.getInstance().loadStringKey("key_alarm", "").contains("21:15"));
        Robolectric.buildService(AlarmService.class, lastService()).create().startCommand(0, 1);
        // The alarm saved above is 21:15 three days ahead with a 120-minute lead, so the reminder
        // is 19:15 that day.
        assertEquals(at(3, "19:15"), reminder());
    }

    @Test
    public void theRepeatingAlarmKeepsTheServiceAndRemindsOnTime() throws Exception {
        AppHost.login(AppHost.newPhone(), "secret1");
        // the home screen starts the service; it sets a one-minute wake-up repeat to CheckReceiver
        ServiceController<AlarmService> service = Robolectric.buildService(AlarmService.class, lastService()).create();
        ShadowAlarmManager am = shadowOf((AlarmManager) mApp.getSystemService(Application.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm tick = am.getNextScheduledAlarm();
        // The repeating tick must wake the device and use elapsed-real-time, with a 60000 ms
        // interval.
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, tick.getType());
        assertEquals(60 * 1000, tick.getIntervalMs());

        // the saved alarm (the day after tomorrow, 07:30) and a reminder that came due a minute ago
        ConfigMng.getInstance().saveStringKey("key_alarm", "{\"time\":\"7:30\",\"weeks\":\"" + weeks(2) + "\",\"minsbefore\":0}", true);
        // Due one minute ago: inside the half hour, so this reminder is still shown rather than
        // skipped.
        ConfigMng.getInstance().saveLongKey("key_alarm_before_time", System.currentTimeMillis() - 60 * 1000, true);

        // Firing the tick's PendingIntent and idling the main looper delivers the broadcast, whose
        // handling requests a new service start that the same controller then runs.
        tick.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        service.withIntent(lastService()).startCommand(0, 2);
        // Idling one second of looper time runs posted work that the reminder needs before the
        // notification, vibration and sound are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Notification n = shadowOf((NotificationManager) mApp.getSystemService(Application.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals(mApp.getString(R.string.main_txt_alarm), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(mApp.getString(R.string.promise_msg_notify), n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertArrayEquals(new long[] {300, 400, 300, 400}, shadowOf((Vibrator) mApp.getSystemService(Application.VIBRATOR_SERVICE)).getPattern());
        // The SoundPool is held in a private field of the NotificationUtils singleton, so
        // reflection is the way to reach it.
        Field f = NotificationUtils.class.getDeclaredField("soundPool");
        f.setAccessible(true);
        SoundPool sound = (SoundPool) f.get(NotificationUtils.getInstance());
        // Robolectric's SoundPool reports loads only when told; notifying the load of R.raw.beep
        // fires the load-complete callback before playback is checked.
        shadowOf(sound).notifyResourceLoaded(R.raw.beep, true);
        assertTrue(shadowOf(sound).wasResourcePlayed(R.raw.beep));
        // and the next reminder is set
        assertEquals(at(2, "07:30"), reminder());
    }

    @Test
    public void aMissedReminderOnlyMovesOn() throws Exception {
        AppHost.login(AppHost.newPhone(), "secret1");
        // Every weekday is chosen, so the next alarm is always today or tomorrow at 07:30.
        ConfigMng.getInstance().saveStringKey("key_alarm", "{\"time\":\"7:30\",\"weeks\":\"1,1,1,1,1,1,1\",\"minsbefore\":0}", true);
        // due 31 minutes ago: past the half hour
        ConfigMng.getInstance().saveLongKey("key_alarm_before_time", System.currentTimeMillis() - 31 * 60 * 1000, true);
        Robolectric.buildService(AlarmService.class, lastService()).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A reminder more than half an hour late raises no notification.
        assertNull(shadowOf((NotificationManager) mApp.getSystemService(Application.NOTIFICATION_SERVICE)).getNotification(0));
        // moved on to the next 07:30
        assertEquals(at(0, "07:30") * 60000 > System.currentTimeMillis() ? at(0, "07:30") : at(1, "07:30"), reminder());
    }
}

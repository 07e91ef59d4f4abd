package com.cynefen.myptyoga.alarm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.cynefen.myptyoga.AppHost;
import com.cynefen.myptyoga.manager.ConfigMng;
import com.cynefen.myptyoga.ui.alarm.AlarmService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.TimeZone;

/**
 * The next reminder time AlarmService computes from the cached alarm. The service reads the wall clock
 * (Calendar, System.currentTimeMillis); the tests pin the local time of day by choosing the default time
 * zone, and the days are taken relative to today.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmTimeTest {
    private final TimeZone mZone = TimeZone.getDefault();
    private ZoneOffset mOffset;

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(mZone);
    }

    /** Makes the local clock read hh:mm now (seconds as they are). */
    private void pin(int hh, int mm) {
        long utcMin = System.currentTimeMillis() / 60000 % 1440;
        long off = Math.floorMod(hh * 60 + mm - utcMin + 720, 1440) - 720;
        mOffset = ZoneOffset.ofTotalSeconds((int) off * 60);
        TimeZone.setDefault(TimeZone.getTimeZone(mOffset));
    }

    /** "weeks" (0 = Monday) with the given days from today chosen. */
    private String weeks(int... days) {
        String[] w = {"0", "0", "0", "0", "0", "0", "0"};
        for (int d : days) {
            w[LocalDate.now(mOffset).plusDays(d).getDayOfWeek().getValue() - 1] = "1";
        }
        return String.join(",", w);
    }

    /** The minute of today + days at hh:mm. */
    private long at(int days, String hhmm) {
        return ZonedDateTime.of(LocalDate.now(mOffset).plusDays(days), LocalTime.parse(hhmm), mOffset)
                .toInstant().toEpochMilli() / 60000;
    }

    /** Caches the alarm and runs the refresh the app asks for after a save or login; returns the stored minute. */
    private long next(String time, String weeks, int before) {
        ConfigMng.getInstance().saveStringKey("key_alarm",
                "{\"time\":\"" + time + "\",\"weeks\":\"" + weeks + "\",\"minsbefore\":" + before + "}", true);
        Application app = RuntimeEnvironment.getApplication();
        AlarmService.callServiceRefreshAlarmTime(app);
        Robolectric.buildService(AlarmService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        return ConfigMng.getInstance().loadLongKey("key_alarm_before_time", 0) / 60000;
    }

    @Test
    public void weekdaysTimeAndLeadTime() {
        pin(10, 0);
        // today chosen, the reminder still ahead
        assertEquals(at(0, "10:30"), next("11:30", weeks(0), 60));
        // today's reminder passed and only today chosen: next week
        assertEquals(at(7, "09:30"), next("10:30", weeks(0), 60));
        // the nearest chosen day
        assertEquals(at(3, "09:00"), next("9:00", weeks(5, 3), 0));
        // no day chosen: no reminder
        assertEquals(0, next("9:00", weeks(), 0));
    }

    @Test
    public void leadTimeIntoThePreviousEvening() {
        pin(23, 40);
        // alarm the day after tomorrow at 00:30, one hour before: tomorrow evening
        assertEquals(at(1, "23:30"), next("0:30", weeks(2), 60));
        // tomorrow's reminder was at 23:30 today, already shown: next week
        assertEquals(at(7, "23:30"), next("0:30", weeks(1), 60));
    }
}

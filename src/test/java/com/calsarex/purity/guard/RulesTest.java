package com.calsarex.purity.guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the accessibility guard, the watchdog and the sync rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private static List<Policy.Schedule> schedule(String from, String to, Integer... days) {
        return Arrays.asList(new Policy.Schedule(Arrays.asList(days), from, to));
    }

    @Test
    public void schedulesAreHalfOpenCrossMidnightAndSkipBadTimes() {
        List<Policy.Schedule> day = schedule("08:00", "12:00", 1);
        assertTrue(Policy.inSchedule(day, 1, 8 * 60));
        assertFalse(Policy.inSchedule(day, 1, 12 * 60));
        assertFalse(Policy.inSchedule(day, 2, 9 * 60));
        List<Policy.Schedule> night = schedule("22:00", "06:00", 6);
        assertTrue(Policy.inSchedule(night, 6, 23 * 60));
        assertTrue("Sunday early belongs to Saturday", Policy.inSchedule(night, 0, 3 * 60));
        assertFalse(Policy.inSchedule(night, 0, 6 * 60));
        assertFalse(Policy.inSchedule(schedule("25:xx", "06:00", 0, 1, 2, 3, 4, 5, 6), 1, 60));
    }

    @Test
    public void effectiveLevelIsThreeInAScheduleElseTheClampedLevel() {
        Policy p = new Policy();
        Calendar monday9 = Calendar.getInstance();
        monday9.set(2026, Calendar.DECEMBER, 14, 9, 0);
        p.level = 0;
        assertEquals(1, p.effectiveLevel(monday9));
        p.level = 5;
        assertEquals(3, p.effectiveLevel(monday9));
        p.level = 1;
        p.schedules = schedule("08:00", "10:00", 1);
        assertEquals(3, p.effectiveLevel(monday9));
    }

    @Test
    public void policyJsonGivesDefaultsAndSkipsBadSchedules() {
        Policy p = PolicyJson.parse("not json");
        assertEquals(0, p.version);
        assertEquals(1, p.level);
        assertTrue(p.blockAds);
        p = PolicyJson.parse("{\"version\":7,\"level\":2,\"blockAds\":false,\"blockedApps\":[\"a\"],"
                + "\"schedules\":[5,{\"days\":[1],\"from\":\"08:00\",\"to\":\"09:00\"}]}");
        assertEquals(7, p.version);
        assertFalse(p.blockAds);
        assertEquals(Arrays.asList("a"), p.blockedApps);
        assertEquals(1, p.schedules.size());
        assertEquals(8 * 60, p.schedules.get(0).fromMinutes);
    }

    @Test
    public void eventQueueDropsAdsDeduplicatesAndKeepsWhatCameLater() {
        Context c = RuntimeEnvironment.getApplication();
        EventQueue.add(c, "blocked", "anuncios", "ads.rules.test", 1);
        EventQueue.add(c, "blocked", "explicito", "one.rules.test", 1);
        EventQueue.add(c, "blocked", "explicito", "one.rules.test", 1);
        EventQueue.add(c, "tamper_vpn_off", null, null, null);
        EventQueue.add(c, "tamper_vpn_off", null, null, null);
        List<String> all = EventQueue.readAll(c);
        assertEquals(3, all.size());
        assertTrue(all.get(0).contains("one.rules.test"));
        EventQueue.dropFirst(c, 1);
        assertEquals(all.subList(1, 3), EventQueue.readAll(c));
    }

    @Test
    public void vpnRestartNeedsPairingConsentADownTunnelAndTwoMinutes() {
        assertTrue(VpnWatch.shouldRestart(true, true, false, 200_000, 0));
        assertFalse(VpnWatch.shouldRestart(false, true, false, 200_000, 0));
        assertFalse(VpnWatch.shouldRestart(true, false, false, 200_000, 0));
        assertFalse(VpnWatch.shouldRestart(true, true, true, 200_000, 0));
        assertFalse(VpnWatch.shouldRestart(true, true, false, 200_000, 100_000));
        assertTrue(VpnWatch.shouldRestart(true, true, false, 220_000, 100_000));
        assertEquals(Boolean.FALSE, VpnWatch.resolveAlwaysOn(true, false, true));
        assertEquals(Boolean.TRUE, VpnWatch.resolveAlwaysOn(false, false, true));
        assertEquals(null, VpnWatch.resolveAlwaysOn(false, null, null));
    }
}

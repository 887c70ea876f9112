/*
 * Holds one versioned policy snapshot and works out which filtering level applies at a given
 * moment. Schedule times are turned into minutes since midnight, and effectiveLevel maps the
 * calendar onto the same day and minute scale before asking inSchedule.
 */
package com.calsarex.purity.guard;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** La política que el panel empuja a un equipo: una foto completa y versionada. */
public final class Policy {

    public static final class Schedule {
        public final List<Integer> days;   // 0=domingo … 6=sábado
        public final int fromMinutes;       // minutos desde medianoche
        public final int toMinutes;

        public Schedule(List<Integer> days, String from, String to) {
            this.days = days;
            this.fromMinutes = minutes(from);
            this.toMinutes = minutes(to);
        }

        /**
         * Splits on the colon, so "22:30" gives 1350; a missing part or non-number gives -1, which
         * makes inSchedule skip that schedule. Hours are not range-checked.
         */
        static int minutes(String time) {
            try {
                String[] parts = time.split(":");
                return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
            } catch (RuntimeException e) {
                return -1;
            }
        }
    }

    public long version = 0;
    public int level = 1;
    public boolean blockAds = true;
    public List<String> blockedApps = new ArrayList<>();
    public List<Schedule> schedules = new ArrayList<>();
    public List<String> allowlist = new ArrayList<>();
    public boolean lockedByAlly = false;

    public static boolean inSchedule(List<Schedule> schedules, int day, int minute) {
        for (Schedule schedule : schedules) {
            if (schedule.fromMinutes < 0 || schedule.toMinutes < 0) continue;
            // Same-day windows are half-open: 08:00 to 17:00 matches minutes 480 to 1019, and
            // equal times never match.
            if (schedule.fromMinutes <= schedule.toMinutes) {
                if (schedule.days.contains(day)
                        && minute >= schedule.fromMinutes && minute < schedule.toMinutes) return true;
            } else { // cruza la medianoche
                if (schedule.days.contains(day) && minute >= schedule.fromMinutes) return true;
                // A window past midnight, say Friday (5) 22:00 to 06:00, also matches Saturday
                // before 06:00, since (6 + 6) % 7 is 5; Sunday looks back to Saturday as 6.
                if (schedule.days.contains((day + 6) % 7) && minute < schedule.toMinutes) return true;
            }
        }
        return false;
    }

    /** El nivel que rige ahora: un horario activo fuerza el nivel 3; si no, el nivel base acotado a 1..3. */
    public int effectiveLevel(Calendar calendar) {
        // Calendar numbers Sunday as 1, so subtracting one fits the 0 to 6 scale used by
        // Schedule.days.
        int day = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        int minute = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
        if (inSchedule(schedules, day, minute)) return 3;
        return Math.max(1, Math.min(3, level));
    }
}

/*
 * Turns a policy JSON object into a Policy, giving a default for every missing key: version 0,
 * level 1, ad blocking on, not locked. A null object and, through the String overload, text that
 * cannot be parsed both yield a plain new Policy instead of an error.
 */
package com.calsarex.purity.guard;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Convierte el JSON de la política a un Policy. */
public final class PolicyJson {

    public static Policy parse(JSONObject json) {
        Policy p = new Policy();
        if (json == null) return p;
        p.version = json.optLong("version", 0);
        p.level = json.optInt("level", 1);
        p.blockAds = json.optBoolean("blockAds", true);
        p.lockedByAlly = json.optBoolean("lockedByAlly", false);
        p.blockedApps = strings(json.optJSONArray("blockedApps"));
        p.allowlist = strings(json.optJSONArray("allowlist"));
        JSONArray schedules = json.optJSONArray("schedules");
        if (schedules != null) {
            for (int i = 0; i < schedules.length(); i++) {
                JSONObject s = schedules.optJSONObject(i);
                // Entries that are not objects are skipped, so one bad schedule does not drop the
                // rest.
                if (s == null) continue;
                List<Integer> days = new ArrayList<>();
                JSONArray daysArr = s.optJSONArray("days");
                if (daysArr != null) {
                    // optInt gives 0 for a non-numeric day rather than throwing.
                    for (int d = 0; d < daysArr.length(); d++) days.add(daysArr.optInt(d));
                }
                p.schedules.add(new Policy.Schedule(days, s.optString("from"), s.optString("to")));
            }
        }
        return p;
    }

    public static Policy parse(String json) {
        try {
            // Any exception, including malformed JSON, falls through to the same default Policy
            // the null case returns.
            if (json == null) return new Policy();
            return parse(new JSONObject(json));
        } catch (Exception e) {
            return new Policy();
        }
    }

    private static List<String> strings(JSONArray array) {
        List<String> out = new ArrayList<>();
        // A null or missing array becomes an empty list, so callers never get a null list.
        if (array != null) for (int i = 0; i < array.length(); i++) out.add(array.optString(i));
        return out;
    }
}

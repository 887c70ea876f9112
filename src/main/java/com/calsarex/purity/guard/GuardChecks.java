/*
 * Reads system settings and services through the given context to report whether the app's
 * protections are in place: its accessibility service, its device admin, always-on VPN, exemption
 * from battery optimization and strict private DNS. It also reports the installed version name and
 * code. The methods are static, keep no state and do not depend on each other. Failures are caught
 * and turned into false, null, "?" or 0.
 */
package com.calsarex.purity.guard;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

/**
 * Lecturas del estado del sistema que no requieren root.
 */
public final class GuardChecks {

    public static boolean accessibilityEnabled(Context c) {
        // The setting is a colon-separated list of flattened component names, and it is null when
        // no service is enabled.
        String list = Settings.Secure.getString(c.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (list == null) return false;
        // Matches both the full and the short flattened form, ignoring case, because an entry can
        // appear in either form.
        String flat = new ComponentName(c, GuardAccessibilityService.class).flattenToString();
        String shortName = new ComponentName(c, GuardAccessibilityService.class).flattenToShortString();
        for (String s : list.split(":")) {
            if (s.equalsIgnoreCase(flat) || s.equalsIgnoreCase(shortName)) return true;
        }
        return false;
    }

    public static boolean deviceAdmin(Context c) {
        DevicePolicyManager dpm =
                (DevicePolicyManager) c.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // A missing DevicePolicyManager counts as not active.
        return dpm != null
                && dpm.isAdminActive(new ComponentName(c, GuardAdminReceiver.class));
    }

    /** true si esta app está fijada como VPN permanente; null si no se sabe. */
    public static Boolean alwaysOnVpn(Context c) {
        try {
            // Reads the raw key "always_on_vpn_app". When no app is set, equals returns false; an
            // exception yields null, which means unknown rather than false.
            String app = Settings.Secure.getString(c.getContentResolver(), "always_on_vpn_app");
            return c.getPackageName().equals(app);
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean batteryUnrestricted(Context c) {
        PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager counts as restricted.
        return pm != null && pm.isIgnoringBatteryOptimizations(c.getPackageName());
    }

    public static boolean privateDnsStrict(Context c) {
        try {
            // Only the "hostname" mode, where a specific resolver host is configured, counts as
            // strict. Any other value, a null value or an exception gives false.
            return "hostname".equals(Settings.Global.getString(
                    c.getContentResolver(), "private_dns_mode"));
        } catch (Exception e) {
            return false;
        }
    }

    public static String appVersion(Context c) {
        try {
            PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            // This can be null when the package declares no version name; a failed lookup yields
            // "?".
            return pi.versionName;
        } catch (Exception e) {
            return "?";
        }
    }

    public static long appVersionCode(Context c) {
        try {
            PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            // getLongVersionCode exists from API 28 onward; older releases use the int
            // versionCode. A failed lookup yields 0.
            return Build.VERSION.SDK_INT >= 28 ? pi.getLongVersionCode() : pi.versionCode;
        } catch (Exception e) {
            return 0L;
        }
    }
}

/*
 * Drives the VitalGuard plugin the way the page does, through Page, against a fully started
 * MainActivity. Each test checks a call's answer and what it did on Android. Where a test needs a
 * paired phone, the pairing is written straight into GuardPrefs. ShadowVpnService's prepare result
 * decides whether a VPN consent screen is needed. Calls answered only after a screen returns are
 * sent with Page.send, the screen is answered with receiveResult, and only then is the answer
 * read.
 */
package com.calsarex.purity.guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.Settings;

import com.calsarex.purity.MainActivity;
import com.calsarex.purity.host.Page;
import com.getcapacitor.JSObject;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class VitalGuardPluginTest {

    private MainActivity activity;
    private ShadowApplication app;

    @Before
    public void start() {
        // GuardState is static, so it is reset before the activity starts to keep one test's
        // tunnel state out of the next.
        GuardState.vpnRunning = false;
        activity = Page.start();
        app = shadowOf(RuntimeEnvironment.getApplication());
        // Empties the started-activity queue so later reads see only intents started by the calls
        // under test.
        app.clearNextStartedActivities();
    }

    private JSONObject call(String method, JSObject options) throws Exception {
        return Page.call(activity, method, options);
    }

    /**
     * Asserts the call failed and returns the code inside its error object, so tests compare codes
     * such as sin_permiso directly.
     */
    private static String code(JSONObject answer) throws Exception {
        assertFalse(answer.getBoolean("success"));
        return answer.getJSONObject("error").optString("code");
    }

    @Test
    public void statusReportsThePairingAndVpnConsent() throws Exception {
        // Pairs the phone directly, skipping the plugin's checks. A null prepare result means VPN
        // consent is already granted, so vpnPermission must read true.
        new GuardPrefs(activity).configure("https://127.0.0.1:1", "vpd_a", 42);
        ShadowVpnService.setPrepareResult(null);
        JSONObject data = call("status", null).getJSONObject("data");
        // Each of these sixteen keys must be present whatever its value; passing the key as the
        // message names the missing one on failure.
        for (String key : new String[] {"configured", "deviceId", "vpn", "vpnPermission", "accessibility",
                "deviceAdmin", "alwaysOn", "lockdown", "battery", "manufacturer", "sdk", "privateDnsStrict",
                "listVersion", "listEntries", "level", "appVersion"}) {
            assertTrue(key, data.has(key));
        }
        assertTrue(data.getBoolean("configured"));
        assertEquals(42, data.getLong("deviceId"));
        assertTrue(data.getBoolean("vpnPermission"));
    }

    @Test
    public void configureRefusesBadDataAndAnotherTokenOnAPairedPhone() throws Exception {
        // Neither a plain http URL nor the token abc is accepted, and neither rejected call leaves
        // the phone paired.
        assertEquals("datos_invalidos", code(call("configure", Page.pairing("http://127.0.0.1:1", "vpd_a", 42))));
        assertEquals("datos_invalidos", code(call("configure", Page.pairing("https://127.0.0.1:1", "abc", 42))));
        assertFalse(new GuardPrefs(activity).configured());

        // On a phone paired with vpd_a, a different token is refused and the stored one is kept,
        // while repeating the same token succeeds.
        new GuardPrefs(activity).configure("https://127.0.0.1:1", "vpd_a", 42);
        assertEquals("ya_vinculado", code(call("configure", Page.pairing("https://127.0.0.1:1", "vpd_b", 42))));
        assertEquals("vpd_a", new GuardPrefs(activity).deviceToken());
        assertTrue(call("configure", Page.pairing("https://127.0.0.1:1", "vpd_a", 42)).getBoolean("success"));
    }

    @Test
    public void startVpnAsksForConsentFirst() throws Exception {
        // Sent without waiting: under prepare's default result the plugin must first start the
        // consent screen, and it answers only after that screen returns.
        String id = Page.send(activity, "startVpn", null);
        Intent consent = Page.startedForResult(activity);
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
        assertTrue(Page.answer(activity, id).getBoolean("success"));
        assertEquals(GuardVpnService.class.getName(), app.getNextStartedService().getComponent().getClassName());

        // A cancelled consent screen answers sin_permiso and starts no service.
        id = Page.send(activity, "startVpn", null);
        shadowOf(activity).receiveResult(Page.startedForResult(activity), Activity.RESULT_CANCELED, null);
        assertEquals("sin_permiso", code(Page.answer(activity, id)));
        assertNull(app.getNextStartedService());

        // With consent already granted no screen is started, so the blocking call gets its answer
        // directly.
        ShadowVpnService.setPrepareResult(null);
        assertTrue(call("startVpn", null).getBoolean("success"));
        assertEquals(GuardVpnService.class.getName(), app.getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void requestDeviceAdminOpensTheAddAdminScreen() throws Exception {
        String id = Page.send(activity, "requestDeviceAdmin", null);
        Intent screen = Page.startedForResult(activity);
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, screen.getAction());
        assertEquals(new ComponentName(activity, GuardAdminReceiver.class),
                screen.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        assertTrue(screen.hasExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION));
        // The call succeeds even when the screen is cancelled, so its answer does not tell whether
        // the admin was enabled.
        shadowOf(activity).receiveResult(screen, Activity.RESULT_CANCELED, null);
        assertTrue(Page.answer(activity, id).getBoolean("success"));
    }

    @Test
    public void settingsScreensOpenOrTheCallRejects() throws Exception {
        // Each row pairs a plugin method with the action of the screen it must start; private DNS
        // maps to the wireless settings action.
        String[][] screens = {
            {"openAccessibilitySettings", Settings.ACTION_ACCESSIBILITY_SETTINGS},
            {"openVpnSettings", Settings.ACTION_VPN_SETTINGS},
            {"openPrivateDnsSettings", Settings.ACTION_WIRELESS_SETTINGS},
            {"openAppSettings", Settings.ACTION_APPLICATION_DETAILS_SETTINGS}};
        for (String[] screen : screens) {
            assertTrue(screen[0], call(screen[0], null).getBoolean("success"));
            assertEquals(screen[1], app.getNextStartedActivity().getAction());
        }
        // With checkActivities on, starting an intent that no activity resolves throws. Nothing
        // resolves the VPN settings action here, so the call must fail.
        app.checkActivities(true);
        assertFalse(call("openVpnSettings", null).getBoolean("success"));
    }

    @Test
    public void batteryOpensTheDirectRequestElseTheList() throws Exception {
        // Activity checks are off, so the direct request for this package starts even though
        // nothing resolves it.
        assertTrue(call("requestBatteryUnrestricted", null).getBoolean("success"));
        Intent direct = app.getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, direct.getAction());
        assertEquals(Uri.parse("package:com.calsarex.purity"), direct.getData());

        // Registers a settings activity for the list action only, then turns checks on. The direct
        // request now has no handler, so the plugin must fall back to the list screen.
        ComponentName list = new ComponentName("com.android.settings", "BatteryList");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(list);
        IntentFilter filter = new IntentFilter(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(list, filter);
        app.checkActivities(true);
        assertTrue(call("requestBatteryUnrestricted", null).getBoolean("success"));
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, app.getNextStartedActivity().getAction());
    }
}

/*
 * Capacitor plugin "VitalGuard" that lets the JavaScript side see and set up the guard. It reports
 * a status snapshot, stores the pairing data, starts the VPN after the system consent screen, asks
 * for device admin, opens system settings screens, and checks for or installs updates. Pairing
 * lives in GuardPrefs and runtime state in GuardState's static fields, which other components also
 * read. Calls that need a system screen and its result are finished in the @ActivityCallback
 * method named in startActivityForResult. Network work runs on new threads so it stays off the
 * main thread.
 */
package com.calsarex.purity.guard;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.provider.Settings;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Locale;

import org.json.JSONObject;

/** Puente JavaScript ↔ Java para la vinculación y permisos del Guardián. */
@CapacitorPlugin(name = "VitalGuard")
public class VitalGuardPlugin extends Plugin {

    @PluginMethod
    public void status(PluginCall call) {
        // GuardState is loaded first so the fields read below hold stored values and not defaults.
        GuardState.ensureLoaded(getContext());
        GuardPrefs prefs = new GuardPrefs(getContext());
        JSObject out = new JSObject();
        out.put("configured", prefs.configured());
        out.put("deviceId", prefs.deviceId());
        out.put("vpn", GuardState.vpnRunning);
        // prepare returns null only when this app already holds VPN consent.
        out.put("vpnPermission", VpnService.prepare(getContext()) == null);
        out.put("accessibility", GuardChecks.accessibilityEnabled(getContext()));
        out.put("deviceAdmin", GuardChecks.deviceAdmin(getContext()));
        // With the tunnel running, the stored value wins. If it is not running, a true from the
        // system wins, and otherwise the stored value is used, falling back to the system's.
        Boolean alwaysOn = VpnWatch.resolveAlwaysOn(
                GuardState.vpnRunning, GuardState.vpnAlwaysOn, GuardChecks.alwaysOnVpn(getContext()));
        // JSONObject.NULL sends an explicit null to JavaScript for "unknown", so the key is still
        // present.
        out.put("alwaysOn", alwaysOn == null ? JSONObject.NULL : alwaysOn);
        out.put("lockdown", GuardState.vpnLockdown == null ? JSONObject.NULL : GuardState.vpnLockdown);
        out.put("battery", GuardChecks.batteryUnrestricted(getContext()));
        // Lowercasing with Locale.ROOT keeps the result the same whatever the device language.
        out.put("manufacturer", Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.ROOT));
        out.put("sdk", Build.VERSION.SDK_INT);
        out.put("privateDnsStrict", GuardChecks.privateDnsStrict(getContext()));
        out.put("listVersion", GuardState.listVersion() == null ? JSONObject.NULL : GuardState.listVersion());
        out.put("listEntries", GuardState.listEntries());
        out.put("level", GuardState.policy().level);
        out.put("appVersion", GuardChecks.appVersion(getContext()));
        call.resolve(out);
    }

    @PluginMethod
    public void configure(PluginCall call) {
        String apiUrl = call.getString("apiUrl");
        String deviceToken = call.getString("deviceToken");
        // A missing or non-numeric deviceId becomes 0.
        long deviceId = call.getData().optLong("deviceId", 0);
        // Only https URLs and tokens with the "vpd_" prefix are accepted; anything else is
        // rejected before prefs are touched.
        if (apiUrl == null || !apiUrl.startsWith("https://")
                || deviceToken == null || !deviceToken.startsWith("vpd_")) {
            call.reject("Datos de vinculación inválidos", "datos_invalidos");
            return;
        }
        GuardPrefs prefs = new GuardPrefs(getContext());
        // Calling again with the same token is allowed and rewrites the pairing; only a different
        // token on a configured device is refused.
        boolean alreadyLinked = prefs.configured() && !deviceToken.equals(prefs.deviceToken());
        if (alreadyLinked) {
            // Un celular ya vinculado no acepta otro token desde aquí; hay que retirarlo primero.
            call.reject("Este celular ya está vinculado a una cuenta. Retíralo desde la app para volver a vincularlo.", "ya_vinculado");
            return;
        }
        prefs.configure(apiUrl, deviceToken, deviceId);
        // Sync state is reset before the first run so it starts fresh with the new pairing.
        GuardSync.reset();
        // Primera sincronización inmediata en segundo plano.
        Context app = getContext().getApplicationContext();
        // The application context is used so the thread does not hold on to the Activity. The call
        // resolves right away without waiting for the sync.
        new Thread(() -> GuardSync.run(app)).start();
        call.resolve();
    }

    @PluginMethod
    public void startVpn(PluginCall call) {
        Intent intent = VpnService.prepare(getContext());
        if (intent != null) {
            // The string "vpnPermission" must match the callback method's name, because Capacitor
            // routes the result by that name.
            startActivityForResult(call, intent, "vpnPermission");
        } else {
            GuardVpnService.start(getContext());
            call.resolve();
        }
    }

    @ActivityCallback
    private void vpnPermission(PluginCall call, ActivityResult result) {
        // The saved call can be null if it was lost, for example when the Activity was recreated,
        // so there is nothing to answer.
        if (call == null) return;
        if (result.getResultCode() == Activity.RESULT_OK) {
            GuardVpnService.start(getContext());
            call.resolve();
        } else {
            call.reject("No se dio el permiso de VPN", "sin_permiso");
        }
    }

    @PluginMethod
    public void requestDeviceAdmin(PluginCall call) {
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,
                new ComponentName(getContext(), GuardAdminReceiver.class));
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                "Si alguien intenta desinstalar Vital Purity, tu aliado recibirá un aviso.");
        startActivityForResult(call, intent, "adminResult");
    }

    @ActivityCallback
    private void adminResult(PluginCall call, ActivityResult result) {
        if (call == null) return;
        // Resolves whatever the user chose; the real outcome is seen later through deviceAdmin in
        // status.
        call.resolve();
    }

    @PluginMethod
    public void openAccessibilitySettings(PluginCall call) {
        open(call, new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
    }

    @PluginMethod
    public void openVpnSettings(PluginCall call) {
        open(call, new Intent(Settings.ACTION_VPN_SETTINGS));
    }

    @PluginMethod
    public void openPrivateDnsSettings(PluginCall call) {
        open(call, new Intent(Settings.ACTION_WIRELESS_SETTINGS));
    }

    @PluginMethod
    public void requestBatteryUnrestricted(PluginCall call) {
        try {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + getContext().getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            // Si la pantalla directa no abre, se usa la lista general de optimización de batería.
            open(call, new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
        }
    }

    @PluginMethod
    public void openAppSettings(PluginCall call) {
        open(call, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getContext().getPackageName())));
    }

    private void open(PluginCall call, Intent intent) {
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            // Covers startActivity failures such as no Activity handling the intent.
            call.reject("No se pudo abrir los ajustes del sistema");
        }
    }

    @PluginMethod
    public void checkUpdate(PluginCall call) {
        // Resolve and reject are called from this background thread.
        new Thread(() -> {
            try {
                JSONObject latest = Updater.latest();
                JSObject out = new JSObject();
                out.put("available", Updater.isNewer(getContext(), latest));
                out.put("versionName", latest.optString("versionName"));
                out.put("versionCode", latest.optLong("versionCode"));
                call.resolve(out);
            } catch (Exception e) {
                call.reject("No se pudo consultar la versión vigente");
            }
        }).start();
    }

    @PluginMethod
    public void installUpdate(PluginCall call) {
        new Thread(() -> {
            try {
                Updater.install(getContext());
                call.resolve();
            } catch (Exception e) {
                // Messages thrown by Updater reach JavaScript as the reject text.
                call.reject(e.getMessage());
            }
        }).start();
    }
}

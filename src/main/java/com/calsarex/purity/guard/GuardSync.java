package com.calsarex.purity.guard;

import android.content.Context;
import android.util.Log;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * El latido de Guard. Lo llama el túnel cada minuto mientras corre: revisa
 * las listas, sincroniza la política, informa el estado y envía los eventos.
 */
public final class GuardSync {

    private static final String TAG = "VitalGuard";
    /**
     * Counts calls to run(). At one call a minute, tick % N == 0 fires every N minutes, and tick 0
     * fires every periodic step on the first run.
     */
    private static int tick = 0;

    public static synchronized void run(Context context) {
        GuardState.ensureLoaded(context);
        GuardPrefs prefs = new GuardPrefs(context);

        checkTamper(context, prefs);

        // Las listas se revisan por su cuenta, con o sin ally — Guard en modo
        // offline sigue filtrando.
        try {
            // Until lists exist this retries every 10 ticks. After that it checks every 360 ticks,
            // which is 6 hours at one tick a minute.
            boolean due = GuardState.listVersion() == null
                ? tick % 10 == 0    // sin listas todavía: reintenta seguido
                : tick % 360 == 0;  // ~6 h entre revisiones
            if (due) ListUpdater.update(context, false);
        } catch (Exception e) {
            Log.w(TAG, "listas: " + e.getMessage());
        }

        if (prefs.configured()) {
            ApiClient api = new ApiClient(prefs);
            try {
                if (tick % 5 == 0) syncPolicy(context, api);
                if (tick % 15 == 0) heartbeat(context, api);
                flush(context, api);
            } catch (ApiClient.Unauthorized e) {
                // An Unauthorized from policy, heartbeat or flush unlinks the device. Any other
                // exception is only logged.
                prefs.unlink();
            } catch (Exception e) {
                Log.w(TAG, "sincronización: " + e.getMessage());
            }
        }
        // The counter advances even when a step threw, so a failing step waits for its next slot
        // instead of retrying every minute.
        tick++;
    }

    /** Reinicia el contador del latido. */
    public static synchronized void reset() {
        tick = 0;
    }

    /** Deja un evento si la accesibilidad estaba activa y ya no lo está. */
    static void checkTamper(Context context, GuardPrefs prefs) {
        boolean accessibility = GuardChecks.accessibilityEnabled(context);
        // Only a change from enabled to disabled is reported. The flag is saved on every run, so a
        // given loss is reported once, and a first run with it already off reports nothing.
        if (prefs.flag("seenAccessibility") && !accessibility) {
            EventQueue.add(context, "tamper_accessibility_off",
                null, null, null);
        }
        prefs.setFlag("seenAccessibility", accessibility);
    }

    static void syncPolicy(Context context, ApiClient api) throws Exception {
        JSONObject body = api.policy(GuardState.policy().version);
        if (body == null) return;
        GuardState.setPolicy(context, PolicyJson.parse(body), body.toString());
    }

    static void heartbeat(Context context, ApiClient api) throws Exception {
        JSONObject status = new JSONObject();
        status.put("vpn", GuardState.vpnRunning);
        status.put("accessibility", GuardChecks.accessibilityEnabled(context));
        status.put("deviceAdmin", GuardChecks.deviceAdmin(context));

        JSONObject response = api.heartbeat(status, GuardState.listVersion(),
            GuardState.policy().version, "android-" + GuardChecks.appVersion(context));

        // A policy version that differs from the local one triggers a sync now instead of waiting
        // for the next 5-tick slot.
        if (response.has("policyVersion")
                && response.optLong("policyVersion") != GuardState.policy().version) {
            syncPolicy(context, api);
        }
        // With the null fallback, a response without listVersion never triggers an update.
        String listVersion = response.optString("listVersion", null);
        if (listVersion != null && !listVersion.equals(GuardState.listVersion())) {
            try {
                ListUpdater.update(context, false);
            } catch (Exception e) {
                Log.w(TAG, "listas: " + e.getMessage());
            }
        }
    }

    /**
     * Envía la cola en lotes de 200 y la vacía solo de lo efectivamente
     * enviado: un evento que llegó al mismo tiempo que el envío no se pierde.
     */
    public static synchronized void flush(Context context, ApiClient api) throws Exception {
        List<String> all = EventQueue.readAll(context);
        int sent = 0;
        // 450 queued events go out as 200, 200 and 50. If any batch throws, nothing is dropped, so
        // batches already sent go out again next time.
        for (int start = 0; start < all.size(); start += 200) {
            JSONArray batch = new JSONArray();
            for (int i = start; i < Math.min(all.size(), start + 200); i++) {
                batch.put(new JSONObject(all.get(i)));
            }
            api.events(batch);
            sent += batch.length();
        }
        if (sent > 0) EventQueue.dropFirst(context, sent);
    }

    /** Un envío oportunista al instante — usado al perder la VPN. */
    public static void flushSoon(Context context) {
        // Uses the application context because the thread can outlive the service that is shutting
        // down in onRevoke.
        Context app = context.getApplicationContext();
        new Thread(() -> {
            GuardPrefs prefs = new GuardPrefs(app);
            if (!prefs.configured()) return;
            try { flush(app, new ApiClient(prefs)); } catch (Exception ignored) { }
        }).start();
    }
}

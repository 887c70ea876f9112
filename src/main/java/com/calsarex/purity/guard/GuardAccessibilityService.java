package com.calsarex.purity.guard;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.net.VpnService;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Servicio de accesibilidad: mantiene vivo el VPN, bloquea apps según el
 * nivel y lee la barra de direcciones de navegadores conocidos para
 * bloquear sitios y búsquedas con el mismo FilterEngine.
 */
public class GuardAccessibilityService extends AccessibilityService {

    /** app del navegador → id (con paquete) de su campo de URL. */
    static final Map<String, String> URL_BARS = new HashMap<>();

    static {
        // Keys are package names. Values are full "package:id/name" ids, as
        // findAccessibilityNodeInfosByViewId expects.
        URL_BARS.put("com.android.chrome", "com.android.chrome:id/url_bar");
        URL_BARS.put("com.chrome.beta", "com.chrome.beta:id/url_bar");
        URL_BARS.put("com.sec.android.app.sbrowser",
                "com.sec.android.app.sbrowser:id/location_bar_edit_text");
        URL_BARS.put("org.mozilla.firefox",
                "org.mozilla.firefox:id/mozac_browser_toolbar_url_view");
        URL_BARS.put("com.microsoft.emmx", "com.microsoft.emmx:id/url_bar");
        URL_BARS.put("com.opera.browser", "com.opera.browser:id/url_field");
        URL_BARS.put("com.brave.browser", "com.brave.browser:id/url_bar");
        URL_BARS.put("com.duckduckgo.mobile.android",
                "com.duckduckgo.mobile.android:id/omnibarTextInput");
    }

    /**
     * This timestamp drives the 3 s debounce in block and is kept per service instance.
     */
    private long lastBlockAt = 0;

    @Override
    protected void onServiceConnected() {
        // State is loaded before the first event arrives; ensureLoaded returns at once on later
        // calls.
        GuardState.ensureLoaded(this);
        new GuardPrefs(this).setFlag("seenAccessibility", true);
        keepVpnAlive();
    }

    /**
     * Rearranca el VPN si no está en marcha, la app está configurada y
     * tiene permiso VPN; ante cualquier fallo se reintenta en el
     * siguiente evento.
     */
    private void keepVpnAlive() {
        long now = System.currentTimeMillis();
        if (GuardState.vpnRunning) return;
        // This pre-check assumes a configured, authorized, stopped VPN, so VpnService.prepare is
        // only called when the cadence would allow a restart.
        if (!VpnWatch.shouldRestart(true, true, false, now,
                GuardState.lastVpnRestart)) return;
        boolean authorized;
        try {
            // prepare returns null once VPN consent exists. A consent intent means the user must
            // still approve, so it counts as not authorized.
            authorized = VpnService.prepare(this) == null;
        } catch (Exception e) {
            authorized = false;
        }
        // Todo el juicio, incluida la cadencia, vive en VpnWatch.
        if (!VpnWatch.shouldRestart(new GuardPrefs(this).configured(),
                authorized, GuardState.vpnRunning, now,
                GuardState.lastVpnRestart)) return;
        // The time is stored before starting, so a failed start still counts toward the cadence.
        GuardState.lastVpnRestart = now;
        try {
            GuardVpnService.start(this);
        } catch (Exception e) {
            // Si no arranca, el siguiente evento reintentará.
        }
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // This runs on every event, even ones ignored below, so each event is a chance to restart
        // the VPN.
        keepVpnAlive();
        if (event == null || event.getPackageName() == null) return;
        final String pkg = event.getPackageName().toString();
        // Skipping the own package also keeps the block screen from triggering blocks itself.
        if (pkg.equals(getPackageName())) return; // no auditarse a uno mismo

        final Policy policy = GuardState.policy();
        final int level = policy.effectiveLevel(Calendar.getInstance());

        // Bloqueo de apps: sólo a partir del nivel 3 (calendario incluido).
        if (level >= 3 && policy.blockedApps.contains(pkg)) {
            block("app", null, level, "Esta app está bloqueada en tu nivel de protección.");
            return;
        }

        final String barId = URL_BARS.get(pkg);
        if (barId == null) return; // app no supervisada: no se observa

        final AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root == null) return;
        List<AccessibilityNodeInfo> nodes = root.findAccessibilityNodeInfosByViewId(barId);
        if (nodes == null || nodes.isEmpty()) return;
        // Only the first matching node is read.
        CharSequence text = nodes.get(0).getText();
        if (text == null || text.length() == 0) return;
        final String raw = text.toString();

        final String host = FilterEngine.hostOf(raw);
        if (host != null) {
            // Bloqueo por dominio con el nivel que rija ahora (incluido calendario).
            FilterEngine.Decision d = GuardState.engine().decide(host, level, false);
            if (d.kind == FilterEngine.Kind.BLOCK) {
                block(d.category, host, level, "Este sitio está bloqueado.");
                return;
            }
        }

        // Las palabras clave sólo se comprueban a partir del nivel 2.
        if (level < 2) return;
        // Normaliza sin tildes, palabra a palabra, y busca con delimitadores.
        final String query =
                " " + GuardState.fold(raw).replaceAll("[^a-z0-9]+", " ") + " ";
        for (String keyword : GuardState.keywords()) {
            String needle =
                    " " + keyword.replaceAll("[^a-z0-9]+", " ").trim() + " ";
            // Palabras de ≤1 carácter no cuentan.
            if (needle.trim().length() > 1 && query.contains(needle)) {
                // Keyword hits are logged as sugerente; host may be null here.
                block("sugerente", host, level, "Esta búsqueda está bloqueada.");
                return;
            }
        }
    }

    private void block(String category, String host, int level, String message) {
        long now = System.currentTimeMillis();
        // Within 3000 ms of a block, further blocks are dropped entirely, including their events.
        if (now - lastBlockAt < 3000) return; // anti-rebote de eventos seguidos
        lastBlockAt = now;

        // Saca al usuario de la app/sitio denegado y deja la traza.
        performGlobalAction(GLOBAL_ACTION_BACK);
        EventQueue.add(this, "blocked", category, host, level);

        Intent intent = new Intent(this, BlockActivity.class);
        // NEW_TASK is required to start an activity from a service context. CLEAR_TOP reuses an
        // existing BlockActivity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("message", message);
        startActivity(intent);
    }

    @Override
    public void onInterrupt() {
        // Sin recursos persistentes que liberar.
    }
}

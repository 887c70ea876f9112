package com.calsarex.purity.guard;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Configuración local: adónde sincronizar, con qué token, la política
 * guardada y marcas/tiempos varios.
 */
public final class GuardPrefs {

    /** Recurso de listas por defecto. */
    public static final String DEFAULT_LISTS_URL =
            "https://filter-lists.example";

    /** Recurso de descargas de la app. */
    public static final String DOWNLOADS_URL =
            "https://app-downloads.example";

    /** IPs fijadas del resolver de control (DoH y DNS-53) por defecto. */
    public static final String DEFAULT_RESOLVER_ADDRESSES = "1.1.1.3,1.0.0.3";

    private final SharedPreferences prefs;

    public GuardPrefs(Context c) {
        // The application context keeps these prefs from holding an Activity alive.
        prefs = c.getApplicationContext().getSharedPreferences("vital_guard", Context.MODE_PRIVATE);
    }

    public boolean configured() {
        // Both token and URL are required. deviceId is not checked and reads 0 when absent.
        return deviceToken() != null && apiUrl() != null;
    }

    public String apiUrl() {
        return prefs.getString("apiUrl", null);
    }

    public String deviceToken() {
        return prefs.getString("deviceToken", null);
    }

    public long deviceId() {
        return prefs.getLong("deviceId", 0);
    }

    /** Recurso de listas: el guardado o, por defecto, el compartido. */
    public String listsUrl() {
        // The default applies only while the key is absent; a stored value always wins.
        return prefs.getString("listsUrl", DEFAULT_LISTS_URL);
    }

    /** IPs del resolver: las guardadas o, por defecto, las públicas. */
    public String resolverAddresses() {
        return prefs.getString("resolverAddresses", DEFAULT_RESOLVER_ADDRESSES);
    }

    public void configure(String apiUrl, String deviceToken, long deviceId) {
        // apply writes to disk asynchronously, but reads through the same prefs see the new values
        // at once.
        prefs.edit()
                .putString("apiUrl", apiUrl)
                .putString("deviceToken", deviceToken)
                .putLong("deviceId", deviceId)
                .apply();
    }

    /** Olvida el vínculo con el backend. */
    public void unlink() {
        // All three keys go together, so configured() becomes false.
        prefs.edit().remove("apiUrl").remove("deviceToken").remove("deviceId").apply();
    }

    /** Última política guardada, en JSON crudo. */
    public String policyJson() {
        return prefs.getString("policy", null);
    }

    public void savePolicyJson(String json) {
        prefs.edit().putString("policy", json).apply();
    }

    public boolean flag(String key) {
        // Unknown keys read as false.
        return prefs.getBoolean(key, false);
    }

    public void setFlag(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public long time(String key) {
        // Unknown keys read as 0.
        return prefs.getLong(key, 0);
    }

    public void setTime(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }
}

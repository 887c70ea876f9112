package com.calsarex.purity.guard;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/** Cliente mínimo de la API del dispositivo. */
public final class ApiClient {

    public static final class Unauthorized extends Exception {
        Unauthorized() { super("El dispositivo fue retirado o su token no es válido"); }
    }

    private static final class Res { final int code; final String body;
        Res(int c, String b) { code = c; body = b; } }

    private final String base;
    private final String auth;

    public ApiClient(GuardPrefs p) {
        this.base = p.apiUrl().replaceAll("/+$", "");
        this.auth = "Device " + p.deviceToken();
    }

    private Res send(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(20000);
        c.setReadTimeout(60000);
        c.setRequestProperty("Authorization", auth);
        c.setRequestProperty("Accept", "application/json");
        try {
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream os = c.getOutputStream()) {
                    os.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = c.getResponseCode();
            if (code == 401) throw new Unauthorized();
            String out = "";
            if (code >= 200 && code < 300) out = new String(ListUpdater.readAll(c.getInputStream()), StandardCharsets.UTF_8);
            else if (code != 304) throw new Exception("La API respondió " + code);
            return new Res(code, out);
        } finally {
            c.disconnect();
        }
    }

    /** Heartbeat autenticado. */
    public JSONObject heartbeat(JSONObject protection, String listVersion, long policyVer, String appVersion) throws Exception {
        JSONObject body = new JSONObject();
        body.put("protection", protection);
        body.put("appVersion", appVersion);
        if (listVersion != null) body.put("listVersion", listVersion);
        body.put("policyVersion", policyVer);
        Res r = send("POST", "/v1/device/heartbeat", body);
        return new JSONObject(r.body);
    }

    /** Política actual. Null si no cambió (304). */
    public JSONObject policy(long since) throws Exception {
        Res r = send("GET", "/v1/device/policy?since=" + since, null);
        if (r.code == 304) return null;
        return new JSONObject(r.body).getJSONObject("policy");
    }

    /** Envía un lote de eventos. */
    public void events(JSONArray events) throws Exception {
        JSONObject body = new JSONObject();
        body.put("events", events);
        send("POST", "/v1/device/events", body);
    }
}

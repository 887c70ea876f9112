/*
 * Test helper: starts MainActivity as Android does and talks to Capacitor's bridge the way the
 * page script does, through the "androidBridge" JavaScript interface, reading the answer that the
 * bridge evaluates in the WebView. The WebView package is the host's: Robolectric has no WebView
 * provider, so a current Chrome version is set as the installed one.
 */
package com.calsarex.purity.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.calsarex.purity.MainActivity;
import com.getcapacitor.JSObject;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

public final class Page {

    private static final AtomicInteger ids = new AtomicInteger();

    private Page() {}

    public static MainActivity start() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.6778.200";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The options of a configure call, as the page sends them when it pairs the phone. */
    public static JSObject pairing(String apiUrl, String deviceToken, long deviceId) {
        JSObject o = new JSObject();
        o.put("apiUrl", apiUrl);
        o.put("deviceToken", deviceToken);
        o.put("deviceId", deviceId);
        return o;
    }

    /** Sends one plugin call and returns what the bridge answers: success, data or error. */
    public static JSONObject call(MainActivity activity, String method, JSObject options) throws Exception {
        return answer(activity, send(activity, method, options));
    }

    /** Sends one plugin call as page script does; returns its callback id. */
    public static String send(MainActivity activity, String method, JSObject options) throws Exception {
        Object handler = shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        String callbackId = "cb" + ids.incrementAndGet();
        JSONObject message = new JSONObject()
                .put("type", "message")
                .put("callbackId", callbackId)
                .put("pluginId", "VitalGuard")
                .put("methodName", method)
                .put("options", options == null ? new JSObject() : options);
        handler.getClass().getMethod("postMessage", String.class).invoke(handler, message.toString());
        return callbackId;
    }

    /** Runs the main looper until the bridge answers the call, and returns that answer. */
    public static JSONObject answer(MainActivity activity, String callbackId) throws Exception {
        WebView webView = activity.getBridge().getWebView();
        long deadline = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.contains("\"callbackId\":\"" + callbackId + "\"")) {
                return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer to " + callbackId);
    }

    /** Runs the main looper until the plugin has started a screen for its result. */
    public static Intent startedForResult(MainActivity activity) throws Exception {
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            if (started != null) return started.intent;
            Thread.sleep(10);
        }
        throw new AssertionError("no screen started for a result");
    }
}

/*
 * The README's start: brings up the stand-in servers (stubs/), launches MainActivity under
 * Robolectric, its host here, as Android starts the launcher activity, pairs it with the device
 * API stand-in the way the page does, and prints what Capacitor's bridge answers.
 * Run it with: mvn -B -ntp test -Dtest=StartApp
 */
package com.calsarex.purity;

import com.calsarex.purity.host.Page;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.DeviceApi;
import stubs.DownloadHost;
import stubs.ListHost;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        try (DeviceApi api = new DeviceApi("vpd_start"); ListHost lists = new ListHost();
             DownloadHost downloads = new DownloadHost()) {
            api.policy = new JSONObject("{\"version\":1,\"level\":2}");
            lists.publish("1", Map.of("explicito", "blocked.example\n"), "", new JSONObject("{\"es\":[]}"));
            downloads.publish(1, "1.0.0", new byte[0]);
            MainActivity activity = Page.start();
            activity.getSharedPreferences("vital_guard", 0).edit().putString("listsUrl", lists.url()).commit();
            System.out.println("VitalGuard registered: " + (activity.getBridge().getPlugin("VitalGuard") != null));
            System.out.println("configure -> " + Page.call(activity, "configure", Page.pairing(api.url(), "vpd_start", 1)));
            for (int i = 0; i < 500 && api.lastHeartbeat == null; i++) Thread.sleep(10);
            System.out.println("status -> " + Page.call(activity, "status", null).toString(2));
            System.out.println("checkUpdate -> " + Page.call(activity, "checkUpdate", null));
        }
    }
}

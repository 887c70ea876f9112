package com.calsarex.purity.guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.calsarex.purity.MainActivity;
import com.calsarex.purity.host.Page;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.DeviceApi;
import stubs.ListHost;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    private final Context c = RuntimeEnvironment.getApplication();

    @Before
    public void fresh() {
        GuardState.setPolicy(c, new Policy(), "{}");
        GuardSync.reset();
    }

    private static void await(java.util.function.BooleanSupplier done) throws Exception {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void configurePairsAndTheFirstSyncReachesTheApi() throws Exception {
        try (DeviceApi api = new DeviceApi("vpd_good")) {
            api.policy = new JSONObject("{\"version\":3,\"level\":2}");
            MainActivity activity = Page.start();
            assertTrue(Page.call(activity, "configure", Page.pairing(api.url(), "vpd_good", 7)).getBoolean("success"));
            assertEquals(7, new GuardPrefs(c).deviceId());
            await(() -> api.lastHeartbeat != null && GuardState.policy().version == 3);
            assertEquals(2, GuardState.policy().level);
        }
    }

    @Test
    public void syncFlushesInBatchesFollowsHeartbeatsReportsTamperAndUnlinksOn401() throws Exception {
        String service = "com.calsarex.purity/.guard.GuardAccessibilityService";
        Settings.Secure.putString(c.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, service);
        try (DeviceApi api = new DeviceApi("vpd_s")) {
            new GuardPrefs(c).configure(api.url(), "vpd_s", 1);
            for (int i = 0; i < 450; i++) EventQueue.add(c, "test_event", null, null, i);
            GuardSync.run(c);
            assertEquals(3, api.batches.size());
            assertEquals(200, api.batches.get(0).length());
            assertEquals(50, api.batches.get(2).length());
            assertTrue(EventQueue.readAll(c).isEmpty());

            api.policy = new JSONObject("{\"version\":9,\"level\":3}");
            GuardSync.heartbeat(c, new ApiClient(new GuardPrefs(c)));
            assertEquals(9, GuardState.policy().version);

            Settings.Secure.putString(c.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "");
            GuardSync.run(c);
            assertTrue(api.batches.get(3).getJSONObject(0).getString("type").equals("tamper_accessibility_off"));

            api.tokens.clear();
            EventQueue.add(c, "test_event", null, null, null);
            GuardSync.run(c);
            assertFalse(new GuardPrefs(c).configured());
        }
    }

    @Test
    public void aFlushOnVpnLossDuringTheMinuteSyncLosesNoEvent() throws Exception {
        try (DeviceApi api = new DeviceApi("vpd_f")) {
            new GuardPrefs(c).configure(api.url(), "vpd_f", 1);
            EventQueue.add(c, "test_event", null, null, 1);
            api.hold = new CountDownLatch(1);
            Thread sync = new Thread(() -> GuardSync.run(c));
            sync.start();
            assertTrue(api.arrived.tryAcquire(10, TimeUnit.SECONDS));
            GuardSync.flushSoon(c);
            api.arrived.tryAcquire(1, TimeUnit.SECONDS);
            EventQueue.add(c, "test_event", null, null, 2);
            api.hold.countDown();
            sync.join();
            await(() -> EventQueue.readAll(c).isEmpty());
            JSONArray last = api.batches.get(api.batches.size() - 1);
            assertEquals(2, last.getJSONObject(last.length() - 1).getInt("level"));
        }
    }

    private void network(int type) {
        shadowOf(c.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void listUpdateVerifiesActivatesKeepsOnBadHashAndSkipsMetered() throws Exception {
        try (ListHost host = new ListHost()) {
            c.getSharedPreferences("vital_guard", 0).edit().putString("listsUrl", host.url() + "/").commit();
            network(ConnectivityManager.TYPE_WIFI);
            host.publish("v1", Map.of("explicito", "listed.test\nother.test\n"), "", new JSONObject("{\"es\":[\"x\"]}"));
            assertTrue(ListUpdater.update(c, false));
            assertEquals("v1", GuardState.listVersion());
            assertEquals(2, GuardState.listEntries());
            assertEquals("explicito", GuardState.engine().decide("www.listed.test", 1, false).category);
            assertNotNull(GuardState.keywords().get(0));

            host.publish("v2", Map.of("explicito", "new.test\n"), "", new JSONObject());
            host.replace("/v2/evasion.txt.gz", new byte[] {1, 2, 3});
            try {
                ListUpdater.update(c, false);
                fail("a list that does not match its SHA-256 was taken");
            } catch (Exception expected) {
                assertEquals("v1", ListUpdater.localVersion(c));
            }

            host.publish("v3", Map.of("explicito", "new.test\n"), "", new JSONObject());
            network(ConnectivityManager.TYPE_MOBILE);
            assertFalse(ListUpdater.update(c, false));
            assertEquals("v1", ListUpdater.localVersion(c));
        }
    }
}

package com.calsarex.purity.guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.calsarex.purity.host.HostAccessibilityNodeInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAccessibilityNodeInfo.class)
public class GuardAccessibilityServiceTest {

    private Context context;
    private ShadowApplication app;

    static void write(File file, String text, boolean gzip) throws Exception {
        file.getParentFile().mkdirs();
        try (OutputStream out = gzip ? new GZIPOutputStream(new FileOutputStream(file)) : new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Before
    public void lists() throws Exception {
        context = RuntimeEnvironment.getApplication();
        app = shadowOf(RuntimeEnvironment.getApplication());
        File dir = GuardState.listsDir(context);
        write(new File(dir, "explicito.txt.gz"), "listed-host.test\n", true);
        write(new File(dir, "palabras-clave.json"), "{\"es\":[\"tentación\"]}", false);
        write(new File(dir, "version.txt"), "v1", false);
        GuardState.reloadLists(context);
        GuardState.vpnRunning = true;
    }

    private static void level(Context c, int level) {
        String json = "{\"level\":" + level + ",\"blockedApps\":[\"com.blocked.app\"]}";
        GuardState.setPolicy(c, PolicyJson.parse(json), json);
    }

    private GuardAccessibilityService service() {
        GuardAccessibilityService service = Robolectric.setupService(GuardAccessibilityService.class);
        service.onServiceConnected();
        return service;
    }

    /** An event from a browser whose URL bar shows the given text (null: any other app). */
    private static boolean see(GuardAccessibilityService service, String pkg, String urlBar) {
        if (urlBar != null) {
            AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
            AccessibilityNodeInfo bar = AccessibilityNodeInfo.obtain();
            bar.setViewIdResourceName(GuardAccessibilityService.URL_BARS.get(pkg));
            bar.setText(urlBar);
            ((HostAccessibilityNodeInfo) org.robolectric.shadow.api.Shadow.extract(root)).addChild(bar);
            shadowOf(service).setRootInActiveWindow(root);
        }
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        event.setPackageName(pkg);
        int before = shadowOf(service).getGlobalActionsPerformed().size();
        service.onAccessibilityEvent(event);
        List<Integer> actions = shadowOf(service).getGlobalActionsPerformed();
        return actions.size() > before && actions.get(before) == AccessibilityService.GLOBAL_ACTION_BACK;
    }

    @Test
    public void blocksAListedSiteWithBackEventAndBlockScreen() {
        level(context, 1);
        GuardAccessibilityService service = service();
        assertTrue(see(service, "com.android.chrome", "https://www.listed-host.test/page"));
        assertTrue(EventQueue.readAll(context).get(0).contains("\"domain\":\"www.listed-host.test\""));
        Intent screen = shadowOf(service).getNextStartedActivity();
        assertEquals(BlockActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("Este sitio está bloqueado.", screen.getStringExtra("message"));
        assertTrue("3 s debounce", !see(service, "com.android.chrome", "https://listed-host.test/"));
    }

    @Test
    public void appsFromLevelThreeAndKeywordsFromLevelTwo() {
        level(context, 2);
        assertTrue(!see(service(), "com.blocked.app", null));
        assertTrue(see(service(), "com.android.chrome", "google.com/search?q=una TENTACIÓN hoy"));
        assertTrue(!see(service(), "com.android.chrome", "google.com/search?q=tentaciones"));
        level(context, 3);
        assertTrue(see(service(), "com.blocked.app", null));
        level(context, 1);
        assertTrue(!see(service(), "com.android.chrome", "google.com/search?q=tentacion"));
    }

    @Test
    public void restartsTheVpnWhenDownPairedAndPermitted() {
        GuardState.vpnRunning = false;
        GuardState.lastVpnRestart = 0;
        new GuardPrefs(context).configure("https://127.0.0.1:1", "vpd_a", 1);
        ShadowVpnService.setPrepareResult(null);
        see(service(), "com.other.app", null);
        assertEquals(GuardVpnService.class.getName(), app.getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void itsConfigLetsItReadWindowContentAndViewIds() throws Exception {
        XmlResourceParser xml = context.getResources().getXml(context.getResources()
                .getIdentifier("accessibility_config", "xml", context.getPackageName()));
        while (xml.next() != XmlResourceParser.START_TAG) { }
        assertTrue(xml.getAttributeBooleanValue("http://schemas.android.com/apk/res/android", "canRetrieveWindowContent", false));
        int flags = xml.getAttributeIntValue("http://schemas.android.com/apk/res/android", "accessibilityFlags", 0);
        assertEquals(0x10, flags & 0x10);
    }
}

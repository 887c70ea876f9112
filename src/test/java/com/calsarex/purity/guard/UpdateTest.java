package com.calsarex.purity.guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;

import com.calsarex.purity.MainActivity;
import com.calsarex.purity.host.Page;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;

import stubs.DownloadHost;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    private static final byte[] APK = "an apk".getBytes();
    private DownloadHost host;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        host = new DownloadHost();
        activity = Page.start();
    }

    @After
    public void stop() {
        host.close();
    }

    /** What the host reads from an APK's archive: its package and signer. */
    private static PackageInfo signed(String pkg, String signer) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(new Signature[] {new Signature(signer.getBytes())});
        return info;
    }

    private String install(String pkg) throws Exception {
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        pm.setPackageArchiveInfo(new File(activity.getCacheDir(), "vital-purity-update.apk").getPath(), signed(pkg, "ours"));
        JSONObject answer = Page.call(activity, "installUpdate", null);
        return answer.getBoolean("success") ? "ok" : answer.getJSONObject("error").getString("message");
    }

    @Test
    public void checkUpdateTellsWhetherTheHostHasANewerVersion() throws Exception {
        host.publish(2, "1.1.0", APK);
        JSONObject data = Page.call(activity, "checkUpdate", null).getJSONObject("data");
        assertTrue(data.getBoolean("available"));
        assertEquals("1.1.0", data.getString("versionName"));
        assertEquals(2, data.getLong("versionCode"));
        host.publish(1, "1.0.0", APK);
        assertFalse(Page.call(activity, "checkUpdate", null).getJSONObject("data").getBoolean("available"));
    }

    @Test
    public void installUpdateChecksTheDownloadThenOpensTheInstaller() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        pm.getInternalMutablePackageInfo("com.calsarex.purity").signingInfo = signed("com.calsarex.purity", "ours").signingInfo;
        host.publish(2, "1.1.0", APK);

        pm.setCanRequestPackageInstalls(false);
        assertEquals("Permite instalar actualizaciones de Vital Purity y vuelve a intentarlo", install("com.calsarex.purity"));
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, app.getNextStartedActivity().getAction());

        pm.setCanRequestPackageInstalls(true);
        assertEquals("El archivo descargado no es Vital Purity", install("com.other.app"));
        assertEquals("ok", install("com.calsarex.purity"));
        Intent installer = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("content://com.calsarex.purity.fileprovider/updates/vital-purity-update.apk",
                installer.getData().toString());

        host.replace("/android/app-2.apk", "another apk".getBytes());
        assertEquals("La descarga no coincide con su SHA-256", install("com.calsarex.purity"));
    }
}

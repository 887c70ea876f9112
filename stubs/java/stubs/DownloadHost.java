/*
 * Stand-in for the app's download host (downloads.example, port 443): serves
 * /android/latest.json (versionCode, versionName, url, sha256) and the APK file it names.
 */
package stubs;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class DownloadHost extends HttpsStub {

    public DownloadHost() throws Exception {
        super("downloads.example", "127.0.4.1", 443);
    }

    public void publish(long versionCode, String versionName, byte[] apk) throws Exception {
        String path = "/android/app-" + versionCode + ".apk";
        files.put(path, apk);
        JSONObject latest = new JSONObject()
                .put("versionCode", versionCode)
                .put("versionName", versionName)
                .put("url", url() + path)
                .put("sha256", sha256(apk));
        files.put("/android/latest.json", latest.toString().getBytes(StandardCharsets.UTF_8));
    }
}

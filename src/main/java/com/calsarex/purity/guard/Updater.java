/*
 * Self-update: reads a JSON manifest, compares its versionCode with the installed one, and
 * downloads the APK it points to. The APK must match the manifest's SHA-256, carry this app's
 * package name and be signed by the same certificates as the installed copy before the system
 * installer is opened. Each failure throws an Exception whose message is shown to the user, so
 * install runs all the checks in order before anything is installed.
 */
package com.calsarex.purity.guard;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONObject;

/** Autoactualización segura: consulta latest.json, descarga, verifica SHA-256 y firma, instala. */
public final class Updater {

    public static JSONObject latest() throws Exception {
        byte[] data = ListUpdater.get("https://downloads.example/android/latest.json");
        return new JSONObject(new String(data, StandardCharsets.UTF_8));
    }

    public static boolean isNewer(Context context, JSONObject latest) {
        // A missing versionCode reads as 0, which counts as not newer.
        return latest.optLong("versionCode", 0) > GuardChecks.appVersionCode(context);
    }

    /**
     * Firmantes del paquete. Desde API 28 se leen de signingInfo si está disponible; si no, de
     * packageInfo.signatures. Se usa igual para el APK descargado y para el instalado.
     */
    @SuppressWarnings("deprecation")
    private static Signature[] signers(PackageInfo info) {
        // Arrays.equals also treats two null arrays as equal.
        if (info == null) return null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && info.signingInfo != null) {
            return info.signingInfo.getApkContentsSigners();
        }
        return info.signatures;
    }

    /** Descarga, verifica y abre el instalador del sistema. Lanza con mensaje legible si falla. */
    public static void install(Context context) throws Exception {
        JSONObject latest = latest();
        if (!isNewer(context, latest)) {
            throw new Exception("Ya tienes la última versión");
        }

        // getString throws if the manifest has no "url" or "sha256", and that aborts the install.
        byte[] apk = ListUpdater.get(latest.getString("url"));
        String actual = ListUpdater.sha256(apk);
        // This is an exact, case-sensitive string match, so the manifest hash must be written in
        // the same form that ListUpdater.sha256 returns.
        if (!actual.equals(latest.getString("sha256"))) {
            throw new Exception("La descarga no coincide con su SHA-256");
        }

        File outDir = context.getCacheDir();
        // A fixed name in the cache directory, so each attempt overwrites the previous download.
        File outFile = new File(outDir, "vital-purity-update.apk");
        try (FileOutputStream fos = new FileOutputStream(outFile)) {
            fos.write(apk);
        }

        PackageManager pm = context.getPackageManager();
        // The flag must match what signers() reads: signingInfo is only filled with
        // GET_SIGNING_CERTIFICATES, and signatures only with GET_SIGNATURES.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        @SuppressWarnings("deprecation")
        PackageInfo downloaded = pm.getPackageArchiveInfo(outFile.getAbsolutePath(), flags);
        PackageInfo installed = pm.getPackageInfo(context.getPackageName(), flags);
        // Checking the package name stops an APK of some other app, even one with the same signer,
        // from being installed through this path.
        if (downloaded == null || !context.getPackageName().equals(downloaded.packageName)) {
            throw new Exception("El archivo descargado no es Vital Purity");
        }
        // The comparison goes element by element and in order, so the downloaded signer list must
        // equal the installed one exactly.
        if (!Arrays.equals(signers(downloaded), signers(installed))) {
            throw new Exception("La actualización no está firmada por Acme Apps");
        }

        // Without permission to install packages, the user is sent to this app's settings screen,
        // and the throw ends this attempt; the user has to start the install again.
        if (!pm.canRequestPackageInstalls()) {
            Intent allow = new Intent(
                    android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + context.getPackageName()));
            allow.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(allow);
            throw new Exception("Permite instalar actualizaciones de Vital Purity y vuelve a intentarlo");
        }

        // The authority is the package name plus ".fileprovider", so the app's FileProvider
        // declaration must use that authority and expose the cache directory.
        Uri apkUri = FileProvider.getUriForFile(
                context, context.getPackageName() + ".fileprovider", outFile);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI. NEW_TASK is needed because the
        // context may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }
}

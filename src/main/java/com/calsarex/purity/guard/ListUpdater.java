package com.calsarex.purity.guard;

import android.content.Context;
import android.net.ConnectivityManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

/**
 * Descarga, verifica (SHA-256) y activa las listas del panel. Todas las listas
 * se bajan y se validan contra el checksum del manifest antes de escribir nada:
 * si una sola descarga falla, se conserva lo que ya estaba. Cada archivo se
 * escribe a un temporal y solo entonces reemplaza al anterior.
 *
 * Respeta los datos del celular: sobre una red medida no baja nada si ya tiene
 * una versión. La primera descarga (sin nada todavía) sí va por cualquier red,
 * porque no hay versión anterior que conservar.
 */
public final class ListUpdater {

    /** Los cinco TXT de dominios. permitidos.txt y palabras-clave.json aparte. */
    static final String[] NAMES =
        { "explicito", "evasion", "sugerente", "detonantes", "anuncios" };

    /** Versión de las listas instaladas, o null si Guard nunca las descargó. */
    public static String localVersion(Context context) {
        File v = new File(GuardState.listsDir(context), "version.txt");
        if (!v.exists()) return null;
        // A read error counts as no version, which allows a download even on a metered network.
        try { return new String(readAll(new FileInputStream(v)), StandardCharsets.UTF_8).trim(); }
        catch (Exception e) { return null; }
    }

    // -- HTTP -------------------------------------------------------------

    static byte[] readAll(InputStream in) throws Exception {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) > 0) out.write(buffer, 0, read);
            return out.toByteArray();
        }
    }

    static byte[] get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(60000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + connection.getResponseCode() + " en " + url);
            }
            return readAll(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    // -- verificación -----------------------------------------------------

    public static String sha256(byte[] data) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
        StringBuilder hex = new StringBuilder();
        // Produces lowercase hex, and the comparison is case-sensitive, so manifest checksums must
        // be lowercase to match.
        for (byte b : digest) hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }

    /**
     * Descarga y activa las listas. Devuelve true si instaló una versión nueva,
     * false si ya estaba al día. Salvo que {@code force} sea true, no baja nada
     * sobre una red medida si ya hay una versión instalada.
     */
    public static synchronized boolean update(Context context, boolean force) throws Exception {
        // Synchronized so the periodic check and a heartbeat-triggered update never write the same
        // files at once.
        boolean hasVersion = localVersion(context) != null;
        ConnectivityManager cm =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The metered-network skip applies only when a version exists and force is false.
        if (hasVersion && !force && cm != null && cm.isActiveNetworkMetered()) {
            return false;
        }

        // Trailing slashes are stripped so the base joins paths with exactly one '/'.
        String base = new GuardPrefs(context).listsUrl().replaceAll("/+$", "");
        JSONObject manifest = new JSONObject(new String(
            get(base + "/manifest.json"), StandardCharsets.UTF_8));
        String remote = manifest.getString("version");
        // An unchanged manifest version returns false without downloading any list.
        if (remote.equals(localVersion(context))) return false;

        // 1) bajar y verificar todo en memoria (fallo = nada se activa)
        Map<String, byte[]> downloaded = new LinkedHashMap<>();
        JSONObject lists = manifest.getJSONObject("lists");
        for (String name : NAMES) {
            // The manifest must list all five names. A missing one throws here, before anything is
            // written.
            downloaded.put(name + ".txt.gz", fetchVerified(base, lists.getJSONObject(name)));
        }
        downloaded.put("permitidos.txt.gz", fetchVerified(base, manifest.getJSONObject("allow")));
        downloaded.put("palabras-clave.json", fetchVerified(base, manifest.getJSONObject("keywords")));

        // 2) activar cada archivo (rename del temporal)
        File dir = GuardState.listsDir(context);
        if (!dir.exists() && !dir.mkdirs()) {
            throw new Exception("no se pudo crear la carpeta de listas");
        }
        for (Map.Entry<String, byte[]> entry : downloaded.entrySet()) {
            File tmp = new File(dir, entry.getKey() + ".tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(entry.getValue());
            }
            // If a rename fails midway, earlier files are already replaced, but version.txt stays
            // old, so the next run fetches the whole set again.
            if (!tmp.renameTo(new File(dir, entry.getKey()))) {
                throw new Exception("no se pudo guardar " + entry.getKey());
            }
        }
        // la versión se escribe al final: si algo falló antes, no queda "al día" a medias
        try (FileOutputStream out = new FileOutputStream(new File(dir, "version.txt"))) {
            out.write(remote.getBytes(StandardCharsets.UTF_8));
        }

        // 3) recargar el motor de inmediato
        GuardState.reloadLists(context);
        return true;
    }

    /** Baja un archivo del manifest, verifica su checksum, y si es .gz lo valida. */
    private static byte[] fetchVerified(String base, JSONObject entry) throws Exception {
        byte[] content = get(base + "/" + entry.getString("path"));
        if (!sha256(content).equals(entry.getString("sha256"))) {
            throw new Exception("una lista no coincide con su SHA-256");
        }
        if (entry.getString("path").endsWith(".gz")) {
            // asegurar que descomprime — una lista "válida" que no descomprime igual falla
            readAll(new GZIPInputStream(new ByteArrayInputStream(content)));
        }
        return content;
    }
}

/*
 * Keeps process-wide state that event handlers read without touching disk: the filter engine, the
 * policy, folded keywords, metadata about the lists, and flags for the VPN. ensureLoaded,
 * setPolicy and reloadLists are synchronized and replace whole objects in volatile fields. Readers
 * take no lock, so each read sees either the old engine or the new one. Until ensureLoaded runs,
 * callers get a default Policy and empty lists. reloadLists rebuilds the lists and keeps the
 * policy, while setPolicy keeps the lists and rebuilds only the engine.
 */
package com.calsarex.purity.guard;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Estado compartido en memoria: motor de filtrado, política, palabras clave
 * y datos de las listas, para no releer disco por cada evento.
 */
public final class GuardState {

    private GuardState() {}

    /**
     * Starts with empty lists and a default Policy, so engine() never returns null.
     */
    private static volatile FilterEngine engine =
            new FilterEngine(new FilterEngine.Lists(), new Policy());
    private static volatile Policy policy = new Policy();
    private static volatile List<String> keywords = Collections.emptyList();
    private static volatile String listVersion = null;
    private static volatile int listEntries = 0;
    /**
     * Set only at the end of ensureLoaded; nothing here resets it.
     */
    private static volatile boolean loaded = false;

    /** Estado vivo del VPN dentro de este proceso. */
    public static volatile boolean vpnRunning = false;
    /**
     * These stay null until something assigns them.
     */
    public static volatile Boolean vpnAlwaysOn = null;
    public static volatile Boolean vpnLockdown = null;
    /** Momento del último rearranque del VPN. */
    public static volatile long lastVpnRestart = 0;

    public static FilterEngine engine() {
        return engine;
    }

    public static Policy policy() {
        return policy;
    }

    public static List<String> keywords() {
        return keywords;
    }

    public static String listVersion() {
        return listVersion;
    }

    public static int listEntries() {
        return listEntries;
    }

    /** Carpeta de las listas: <files>/listas/. */
    static File listsDir(Context c) {
        return new File(c.getFilesDir(), "listas");
    }

    /** Carga inicial idempotente. */
    public static synchronized void ensureLoaded(Context c) {
        // The check runs under the class lock, so concurrent callers load only once.
        if (loaded) return;
        // The policy is parsed before the lists so that reloadLists builds the engine with it.
        policy = PolicyJson.parse(new GuardPrefs(c).policyJson());
        reloadLists(c);
        loaded = true;
    }

    /** Guarda y aplica una política nueva. */
    public static synchronized void setPolicy(Context c, Policy p, String rawJson) {
        new GuardPrefs(c).savePolicyJson(rawJson);
        policy = p;
        // Reuses the current lists and rebuilds only the personal allowlist that the engine
        // derives from the policy.
        engine = new FilterEngine(engine.lists(), p);
    }

    private static DomainSet read(File dir, String name) {
        // Each list is the file <name>.txt.gz in the lists folder. A missing or unreadable file
        // gives DomainSet.EMPTY, so one bad list does not stop the others from loading.
        File f = new File(dir, name + ".txt.gz");
        if (!f.exists()) return DomainSet.EMPTY;
        // Uses a 1 << 16 = 65536-character read buffer.
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                new GZIPInputStream(new FileInputStream(f)),
                StandardCharsets.UTF_8), 1 << 16)) {
            return DomainSet.fromReader(r);
        } catch (Exception e) {
            // Lista ilegible: se deja vacía.
            return DomainSet.EMPTY;
        }
    }

    /** Relee las listas del disco. */
    public static synchronized void reloadLists(Context c) {
        File dir = listsDir(c);
        FilterEngine.Lists fresh = new FilterEngine.Lists();
        fresh.explicito = read(dir, "explicito");
        fresh.evasion = read(dir, "evasion");
        fresh.sugerente = read(dir, "sugerente");
        fresh.detonantes = read(dir, "detonantes");
        fresh.anuncios = read(dir, "anuncios");
        // The file "permitidos" feeds the allow list, which is checked before any block list.
        fresh.allow = read(dir, "permitidos");
        engine = new FilterEngine(fresh, policy);
        // Only the explicit list is counted. listVersion is null whenever that list is empty, even
        // if other lists loaded.
        listEntries = fresh.explicito.size();
        listVersion = fresh.explicito.isEmpty() ? null : ListUpdater.localVersion(c);
        keywords = loadKeywords(new File(dir, "palabras-clave.json"));
    }

    static List<String> loadKeywords(File f) {
        List<String> out = new ArrayList<>();
        if (!f.exists()) return out;
        try (FileInputStream in = new FileInputStream(f)) {
            // The buffer is sized from the file length cast to int. The loop reads until the
            // buffer is full or end of stream, so n can end up smaller.
            byte[] buf = new byte[(int) f.length()];
            int n = 0;
            while (n < buf.length) {
                int r = in.read(buf, n, buf.length - n);
                if (r < 0) break;
                n += r;
            }
            JSONObject json = new JSONObject(new String(buf, 0, n, StandardCharsets.UTF_8));
            // Only the "es", "en" and "pt" arrays are read, in that order, and a missing array is
            // skipped. Each entry is folded to match the query text.
            for (String lang : new String[]{"es", "en", "pt"}) {
                JSONArray arr = json.optJSONArray(lang);
                if (arr == null) continue;
                for (int i = 0; i < arr.length(); i++) {
                    out.add(fold(arr.optString(i)));
                }
            }
        } catch (Exception e) { /* se devuelven las palabras ya leídas */ }
        // If parsing fails partway, the words already added are returned.
        return out;
    }

    /** Normaliza: minúsculas, sin tildes. */
    public static String fold(String s) {
        // NFD splits accented letters into a base letter plus combining marks, which \p{M}+ then
        // removes. For example, "Canción" becomes "cancion", and null becomes "".
        String n = Normalizer.normalize(s == null ? "" : s, Normalizer.Form.NFD);
        return n.replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT);
    }
}

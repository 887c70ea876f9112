/*
 * Records local events as JSON objects, one per line, in events.jsonl under the app's files
 * directory, and lets callers read them back as raw lines and remove the oldest ones once used.
 * add builds each event with a generated uid and a UTC timestamp and appends it to the file. A
 * static in-memory map drops repeats of the same type and domain inside a time window. add,
 * readAll and dropFirst all synchronize on the class, so within one process an append never
 * overlaps a read or a rewrite.
 */
package com.calsarex.purity.guard;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Cola local de eventos en un fichero JSON Lines: cada línea es un evento.
 */
public final class EventQueue {

    private static File file(Context c) {
        return new File(c.getFilesDir(), "events.jsonl");
    }

    // Anti-flood: 60 s por tipo+dominio, y un tope de 500 entradas.
    private static final Map<String, Long> recent = new HashMap<>();
    /**
     * Repeat window in milliseconds for the same type and domain: 60000 ms, which is 60 seconds.
     */
    private static final long DEDUP_MS = 60_000;

    /**
     * Creates a new formatter on each call because SimpleDateFormat instances are not thread-safe
     * and this method is not synchronized. Output is UTC to the second in the form
     * yyyy-MM-ddTHH:mm:ssZ.
     */
    static String now() {
        final SimpleDateFormat fmt =
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        return fmt.format(new Date());
    }

    public static synchronized void add(Context c, String type, String category,
                                        String domain, Integer level) {
        // Los eventos de la categoría "anuncios" se descartan en el origen.
        if ("anuncios".equals(category)) return;

        // Only events with a domain are deduplicated; events with a null domain are always
        // written. The key joins type and domain with no separator. With type "blocked" and domain
        // "x.com" stored at t=0, a repeat at t=30000 is dropped because 30000 < 60000, while one
        // at t=61000 is written.
        if (domain != null) {
            long nowMs = System.currentTimeMillis();
            String dkey = type + domain;
            Long last = recent.get(dkey);
            if (last != null && nowMs - last < DEDUP_MS) return; // ya anotado hace poco
            // Once the map holds more than 500 keys, it is emptied entirely. This loses all dedup
            // history, so a recent repeat can be written again.
            if (recent.size() > 500) recent.clear();
            recent.put(dkey, nowMs);
        }
        try {
            JSONObject ev = new JSONObject();
            // The uid is "and-" followed by the first 24 hex digits of a random UUID with its
            // dashes removed, 28 characters in total.
            ev.put("uid", "and-" + UUID.randomUUID().toString()
                    .replace("-", "").substring(0, 24));
            ev.put("type", type);
            if (category != null) ev.put("category", category);
            if (domain != null) ev.put("domain", domain);
            if (level != null) ev.put("level", level);
            ev.put("occurredAt", now());
            // Opens the file in append mode, and the newline ends each event so readAll sees
            // exactly one event per line.
            try (Writer wr = new OutputStreamWriter(
                    new FileOutputStream(file(c), true), StandardCharsets.UTF_8)) {
                wr.write(ev.toString());
                wr.write('\n');
            }
        } catch (Exception e) {
            // La telemetría nunca debe tumbar la protección.
        }
    }

    /**
     * Returns the non-blank lines in file order, or an empty list when the file does not exist. If
     * a read error occurs partway, the lines read before it are still returned.
     */
    public static synchronized List<String> readAll(Context c) {
        final List<String> lines = new ArrayList<>();
        final File f = file(c);
        if (!f.exists()) return lines;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                new FileInputStream(f), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                if (!line.trim().isEmpty()) lines.add(line);
            }
        } catch (Exception e) {
            // Lo ya leído se sirve.
        }
        return lines;
    }

    /** Quita del inicio los primeros {@code count} eventos. */
    public static synchronized void dropFirst(Context c, int count) {
        // Calls readAll while already holding the class lock, which Java allows because the lock
        // is reentrant. The file is truncated when the writer opens it, before any line is written
        // back.
        final List<String> lines = readAll(c);
        try (Writer wr = new OutputStreamWriter(
                new FileOutputStream(file(c), false), StandardCharsets.UTF_8)) {
            for (int i = count; i < lines.size(); i++) {
                wr.write(lines.get(i));
                wr.write('\n');
            }
        } catch (Exception e) {
            // Si no se puede reescribir, se ignora.
        }
    }
}

package com.calsarex.purity.guard;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Conjunto de dominios almacenado de forma compacta (solo hashes FNV-1a de 64 bits, ordenados).
 * Un dominio se normaliza, se hashea y se busca con búsqueda binaria. Sin dependencias de Android.
 */
public final class DomainSet {

    private final long[] hashes; // ordenados ascendentes, sin duplicados

    private DomainSet(long[] h) { hashes = h; }

    public static final DomainSet EMPTY = new DomainSet(new long[0]);

    private static final long FNV_OFFSET = 0xCBF29CE484222325L;
    private static final long FNV_PRIME = 0x100000001B3L;

    /** Hash FNV-1a de 64 bits. */
    public static long fnv64(String s) {
        long h = FNV_OFFSET;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 0x80) { h = (h ^ c) * FNV_PRIME; }
            else {
                // no-ASCII es raro en dominios; se acepta la conversión UTF-8 por el camino lento
                for (byte b : String.valueOf(c).getBytes(StandardCharsets.UTF_8))
                    h = (h ^ (b & 0xFF)) * FNV_PRIME;
            }
        }
        return h;
    }

    /** Construye el conjunto desde las líneas de texto de la lista. */
    public static DomainSet fromLines(Iterable<String> lines) {
        long[] buf = new long[1024];
        int n = 0;
        for (String line : lines) {
            String d = FilterEngine.normalize(line);
            if (d == null) continue;
            if (n == buf.length) buf = Arrays.copyOf(buf, buf.length * 2);
            buf[n++] = fnv64(d);
        }
        return fromHashes(buf, n);
    }

    /**
     * Construye el conjunto leyendo el texto desde un stream (un solo paso, sin materializar
     * el string entero).
     */
    public static DomainSet fromReader(BufferedReader r) throws IOException {
        long[] buf = new long[65536];
        int n = 0;
        String line;
        while ((line = r.readLine()) != null) {
            String d = FilterEngine.normalize(line);
            if (d == null) continue;
            if (n == buf.length) buf = Arrays.copyOf(buf, buf.length * 2);
            buf[n++] = fnv64(d);
        }
        return fromHashes(buf, n);
    }

    /** Atajo: parte el texto en líneas. */
    public static DomainSet fromText(String text) { return fromLines(Arrays.asList(text.split("\n"))); }

    static DomainSet fromHashes(long[] buf, int n) {
        long[] a = Arrays.copyOf(buf, n);
        Arrays.sort(a);
        int w = 0;
        for (int i = 0; i < a.length; i++) if (i == 0 || a[i] != a[i - 1]) a[w++] = a[i];
        return new DomainSet(Arrays.copyOf(a, w));
    }

    public int size() { return hashes.length; }
    public boolean isEmpty() { return hashes.length == 0; }

    /**
     * True si el dominio o cualquiera de sus dominios padre (sin llegar al TLD suelto) está en
     * el conjunto.
     */
    public boolean matches(String host) {
        if (host == null || hashes.length == 0) return false;
        for (String cand = host;;) {
            if (Arrays.binarySearch(hashes, fnv64(cand)) >= 0) return true;
            int dot = cand.indexOf('.');
            if (dot < 0) return false;
            cand = cand.substring(dot + 1);
            if (cand.indexOf('.') < 0) return false; // no matchear nunca el TLD suelto
        }
    }
}

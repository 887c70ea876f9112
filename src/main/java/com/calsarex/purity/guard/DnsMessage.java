package com.calsarex.purity.guard;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Parser/constructor mínimo de DNS en wire format (RFC 1035), solo para mensajes con una única
 * pregunta (QDCOUNT=1). Sin dependencias de Android.
 */
public final class DnsMessage {

    public static final int TYPE_A = 1;
    public static final int TYPE_AAAA = 28;
    public static final int TYPE_HTTPS = 65; // SVCB/HTTPS

    public static final class Query {
        public final int id;
        public final int flags;
        public final String name;   // sin punto final, lowercase
        public final int qtype;
        final byte[] question;      // bytes de QNAME+QTYPE+QCLASS tal cual vinieron

        Query(int id, int flags, String name, int qtype, byte[] question) {
            this.id = id; this.flags = flags; this.name = name; this.qtype = qtype; this.question = question;
        }
    }

    private static int u16(byte[] b, int o) { return ((b[o] & 0xff) << 8) | (b[o + 1] & 0xff); }

    /** Devuelve la pregunta o null si el mensaje no es una query estándar con 1 pregunta. */
    public static Query parseQuery(byte[] data, int off, int len) {
        if (len < 12) return null;
        byte[] b = new byte[len];
        System.arraycopy(data, off, b, 0, len);
        int id = u16(b, 0);
        int flags = u16(b, 2);
        if ((flags & 0x8000) != 0 || ((flags >> 11) & 0xF) != 0) return null; // respuesta o opcode != 0
        if (u16(b, 4) != 1) return null; // QDCOUNT != 1

        int o = 12;
        StringBuilder name = new StringBuilder();
        while (true) {
            if (o >= len) return null;
            int l = b[o] & 0xff;
            if (l == 0) { o++; break; }
            if ((l & 0xC0) != 0 || l > 63) return null;
            if (o + 1 + l > len) return null;
            if (name.length() > 0) name.append('.');
            for (int i = 0; i < l; i++) name.append((char) (b[o + 1 + i] & 0xff));
            o += 1 + l;
            if (o > 12 + 255) return null;
        }
        if (o + 4 > len) return null;
        int qtype = u16(b, o);
        // QCLASS ignorado
        byte[] q = new byte[o + 4 - 12];
        System.arraycopy(b, 12, q, 0, q.length);
        return new Query(id, flags, name.toString().toLowerCase(Locale.ROOT), qtype, q);
    }

    private static void w16(ByteArrayOutputStream o, int v) { o.write((v >> 8) & 0xff); o.write(v & 0xff); }

    private static ByteArrayOutputStream header(Query q, int rcode, int ancount) {
        ByteArrayOutputStream o = new ByteArrayOutputStream(64);
        int flags = 0x8080 | (q.flags & 0x7900) | (rcode & 0xF); // QR=1, RA=1, copia opcode y RD
        w16(o, q.id); w16(o, flags); w16(o, 1); w16(o, ancount); w16(o, 0); w16(o, 0);
        o.write(q.question, 0, q.question.length);
        return o;
    }

    private static void answer(ByteArrayOutputStream o, int type, int ttl, byte[] rdata) {
        o.write(0xC0); o.write(0x0C); // puntero al nombre de la pregunta (offset 12)
        w16(o, type); w16(o, 1);
        w16(o, (ttl >> 16) & 0xffff); w16(o, ttl & 0xffff);
        w16(o, rdata.length);
        o.write(rdata, 0, rdata.length);
    }

    /** Respuesta de bloqueo: A 0.0.0.0 / AAAA :: ; resto -> NODATA. */
    public static byte[] blocked(Query q) {
        if (q.qtype == TYPE_A) {
            ByteArrayOutputStream o = header(q, 0, 1);
            answer(o, TYPE_A, 60, new byte[4]);
            return o.toByteArray();
        }
        if (q.qtype == TYPE_AAAA) {
            ByteArrayOutputStream o = header(q, 0, 1);
            answer(o, TYPE_AAAA, 60, new byte[16]);
            return o.toByteArray();
        }
        return header(q, 0, 0).toByteArray(); // HTTPS y demás: NODATA
    }

    /** Respuesta con las direcciones dadas: IPv4 para A, IPv6 para AAAA. */
    public static byte[] addresses(Query q, List<byte[]> v4, List<byte[]> v6, int ttl) {
        List<byte[]> list;
        if (q.qtype == TYPE_A) list = v4;
        else if (q.qtype == TYPE_AAAA) list = v6;
        else list = new ArrayList<>();
        ByteArrayOutputStream o = header(q, 0, list.size());
        for (byte[] a : list) answer(o, q.qtype, ttl, a);
        return o.toByteArray();
    }

    public static byte[] servfail(Query q) { return header(q, 2, 0).toByteArray(); }

    // ---------- Construcción de una query de salida (para DoH) ----------

    public static byte[] buildQuery(int id, String name, int qtype) {
        ByteArrayOutputStream o = new ByteArrayOutputStream(name.length() + 32);
        w16(o, id); w16(o, 0x0100); w16(o, 1); w16(o, 0); w16(o, 0); w16(o, 0);
        for (String label : name.split("\\.")) {
            o.write(label.length());
            for (int i = 0; i < label.length(); i++) o.write(label.charAt(i));
        }
        o.write(0);
        w16(o, qtype); w16(o, 1);
        return o.toByteArray();
    }

    /** Extrae las direcciones (A en [0], AAAA en [1]) de una respuesta DNS arbitraria. */
    public static List<byte[]>[] extractAddresses(byte[] b) {
        @SuppressWarnings("unchecked")
        List<byte[]>[] out = new List[] { new ArrayList<byte[]>(), new ArrayList<byte[]>() };
        if (b == null || b.length < 12) return out;
        int ancount = u16(b, 6);
        int o = 12;
        o = skipName(b, o); if (o < 0) return out; o += 4; // QNAME + QTYPE + QCLASS
        for (int i = 0; i < ancount; i++) {
            o = skipName(b, o); if (o < 0 || o + 10 > b.length) return out;
            int type = u16(b, o);
            int rdlen = u16(b, o + 8);
            o += 10;
            if (o + rdlen > b.length) return out;
            byte[] a = new byte[rdlen];
            System.arraycopy(b, o, a, 0, rdlen);
            if (type == TYPE_A && rdlen == 4) out[0].add(a);
            if (type == TYPE_AAAA && rdlen == 16) out[1].add(a);
            o += rdlen;
        }
        return out;
    }

    private static int skipName(byte[] b, int o) {
        while (true) {
            if (o >= b.length) return -1;
            int l = b[o] & 0xff;
            if (l == 0) return o + 1;
            if ((l & 0xC0) == 0xC0) return o + 2; // puntero
            o += 1 + l;
        }
    }
}

/*
 * Stand-in for the filtering DNS resolver: DNS over HTTPS (POST /dns-query,
 * application/dns-message, port 443) and plain DNS on UDP 53, both on one loopback address.
 * It answers A and AAAA questions from the records it is given, and an empty answer for names
 * it does not hold.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Resolver extends HttpsStub {

    private final Map<String, List<byte[]>> records = new ConcurrentHashMap<>();
    private final DatagramSocket udp;
    private boolean httpsOpen = true;

    public Resolver(String address) throws Exception {
        super("family.cloudflare-dns.com", address, 443);
        udp = new DatagramSocket(new InetSocketAddress(address, 53));
        Thread t = new Thread(this::serveUdp, "resolver-udp");
        t.setDaemon(true);
        t.start();
    }

    /** Holds an address (IPv4 or IPv6 literal) for the name. */
    public void add(String name, String address) throws Exception {
        records.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> new ArrayList<>())
                .add(InetAddress.getByName(address).getAddress());
    }

    @Override
    protected void handle(HttpExchange exchange) throws Exception {
        if (!"POST".equals(exchange.getRequestMethod()) || !"/dns-query".equals(exchange.getRequestURI().getPath())) {
            send(exchange, 404, new byte[0]);
            return;
        }
        byte[] reply = answer(read(exchange.getRequestBody()));
        exchange.getResponseHeaders().set("Content-Type", "application/dns-message");
        send(exchange, reply == null ? 400 : 200, reply == null ? new byte[0] : reply);
    }

    private void serveUdp() {
        byte[] buf = new byte[4096];
        while (!udp.isClosed()) {
            try {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                udp.receive(in);
                byte[] reply = answer(Arrays.copyOf(buf, in.getLength()));
                if (reply != null) udp.send(new DatagramPacket(reply, reply.length, in.getSocketAddress()));
            } catch (Exception e) {
                // closed, or a bad packet: go on until closed
            }
        }
    }

    /** The answer to one DNS query, or null if it is not a query with one question. */
    byte[] answer(byte[] q) {
        if (q.length < 12 || (q[2] & 0x80) != 0 || q[4] != 0 || q[5] != 1) return null;
        StringBuilder name = new StringBuilder();
        int o = 12;
        while (o < q.length && q[o] != 0) {
            int len = q[o] & 0xff;
            if (len > 63 || o + 1 + len >= q.length) return null;
            if (name.length() > 0) name.append('.');
            name.append(new String(q, o + 1, len, java.nio.charset.StandardCharsets.US_ASCII));
            o += 1 + len;
        }
        if (o + 5 > q.length) return null;
        int type = ((q[o + 1] & 0xff) << 8) | (q[o + 2] & 0xff);
        int size = type == 1 ? 4 : type == 28 ? 16 : -1;
        List<byte[]> found = new ArrayList<>();
        for (byte[] a : records.getOrDefault(name.toString().toLowerCase(Locale.ROOT), List.of())) {
            if (a.length == size) found.add(a);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(q, 0, 2);                                   // id
        out.write(0x81 | (q[2] & 0x01)); out.write(0x80);     // answer, RD copied, RA
        out.write(0); out.write(1);                           // one question
        out.write(0); out.write(found.size());                // answers
        out.write(0); out.write(0); out.write(0); out.write(0);
        out.write(q, 12, o + 5 - 12);                         // the question
        for (byte[] a : found) {
            out.write(0xC0); out.write(12);                   // the question's name
            out.write(0); out.write(type); out.write(0); out.write(1);
            out.write(0); out.write(0); out.write(0); out.write(60);
            out.write(0); out.write(a.length);
            out.write(a, 0, a.length);
        }
        return out.toByteArray();
    }

    /** Takes the plain DNS side down; HTTPS stays. */
    public void closePlain() {
        udp.close();
    }

    /** Takes the HTTPS side down; plain DNS stays. */
    public void closeHttps() {
        if (httpsOpen) super.close();
        httpsOpen = false;
    }

    @Override
    public void close() {
        closeHttps();
        udp.close();
    }
}

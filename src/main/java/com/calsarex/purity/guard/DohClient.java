package com.calsarex.purity.guard;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Dns;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Cliente DNS-over-HTTPS contra el resolver de control parental (Cloudflare Family).
 *
 * Primero HTTPS a family.cloudflare-dns.com con direcciones fijadas para ese host (no se resuelve
 * por el DNS del sistema). Si falla, cae a DNS-53 plano por UDP hacia una dirección fijada.
 */
public final class DohClient {

    private static final String HOST = "family.cloudflare-dns.com";
    private static final MediaType DNS_MESSAGE = MediaType.get("application/dns-message");

    private final OkHttpClient http;
    private final InetAddress[] resolvers;

    /** addresses: las IPs fijadas del resolver, separadas por comas; la primera sirve al DNS-53. */
    public DohClient(String addresses) throws UnknownHostException {
        String[] ips = addresses.split(",");
        resolvers = new InetAddress[ips.length];
        for (int i = 0; i < ips.length; i++) {
            resolvers[i] = InetAddress.getByAddress(HOST, InetAddress.getByName(ips[i].trim()).getAddress());
        }
        OkHttpClient.Builder b = new OkHttpClient.Builder()
                // Resolver del host del DoH por sus IPs fijadas.
                .dns(new Dns() {
                    @Override public List<InetAddress> lookup(String hostname) throws UnknownHostException {
                        if (HOST.equals(hostname)) {
                            return Arrays.asList(resolvers);
                        }
                        return Dns.SYSTEM.lookup(hostname);
                    }
                })
                .connectTimeout(4, TimeUnit.SECONDS)
                .readTimeout(4, TimeUnit.SECONDS)
                .callTimeout(5, TimeUnit.SECONDS);
        this.http = b.build();
    }

    /** Consulta un mensaje DNS wire al resolver de control. Lanza si todas las vías fallan. */
    public byte[] query(byte[] dnsWire) throws Exception {
        // 1) HTTPS (preferido: canal cifrado)
        try {
            Request req = new Request.Builder()
                    .url("https://" + HOST + "/dns-query")
                    .header("Accept", "application/dns-message")
                    .post(RequestBody.create(dnsWire, DNS_MESSAGE))
                    .build();
            try (Response r = http.newCall(req).execute()) {
                if (r.isSuccessful() && r.body() != null) return r.body().bytes();
            }
        } catch (Exception ignored) { /* cae a plano */ }

        // 2) DNS-53 plano si el DoH falla
        try (DatagramSocket s = new DatagramSocket()) {
            s.setSoTimeout(3000);
            s.send(new DatagramPacket(dnsWire, dnsWire.length, resolvers[0], 53));
            byte[] buf = new byte[4096];
            DatagramPacket in = new DatagramPacket(buf, buf.length);
            s.receive(in);
            return Arrays.copyOf(buf, in.getLength());
        }
    }

    /** Resuelve A/AAAA del dominio con el resolver de control. */
    public List<byte[]>[] resolve(String domain) {
        List<byte[]>[] out = DnsMessage.extractAddresses(null); // inicializa listas vacías
        try {
            byte[] a = query(DnsMessage.buildQuery(1, domain, DnsMessage.TYPE_A));
            out[0] = DnsMessage.extractAddresses(a)[0];
            byte[] a6 = query(DnsMessage.buildQuery(2, domain, DnsMessage.TYPE_AAAA));
            out[1] = DnsMessage.extractAddresses(a6)[1];
        } catch (Exception ignored) { }
        return out;
    }
}

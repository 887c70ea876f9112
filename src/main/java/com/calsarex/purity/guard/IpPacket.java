package com.calsarex.purity.guard;

/**
 * Parseo y armado mínimos de paquetes IPv4/UDP para el túnel de Guard: solo
 * lo que hace falta para recibir una consulta DNS desde el adaptador TUN y
 * devolver la respuesta, intercambiando IPs y puertos.
 */
public final class IpPacket {

    public static final class Udp {
        public final byte[] srcIp = new byte[4];
        public final byte[] dstIp = new byte[4];
        public int srcPort, dstPort;
        public int payloadOffset, payloadLength;
    }

    /** Parsea un paquete IPv4+UDP de los primeros length bytes, o null si no lo es. */
    public static Udp parse(byte[] packet, int length) {
        // 28 bytes is the minimum IPv4 header (20) plus the UDP header (8).
        if (length < 28) return null;
        int version = (packet[0] >> 4) & 0x0f;
        if (version != 4) return null; // Guard arma túnel solo IPv4
        // The header length field counts 32-bit words: 5 means 20 bytes and 15 means 60.
        int ipHeader = (packet[0] & 0x0f) * 4;
        if (ipHeader < 20 || length < ipHeader + 8) return null;
        if ((packet[9] & 0xff) != 17) return null; // no es UDP
        int totalLength = ((packet[2] & 0xff) << 8) | (packet[3] & 0xff);
        // Bytes beyond totalLength are ignored. A total length shorter than the headers is
        // rejected.
        if (totalLength > length || totalLength < ipHeader + 8) return null;

        Udp udp = new Udp();
        System.arraycopy(packet, 12, udp.srcIp, 0, 4);
        System.arraycopy(packet, 16, udp.dstIp, 0, 4);
        udp.srcPort = ((packet[ipHeader] & 0xff) << 8) | (packet[ipHeader + 1] & 0xff);
        udp.dstPort = ((packet[ipHeader + 2] & 0xff) << 8) | (packet[ipHeader + 3] & 0xff);
        int udpLength = ((packet[ipHeader + 4] & 0xff) << 8) | (packet[ipHeader + 5] & 0xff);
        // The UDP length includes its own 8-byte header, so a value of 8 means an empty payload.
        if (udpLength < 8 || ipHeader + udpLength > totalLength) return null;
        udp.payloadOffset = ipHeader + 8;
        udp.payloadLength = udpLength - 8;
        return udp;
    }

    /** Arma un paquete de respuesta IPv4+UDP con origen y destino invertidos. */
    public static byte[] reply(Udp from, byte[] payload) {
        int udpLength = 8 + payload.length;
        // The reply always uses a 20-byte header with no options. A 100-byte DNS answer gives a
        // UDP length of 108 and a total of 128.
        int totalLength = 20 + udpLength;
        byte[] out = new byte[totalLength];

        // cabecera IP
        out[0] = 0x45;
        out[2] = (byte) (totalLength >> 8);
        out[3] = (byte) totalLength;
        out[6] = 0x40; // don't fragment
        out[8] = 0x40; // ttl
        out[9] = 17;   // udp
        System.arraycopy(from.dstIp, 0, out, 12, 4); // origen = el destino de la consulta
        System.arraycopy(from.srcIp, 0, out, 16, 4);
        // Computed while bytes 10 and 11 are still zero, as the IPv4 header checksum requires.
        int ipSum = checksum(out, 0, 20);
        out[10] = (byte) (ipSum >> 8);
        out[11] = (byte) ipSum;

        // cabecera UDP (el checksum queda en cero — válido en IPv4)
        out[20] = (byte) (from.dstPort >> 8);
        out[21] = (byte) from.dstPort;
        out[22] = (byte) (from.srcPort >> 8);
        out[23] = (byte) from.srcPort;
        out[24] = (byte) (udpLength >> 8);
        out[25] = (byte) udpLength;

        System.arraycopy(payload, 0, out, 28, payload.length);
        return out;
    }

    static int checksum(byte[] data, int offset, int length) {
        long sum = 0;
        for (int i = offset; i < offset + length; i += 2) {
            // An odd trailing byte is padded with a zero low byte, and the carries above 16 bits
            // are folded back in below.
            sum += ((data[i] & 0xff) << 8) | ((i + 1 < offset + length) ? (data[i + 1] & 0xff) : 0);
        }
        while ((sum >> 16) != 0) sum = (sum & 0xffff) + (sum >> 16);
        return (int) (~sum & 0xffff);
    }
}

package com.calsarex.purity.guard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/** The rules the DNS tunnel rests on. */
public class DnsRulesTest {

    @Test
    public void dnsQueriesParseAndAnswersCarryIdQuestionAndAddresses() {
        byte[] wire = DnsMessage.buildQuery(0x1234, "WWW.Example.test", DnsMessage.TYPE_AAAA);
        DnsMessage.Query q = DnsMessage.parseQuery(wire, 0, wire.length);
        assertEquals(0x1234, q.id);
        assertEquals("www.example.test", q.name);
        assertEquals(DnsMessage.TYPE_AAAA, q.qtype);
        assertNull("truncated", DnsMessage.parseQuery(wire, 0, wire.length - 3));
        byte[] response = wire.clone();
        response[2] |= (byte) 0x80;
        assertNull("a response is no query", DnsMessage.parseQuery(response, 0, response.length));

        byte[] blocked = DnsMessage.blocked(q);
        assertEquals(0x12, blocked[0] & 0xff);
        assertArrayEquals(new byte[16], DnsMessage.extractAddresses(blocked)[1].get(0));
        byte[] https = DnsMessage.buildQuery(1, "a.test", DnsMessage.TYPE_HTTPS);
        assertEquals("NODATA", 0, DnsMessage.blocked(DnsMessage.parseQuery(https, 0, https.length))[7]);
        byte[] a = DnsMessage.buildQuery(2, "a.test", DnsMessage.TYPE_A);
        DnsMessage.Query qa = DnsMessage.parseQuery(a, 0, a.length);
        byte[] two = DnsMessage.addresses(qa, Arrays.asList(new byte[] {1, 2, 3, 4}, new byte[] {5, 6, 7, 8}),
                Collections.emptyList(), 300);
        assertEquals(2, DnsMessage.extractAddresses(two)[0].size());
        assertEquals(2, DnsMessage.servfail(qa)[3] & 0xF);
    }

    @Test
    public void ipPacketsParseAndRepliesSwapEndsWithAValidChecksum() {
        IpPacket.Udp from = new IpPacket.Udp();
        from.srcIp[0] = 10; from.dstIp[0] = 11;
        from.srcPort = 53; from.dstPort = 40000;
        byte[] packet = IpPacket.reply(from, new byte[] {9, 8, 7});
        assertEquals(31, packet.length);
        assertEquals(0, IpPacket.checksum(packet, 0, 20));
        IpPacket.Udp udp = IpPacket.parse(packet, packet.length);
        assertEquals(11, udp.srcIp[0]);
        assertEquals(40000, udp.srcPort);
        assertEquals(53, udp.dstPort);
        assertEquals(3, udp.payloadLength);
        assertNull("short", IpPacket.parse(packet, 27));
        packet[9] = 6;
        assertNull("TCP", IpPacket.parse(packet, packet.length));
    }

    @Test
    public void engineRewritesSearchFirstThenAllowsThenBlocksByLevel() {
        FilterEngine.Lists lists = new FilterEngine.Lists();
        lists.allow = DomainSet.fromText("ok.bad.test");
        lists.explicito = DomainSet.fromText("bad.test");
        lists.sugerente = DomainSet.fromText("hint.test");
        lists.detonantes = DomainSet.fromText("trigger.test");
        lists.anuncios = DomainSet.fromText("ads.test");
        Policy policy = new Policy();
        policy.allowlist = Arrays.asList("mine.trigger.test");
        FilterEngine engine = new FilterEngine(lists, policy);

        assertEquals("forcesafesearch.google.com", engine.decide("www.google.com.mx", 1, true).target);
        assertEquals("restrict.youtube.com", engine.decide("m.youtube.com", 1, true).target);
        assertEquals("strict.bing.com", engine.decide("bing.com", 1, true).target);
        assertNull(FilterEngine.safeSearchTarget("google.info"));
        assertEquals(FilterEngine.Kind.ALLOW, engine.decide("ok.bad.test", 3, true).kind);
        assertEquals("explicito", engine.decide("x.bad.test.", 1, true).category);
        assertEquals(FilterEngine.Kind.ALLOW, engine.decide("hint.test", 1, true).kind);
        assertEquals("sugerente", engine.decide("hint.test", 2, true).category);
        assertEquals(FilterEngine.Kind.ALLOW, engine.decide("trigger.test", 2, true).kind);
        assertEquals("detonante", engine.decide("trigger.test", 3, true).category);
        assertEquals(FilterEngine.Kind.ALLOW, engine.decide("mine.trigger.test", 3, true).kind);
        assertEquals(FilterEngine.Kind.ALLOW, engine.decide("ads.test", 3, false).kind);
        assertEquals("anuncios", engine.decide("ads.test", 1, true).category);
        assertEquals("bad.test", FilterEngine.hostOf("HTTPS://user:pw@Bad.Test:443/x?q"));
    }

    @Test
    public void domainSetsMatchParentsButNeverABareTld() {
        DomainSet set = DomainSet.fromText("example.test\ncom\n# comment\n");
        assertEquals(1, set.size());
        assertTrue(set.matches("a.b.example.test"));
        assertFalse(set.matches("notexample.test"));
        assertFalse(set.matches("example.com"));
    }
}

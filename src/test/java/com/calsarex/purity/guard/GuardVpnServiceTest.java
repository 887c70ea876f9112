package com.calsarex.purity.guard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Context;

import com.calsarex.purity.host.HostTun;

import java.io.File;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import stubs.Resolver;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostTun.class)
public class GuardVpnServiceTest {

    private static int id = 100;

    /** Writes an A query into the tunnel; returns the DNS answer the service writes back. */
    private static byte[] ask(String name) throws Exception {
        IpPacket.Udp from = new IpPacket.Udp();
        from.srcIp[0] = 10; from.srcIp[1] = 111; from.srcIp[2] = (byte) 222; from.srcIp[3] = 2;
        from.dstIp[0] = 10; from.dstIp[1] = 111; from.dstIp[2] = (byte) 222; from.dstIp[3] = 1;
        from.srcPort = 53;
        from.dstPort = 40000;
        byte[] packet = IpPacket.reply(from, DnsMessage.buildQuery(++id, name, DnsMessage.TYPE_A));
        HostTun.device.write(java.nio.ByteBuffer.wrap(packet));
        byte[] buf = new byte[4096];
        DatagramPacket in = new DatagramPacket(buf, buf.length);
        HostTun.device.socket().setSoTimeout(15_000);
        HostTun.device.socket().receive(in);
        IpPacket.Udp reply = IpPacket.parse(buf, in.getLength());
        assertEquals(40000, reply.dstPort);
        return Arrays.copyOfRange(buf, reply.payloadOffset, reply.payloadOffset + reply.payloadLength);
    }

    private static byte[] address(byte[] answer) {
        return DnsMessage.extractAddresses(answer)[0].get(0);
    }

    @Test
    public void tunnelBlocksRewritesAndResolvesThroughTheResolver() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        GuardAccessibilityServiceTest.write(new File(GuardState.listsDir(c), "explicito.txt.gz"), "listed-host.test\n", true);
        GuardState.reloadLists(c);
        GuardState.setPolicy(c, new Policy(), "{}");
        c.getSharedPreferences("vital_guard", 0).edit().putString("resolverAddresses", "127.0.3.1").commit();
        ServiceController<GuardVpnService> controller = Robolectric.buildService(GuardVpnService.class).create();
        try (Resolver resolver = new Resolver("127.0.3.1")) {
            resolver.add("forcesafesearch.google.com", "192.0.2.7");
            resolver.add("ordinary.test", "192.0.2.8");
            resolver.closePlain();
            controller.startCommand(0, 1);
            GuardVpnService service = controller.get();
            assertNotNull(shadowOf(service).getLastForegroundNotification());
            assertTrue(c.getSystemService(JobScheduler.class).getPendingJob(4782) != null);

            assertArrayEquals(new byte[4], address(ask("listed-host.test")));
            assertTrue(EventQueue.readAll(c).get(0).contains("\"type\":\"blocked\""));
            assertEquals(InetAddress.getByName("192.0.2.7"), InetAddress.getByAddress(address(ask("www.google.com"))));
            assertEquals(InetAddress.getByName("192.0.2.8"), InetAddress.getByAddress(address(ask("ordinary.test"))));
        }
        try (Resolver plainOnly = new Resolver("127.0.3.1")) {
            plainOnly.add("ordinary.test", "192.0.2.9");
            plainOnly.closeHttps();
            assertEquals(InetAddress.getByName("192.0.2.9"), InetAddress.getByAddress(address(ask("ordinary.test"))));
        }
        assertEquals("SERVFAIL", 2, ask("ordinary.test")[3] & 0xF);

        controller.get().onRevoke();
        assertTrue(EventQueue.readAll(c).get(1).contains("\"type\":\"tamper_vpn_off\""));
        assertFalse(GuardState.vpnRunning);
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }
}

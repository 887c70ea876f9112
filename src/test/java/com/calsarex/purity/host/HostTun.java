/*
 * Host shadow: stands in for the TUN device behind VpnService.Builder, which Robolectric lacks.
 * establish() hands the service one end of a connected pair of UDP sockets on 127.0.0.1; the
 * test writes IP packets into the other end (device) and reads the service's replies there.
 */
package com.calsarex.purity.host;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class HostTun {

    public static DatagramChannel device;
    private static DatagramChannel tun;

    @RealObject private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        tun = DatagramChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
        device = DatagramChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
        tun.connect(device.getLocalAddress());
        device.connect(tun.getLocalAddress());
        Field fd = tun.getClass().getDeclaredField("fd");
        fd.setAccessible(true);
        return new ParcelFileDescriptor((FileDescriptor) fd.get(tun));
    }
}

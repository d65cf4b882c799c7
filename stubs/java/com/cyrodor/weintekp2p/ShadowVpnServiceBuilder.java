package com.cyrodor.weintekp2p;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device's tun interface: a Robolectric shadow of VpnService.Builder, which cannot
 * build an interface on the JVM. It keeps what it is given; establish gives /dev/null as the tun
 * descriptor, or null, as Android does, while the app is not prepared (no consent).
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    public static ShadowVpnServiceBuilder last;

    @RealObject private VpnService.Builder builder;

    public String session;
    public final List<String> addresses = new ArrayList<String>();
    public final List<String> dnsServers = new ArrayList<String>();
    public final List<String> routes = new ArrayList<String>();
    public int mtu;
    public ParcelFileDescriptor tun;

    @Implementation
    protected VpnService.Builder setSession(String session) {
        this.session = session;
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return builder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        this.mtu = mtu;
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        last = this;
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) == null)
            tun = ParcelFileDescriptor.open(new File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE);
        return tun;
    }
}

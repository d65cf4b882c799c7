package com.cyrodor.weintekp2p;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

//
// Set of IPv4 networks, each included in or excluded from the VPN; the routes are the included
// networks less the excluded ones
//

class NetworkSpace {
    static class ipAddress {
        public ipAddress(CIDRIP ip, boolean include) {
            this(ip.getInt(), ip.len, include);
        }

        // Only the network counts: the host bits of the address are cleared.
        ipAddress(long address, int mask, boolean include) {
            netAddress = address & (0x00FFFFFFFFL << (32 - mask));
            networkMask = mask;
            included = include;
        }

        /* True when every address of other lies in this network */
        public boolean containsNet(ipAddress other) {
            return networkMask <= other.networkMask
                    && (other.netAddress & (0x00FFFFFFFFL << (32 - networkMask))) == netAddress;
        }

        public String getIPv4Address() {
            return (netAddress >> 24) + "." + (netAddress >> 16 & 0xFF) + "."
                    + (netAddress >> 8 & 0xFF) + "." + (netAddress & 0xFF);
        }

        public String toString() {
            return getIPv4Address() + "/" + networkMask;
        }

        long netAddress;
        int networkMask;
        boolean included;
    }

    public void clear() {
        mIPs.clear();
    }

    public void addIP(CIDRIP ip, boolean include) {
        mIPs.add(new ipAddress(ip, include));
    }

    /* The included networks less every excluded network, as CIDR blocks */
    public Collection<ipAddress> getPositiveIPList() {
        List<ipAddress> routes = new ArrayList<ipAddress>();
        for (ipAddress ip : mIPs)
            if (ip.included)
                routes.add(ip);

        for (ipAddress excluded : mIPs) {
            if (excluded.included)
                continue;
            List<ipAddress> left = new ArrayList<ipAddress>();
            for (ipAddress route : routes) {
                // Two CIDR blocks are either disjoint or one holds the other.
                if (excluded.containsNet(route))
                    continue;
                if (!route.containsNet(excluded)) {
                    left.add(route);
                    continue;
                }
                // Halve the block: the half without the excluded network is kept, the other is
                // halved again, down to the excluded network itself, which is dropped.
                while (route.networkMask < excluded.networkMask) {
                    int mask = route.networkMask + 1;
                    ipAddress low = new ipAddress(route.netAddress, mask, true);
                    ipAddress high = new ipAddress(route.netAddress | (1L << (32 - mask)), mask, true);
                    if (low.containsNet(excluded)) {
                        left.add(high);
                        route = low;
                    } else {
                        left.add(low);
                        route = high;
                    }
                }
            }
            routes = left;
        }
        return routes;
    }

    private final List<ipAddress> mIPs = new ArrayList<ipAddress>();
}

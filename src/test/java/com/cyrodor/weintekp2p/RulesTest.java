/*
 * Plain JUnit tests of CIDRIP's mask and normalise handling and of NetworkSpace's containment and
 * route subtraction. The routes helper returns the list as a string, so each expected value gives
 * the CIDR blocks in the order getPositiveIPList produces them.
 */
package com.cyrodor.weintekp2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RulesTest {
    private static NetworkSpace.ipAddress net(String ip, int len) {
        return new NetworkSpace.ipAddress(new CIDRIP(ip, len), true);
    }

    /**
     * The excluded network is added first, but getPositiveIPList collects included networks before
     * it subtracts, so the order of adding does not change the result.
     */
    private static String routes(String included, int len, String excluded, String mask) {
        NetworkSpace space = new NetworkSpace();
        space.addIP(new CIDRIP(excluded, mask), false);
        space.addIP(new CIDRIP(included, len), true);
        return space.getPositiveIPList().toString();
    }

    @Test
    public void netmaskGivesPrefixLength() {
        assertEquals(24, new CIDRIP("192.168.1.23", "255.255.255.0").len);
        assertEquals(32, new CIDRIP("192.168.1.23", "255.255.255.255").len);
        assertEquals(0, new CIDRIP("192.168.1.23", "0.0.0.0").len);
        // A mask whose ones are not contiguous is expected to give 32.
        assertEquals(32, new CIDRIP("192.168.1.23", "255.0.255.0").len); // not contiguous
    }

    @Test
    public void normaliseClearsHostBits() {
        CIDRIP ip = new CIDRIP("200.1.2.3", 12);
        // normalise is expected to return true when it cleared host bits, and false when nothing
        // was left to clear.
        assertTrue(ip.normalise());
        assertEquals("200.0.0.0/12", ip.toString());
        assertFalse(ip.normalise());
    }

    @Test
    public void excludedNetworksAreCutOut() {
        assertEquals("[10.7.0.0/24]", routes("10.7.0.0", 24, "192.168.1.23", "255.255.255.0"));
        assertEquals("[10.7.0.0/25]", routes("10.7.0.0", 24, "10.7.0.128", "255.255.255.128"));
        assertEquals("[172.24.0.0/13, 172.20.0.0/14, 172.18.0.0/15, 172.16.0.0/16]",
                routes("172.16.0.0", 12, "172.17.0.1", "255.255.0.0"));
        // covered whole, by an equal or a larger network
        assertEquals("[]", routes("10.7.0.0", 24, "10.7.0.9", "255.255.255.0"));
        assertEquals("[]", routes("10.7.0.0", 24, "10.1.2.3", "255.0.0.0"));
    }

    @Test
    public void containsNet() {
        assertTrue(net("224.0.0.0", 3).containsNet(net("239.255.255.250", 32)));
        assertTrue(net("10.7.0.0", 24).containsNet(net("10.7.0.0", 24)));
        assertFalse(net("224.0.0.0", 3).containsNet(net("10.0.0.0", 8)));
        // A longer prefix cannot contain a shorter one, even with the same address.
        assertFalse(net("10.7.0.0", 25).containsNet(net("10.7.0.0", 24)));
    }
}

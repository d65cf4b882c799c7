package com.cyrodor.weintekp2p;

import java.util.Locale;

//
// Class to handle entries of the form private_ip/cidr
// example 192.168.111.12/24, they are used in ifconfig
//

class CIDRIP {
    public CIDRIP(String ip , String netmask) {
        long network = getInt(netmask)+ 0x0100000000L;
        int lenZeros = 0;
        for(; (network & 0x01)==0; network>>=1 ) lenZeros++;
        // Masks whose ones are not contiguous are treated as a single address.
        if (network != (0x01FFFFFFFFL >> lenZeros))
            len = 32; // Not a usual case, handle as a single IP
        else
            len = 32 - lenZeros;
        mIp = ip;
    }

    public CIDRIP(String address, int prefix_length) {
        len = prefix_length;
        mIp = address;
    }

    public String toString() {
        return String.format(Locale.ENGLISH, "%s/%d", mIp, len);
    }

    /* Normalise an IP address - set all the unimplicit bits to  0 */
    public boolean normalise() {
        long ip = getInt(mIp);
        long newip = ip & (0x00FFFFFFFFL << (32-len));
        if (newip != ip) {
            mIp = String.format("%d.%d.%d.%d",
                    (newip & 0x0FF000000L)>>24,
                    (newip & 0x000FF0000)>>16,
                    (newip & 0x00000FF00)>>8,
                    (newip & 0x0000000FF)
                    );
            return true;
         }
        return false;
    }
    /**
     * The first octet is parsed as long so 128-255 stays positive after the shift by 24.
     */
    static long getInt(String ipaddr){
        String[] ipt = ipaddr.split("\\.");
        long ip = 0;
        ip += Long.parseLong(ipt[0])<<24;
        ip += Integer.parseInt(ipt[1])<<16;
        ip += Integer.parseInt(ipt[2])<<8;
        ip += Integer.parseInt(ipt[3]);
        return ip;
    }

    public long getInt() {
        return getInt(mIp);
    }

    String  mIp;
    int len;
}

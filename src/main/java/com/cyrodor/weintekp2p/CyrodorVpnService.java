/*
 * Runs the device VPN tunnel for the native P2P code. A bound client calls startVPN, which tears
 * down any earlier run and starts a worker thread. The worker builds the interface with address,
 * DNS, MTU and routes, establishes it, and hands its file descriptor to native code through
 * nativeSetTunFd. It then only sleeps, so the tunnel stays up until stopVPN, onRevoke, onDestroy
 * or a new startVPN closes the interface and interrupts it. mThread and mInterface are shared
 * between the caller's thread and the worker, and every teardown closes the interface before
 * interrupting.
 */
package com.cyrodor.weintekp2p;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import java.util.Collection;

public class CyrodorVpnService extends VpnService {
    /**
     * Last descriptor handed to native code; written only by setTUNFD.
     */
    private int tunfd_;
    /**
     * Established tunnel, or null when none is up; closeInterface closes and clears it, and each
     * worker run replaces it.
     */
    private ParcelFileDescriptor mInterface;
    private String vpn_ip_;
    private String vpn_subnet_;
    private int vpn_subnet_len_;
    private int mtu_;

    /**
     * Collects the subnets to route into the tunnel during one worker run.
     */
    private final NetworkSpace mRoutes = new NetworkSpace();
    /**
     * Current worker; every teardown path checks it first, and the worker clears it only if it has
     * not already been replaced.
     */
    private Thread mThread;

    private final IBinder mBinder = new LocalBinder();

    /**
     * Lets an in-process client reach the service object directly; any binder code other than
     * LAST_CALL_TRANSACTION returns false without reaching the base class.
     */
    public class LocalBinder extends Binder {
        public CyrodorVpnService getService() {
            // Return this instance so clients can call public methods
            return CyrodorVpnService.this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            if (code == IBinder.LAST_CALL_TRANSACTION)
            {
                // last call transaction code === revoke
                onRevoke();
                return true;
            }
            return false;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i("CyrodorP2P", "onBind called");
        return mBinder;
    }

    @Override
    public void onRevoke() {
        Log.i("CyrodorP2P", "vpn service revoked");
        // Teardown runs only while a worker exists: closing first gives native code -1 and
        // releases the descriptor, then the interrupt ends the worker's sleep loop.
        if (mThread != null) {
            closeInterface();
            mThread.interrupt();
            mThread = null;
        }

        super.onRevoke();
    }

    public void setTUNFD(int fd) {
        String msg = String.format("set tunfd: %d", fd);
        Log.i("CyrodorP2P", msg);

        tunfd_ = fd;
        // Native code receives this descriptor, and receives -1 whenever the tunnel is closed or
        // could not be built.
        nativeSetTunFd(tunfd_);
    }

    public void protectSocket(int sockfd) {
        // VpnService.protect makes this socket's traffic bypass the tunnel, so the P2P connection
        // is not routed back into the VPN.
        protect(sockfd);

        String msg = String.format("socket %d protected", sockfd);
        Log.i("CyrodorP2P", msg);
    }

    protected void closeInterface() {
        try {
            if (mInterface != null) {
                // Native code gets -1 before the descriptor is closed; if close throws, the
                // exception is swallowed and mInterface keeps its value.
                nativeSetTunFd(-1);
                mInterface.close();
                mInterface = null;
            }
        } catch (Exception e) {
            //do nothing
        }
    }

    public void stopVPN() {
        if (mThread != null) {
            closeInterface();
            mThread.interrupt();
            mThread = null;
        }
    }


    private native void nativeSetTunFd(int fd);
    /**
     * Yields a flat array of triples (interface name, IPv4 address, netmask), read three entries
     * at a time below.
     */
    private native String[] getIfconfig();

    private void addLocalNetworksToRoutes() {
        Log.i("CyrodorP2P", "addLocalNetworksToRoutes");
        Log.i("CyrodorP2P", "Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT = " + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT));
        Log.i("CyrodorP2P", "Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP = " + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP));

        String[] localRoutes = getIfconfig();
        Log.i("CyrodorP2P", "number of interfaces: " + localRoutes.length / 3);
        for (int i = 0; i < localRoutes.length; i += 3) {
            String intf = localRoutes[i];
            String ipAddr = localRoutes[i+1];
            String netMask = localRoutes[i+2];

            Log.i("CyrodorP2P", intf + "," + ipAddr + "," + netMask);

            if (intf == null || intf.equals("lo") || intf.startsWith("tun") || intf.startsWith("rmnet"))
                continue;

            if (ipAddr == null || netMask == null) {
                Log.e("CyrodorP2P", "Local routes are broken?! (Report to author) " + TextUtils.join("|",localRoutes));
            } else {
                if (!ipAddr.equals(vpn_ip_))
                    mRoutes.addIP(new CIDRIP(ipAddr, netMask), false);
            }
        }
    }

    /**
     * Any previous run is torn down before the fields that the new worker reads are overwritten.
     */
    public void startVPN(String vpn_ip, String vpn_subnet, int vpn_subnet_len, int mtu) {
        if (mThread != null) {
            closeInterface();
            mThread.interrupt();
            mThread = null;
        }

        vpn_ip_ = vpn_ip;
        vpn_subnet_ = vpn_subnet;
        vpn_subnet_len_ = vpn_subnet_len;
        mtu_ = mtu;

        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (vpn_ip_ == null) // app should deal with this...
                        return;

                    String msg = String.format("vpnservice thread, vpn_ip: %s/%d, mtu: %d", vpn_ip_, vpn_subnet_len_, mtu_ );
                    Log.i("CyrodorP2P", msg);

                    Builder builder = new Builder();
                    builder.setSession("CyrodorVPNService")
                            .addAddress(vpn_ip_, vpn_subnet_len_)
                            .addDnsServer("8.8.8.8")
                            .setMtu(mtu_);
                    // Releases an interface left from an earlier run before a new one is
                    // established; errors from close are ignored.
                    try {
                        if (mInterface != null) {
                            mInterface.close();
                        }
                    }
                    catch (Exception e) {

                    }

                    Log.i("CyrodorP2P", "build vpnservice interface");

                    // add routes, none kept from an earlier run
                    mRoutes.clear();
                    addLocalNetworksToRoutes();
                    // figure out the network address of our own
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        CIDRIP interfaceRoute = new CIDRIP(vpn_ip_, vpn_subnet_len_);
                        interfaceRoute.normalise();
                        mRoutes.addIP(interfaceRoute, true);
                    }

                    Collection<NetworkSpace.ipAddress> positiveIPv4Routes = mRoutes.getPositiveIPList();
                    NetworkSpace.ipAddress multicastRange = new NetworkSpace.ipAddress(new CIDRIP("224.0.0.0", 3),true);
                    for(NetworkSpace.ipAddress route:positiveIPv4Routes) {
                        Log.i("CyrodorP2P", "to add route: " + route);
                        // A route that the builder rejects is logged and skipped, so the remaining
                        // routes are still added.
                        try {
                            if (multicastRange.containsNet(route)) {
                                // multicast routes are skipped
                                Log.d("CyrodorP2P", route.toString());
                            } else {
                                 builder.addRoute(route.getIPv4Address(), route.networkMask);

                                Log.d("CyrodorP2P", "route added: " + route.getIPv4Address() + " " + route.networkMask );
                            }
                        } catch (IllegalArgumentException ia) {
                            Log.e("CyrodorP2P", "add route rejected: " + route + " " + ia.getLocalizedMessage());
                        }

                    }

                    try {
                        // establish returns null when the app lacks VPN consent; each exception
                        // caught below also leaves mInterface null, which the check after it
                        // treats as failure.
                        mInterface = builder.establish();
                    }
                    catch(IllegalArgumentException e) {
                        Log.i("CyrodorP2P", "vpnservice IllegalArgumentException");
                        e.printStackTrace();
                    }
                    catch(IllegalStateException e3) {
                        Log.i("CyrodorP2P", "vpnservice IllegalStateException");
                        e3.printStackTrace();
                    }
                    catch(SecurityException e2) {
                        Log.i("CyrodorP2P", "vpnservice SecurityException");
                        e2.printStackTrace();
                    }

                    if (mInterface == null) {
                        Log.i("CyrodorP2P", "establish interface failed.");

                        nativeSetTunFd(-1);
                        return;
                    }

                    msg = String.format("VPNService start, the tunfd is: %d, ip: %s, mtu: %d",
                            mInterface.getFd(), vpn_ip_, mtu_);
                    Log.i("CyrodorP2P", msg);

                    // Only reached with a live interface, so native code gets a valid descriptor
                    // here.
                    setTUNFD(mInterface.getFd());


                    // This loop keeps the worker alive until an interrupt raises
                    // InterruptedException, which ends the loop and leads to the finally block.
                    try {
                        while (true)
                            Thread.sleep(33);
                    } catch (Exception e) {
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                finally {
                    // A restart may already have put the next thread in mThread.
                    if (mThread == Thread.currentThread())
                        mThread = null;

                    Log.i("CyrodorP2P", "vpnservice thread stop");
                }
            }
        },"MyVpnRunnable");
        //start the thread
        mThread.start();
    }

    @Override
    public void onDestroy() {
        Log.i("CyrodorP2P", "CyrodorVpnService destroyed");
        // Same teardown as stopVPN, so destroying the service also releases the tunnel.
        if (mThread != null) {
            closeInterface();
            mThread.interrupt();
            mThread = null;
        }

        super.onDestroy();
    }
}

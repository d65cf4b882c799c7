/*
 * Process-wide singleton linking MainService, the consent activity and CyrodorVpnService.
 * setMainService must run first: it stores the service and calls nativeInitP2P. startVPN stores
 * the tunnel parameters and asks MainService to secure consent. Once consent is granted,
 * startVpnService binds CyrodorVpnService and the connection callback starts the VPN with the
 * stored parameters. stopVPN stops the tunnel, unbinds, closes the consent activity and stops
 * MainService.
 */
package com.cyrodor.weintekp2p;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

public class VpnServiceController {
    public static VpnServiceController getInstance() {
        return instance_;
    }

    public void setMainService(MainService service) {
        main_service_ = service;
        String path = main_service_.tempDir();
        Log.i("CyrodorP2P", "new VpnServiceController instance, cache dir: " + path);
        Log.i("CyrodorP2P", "context_: " + main_service_.getApplicationContext());

        nativeInitP2P(path);
    }

    public void startVPN(String vpn_ip, String vpn_subnet, int vpn_subnet_len, int mtu) {
        vpn_ip_ = vpn_ip;
        vpn_subnet_ = vpn_subnet;
        vpn_subnet_len_ = vpn_subnet_len;
        mtu_ = mtu;

        String msg = String.format("VpnServiceController.startVPN with ip: %s, %s/%d mtu: %d",
                vpn_ip, vpn_subnet, vpn_subnet_len, mtu);
        Log.i("CyrodorP2P", msg);

        main_service_.startPrepareVpnService();
    }

    public void startVpnService() {
        // Does nothing until setMainService has stored a service.
        if (main_service_!= null) {
            Log.i("CyrodorP2P", "bounding cyrodor-p2p service to startVPN");

            // A fresh connection object is built for each call; BIND_AUTO_CREATE creates
            // CyrodorVpnService if it is not running.
            prepareConnectionObject_startVPN();
            Intent service_intent = new Intent(main_service_, CyrodorVpnService.class);
            main_service_.bindService(service_intent, mConnection_startVPN, Context.BIND_AUTO_CREATE);
        }
    }

    public void stopPrepareVpnServiceActivity() {
        main_service_.stopPrepareVpnServiceActivity();
    }

    public void stopVPN() {
        Log.i("CyrodorP2P", "VpnServiceController.stopVPN.");
        // mService stays null until a binding has connected, so the tunnel stop is skipped before
        // then.
        if (mService != null) {
            mService.stopVPN();
        }
        if (mConnection_startVPN != null) {
            Log.i("CyrodorP2P", "VpnServiceController unbind service to stopVPN");
            main_service_.unbindService(mConnection_startVPN);
            // Cleared so that a repeated stopVPN does not unbind a second time.
            mConnection_startVPN= null;
        }

        main_service_.stopPrepareVpnServiceActivity();
        main_service_.stopSelf();
    }

    private void  prepareConnectionObject_startVPN() {
        mConnection_startVPN = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // The cast holds because CyrodorVpnService returns its LocalBinder from onBind
                // within this process.
                CyrodorVpnService.LocalBinder binder = (CyrodorVpnService.LocalBinder) service;
                mService = binder.getService();

                Log.i("CyrodorP2P", "bound cyrodor-p2p service done, startVPN");

                // Parameters come from the most recent startVPN call.
                mService.startVPN(vpn_ip_, vpn_subnet_, vpn_subnet_len_, mtu_);
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
            }
        };
    }

    public native void nativeQuitApp();
    private native void nativeSetTempDir(String path);
    private native void nativeInitP2P(String path);

    private String vpn_ip_;
    private String vpn_subnet_;
    private int vpn_subnet_len_;
    private int mtu_;

    private ServiceConnection mConnection_startVPN;
    private CyrodorVpnService mService;

    private MainService main_service_;

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    static private VpnServiceController instance_ =  new VpnServiceController();
}

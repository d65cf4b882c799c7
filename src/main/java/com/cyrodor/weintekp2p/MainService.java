/*
 * Hosts the P2P engine. On creation it registers itself with the VpnServiceController singleton,
 * which initialises native code with this service's cache directory. When a VPN is requested,
 * startPrepareVpnService starts it at once if consent already holds. Otherwise it opens
 * PrepareVpnServiceActivity and, 200 ms later, broadcasts a start request to it. Destruction
 * closes that activity and tells native code to quit.
 */
package com.cyrodor.weintekp2p;

import android.app.Service;
import android.content.Intent;
import android.net.VpnService;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class MainService extends Service {

    @Override
    public void onCreate() {
        VpnServiceController.getInstance().setMainService(this);
        Toast.makeText(this, "cyrodor-p2p started", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDestroy() {
        stopPrepareVpnServiceActivity();

        VpnServiceController.getInstance().nativeQuitApp();

        Log.i("CyrodorP2P", "MainService destroyed");
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void startPrepareVpnService() {
        Log.i("CyrodorP2P", "MainService.startPrepareVpnService");
        // prepare returns an intent only while the user still has to approve this app as VPN
        // provider; null means approval already holds.
        Intent pintent = VpnService.prepare(this);
        if (pintent != null) {
            Intent intent = new Intent(this, PrepareVpnServiceActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK
                    |Intent.FLAG_ACTIVITY_MULTIPLE_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

            // The start broadcast is delayed because LocalBroadcastManager delivers only to
            // receivers registered at send time, and the activity registers its receiver in
            // onCreate.
            timer_ = new Timer();
            bct_ = new BroadcastStartTask();
            timer_.schedule(bct_, 200);
        }
        else {
            Log.i("CyrodorP2P", "use existent intent");
            // use existent
            VpnServiceController.getInstance().startVpnService();
        }
    }

    public void stopPrepareVpnServiceActivity() {
        Log.i("CyrodorP2P", "MainService.stopPrepareVpnServiceActivity");
        Intent intent = new Intent("PrepareVpnServiceActivity_control");
        intent.putExtra("terminate", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public String tempDir() {
        return getCacheDir().getAbsolutePath();
    }

    class BroadcastStartTask extends  TimerTask {
        public BroadcastStartTask() {
        }

        public void run() {
            Intent intent = new Intent("PrepareVpnServiceActivity_control");
            intent.putExtra("start", "");
            LocalBroadcastManager.getInstance(MainService.this).sendBroadcast(intent);

            // This was the timer's only task: its thread ends here.
            timer_.cancel();
            timer_ = null;
        }
    }

    Timer timer_;
    TimerTask bct_;

    static {
        // Runs when this class is first initialised, which precedes onCreate's call into the
        // controller's native nativeInitP2P.
        System.loadLibrary("cyrodor_p2p");
    }
}

/*
 * Short-lived activity that obtains the user's VPN consent. It listens for local broadcasts on
 * "PrepareVpnServiceActivity_control". A "start" extra makes it call VpnService.prepare and, if
 * needed, launch the system consent dialog, while a "terminate" extra finishes it. A timer
 * finishes it after 10 s, or after 20 s once the dialog is shown. The dialog's result either
 * starts the VPN service through the controller or stops the VPN.
 */
package com.cyrodor.weintekp2p;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class PrepareVpnServiceActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered first so that MainService's delayed start broadcast finds a receiver.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(mMessageReceiver,
                        new IntentFilter("PrepareVpnServiceActivity_control"));

        setContentView(R.layout.activity_main);

        Log.i("CyrodorP2P", "PrepareVpnServiceActivity.onCreate(): vpn service controller = "
                + VpnServiceController.getInstance());

        start_self_terminate_timer(10 * 1000);
    }

    @Override
    protected void onDestroy() {
        Log.i("CyrodorP2P", "PrepareVpnServiceActivity.onDestroy()");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        // Cancelling drops any pending self-finish task so it cannot fire after destruction.
        timer_.cancel();

        super.onDestroy();
    }

    private void start_self_terminate_timer(int milliseconds) {
        timer_ = new Timer();
        lc_ = new LiveCheckTask();
        timer_.schedule(lc_, milliseconds);
    }

    public void onControlIntent(Intent intent) {
        if (intent.hasExtra("start")) {

            Intent pintent = VpnService.prepare(this);
            if (pintent != null) {
                Log.i("CyrodorP2P", "start new intent");
                // Request code 888 is matched in onActivityResult to recognise the consent answer.
                startActivityForResult(pintent, 888 /*VPN_REQUEST_CODE*/);

                // The running timer is discarded and a 20 s one is started, so the activity stays
                // open longer while the dialog awaits an answer.
                timer_.cancel();
                timer_.purge();
                start_self_terminate_timer(20 * 1000);
            }
            else {
                Log.i("CyrodorP2P", "use existent intent");
                // use existent
                VpnServiceController.getInstance().startVpnService();
            }
        }
        else if (intent.hasExtra("terminate")) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(final int request, final int result, Intent data) {
        String msg = String.format("onActivityResult... request: %d, result: %d",
                request, result);
        Log.i("CyrodorP2P", msg);

        if(request == 888) {
            if (result == RESULT_OK) {
                // On approval the VPN service is bound and started, then this activity is closed
                // via the terminate broadcast.
                VpnServiceController.getInstance().startVpnService();
                VpnServiceController.getInstance().stopPrepareVpnServiceActivity();
            } else {
                // Refusal goes through the controller's stopVPN, which also stops MainService.
                VpnServiceController.getInstance().stopVPN();
            }
        }
    }

    class LiveCheckTask extends  TimerTask {
        public LiveCheckTask() {
        }

        public void run() {
            // Runs on the timer's own thread, not the UI thread.
            finish();
        }
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onControlIntent(intent);
        }
    };

    Timer timer_;
    TimerTask lc_;
}

package com.cyrodor.weintekp2p;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;

import java.lang.reflect.Field;
import java.nio.channels.DatagramChannel;

/**
 * The start: runs the app in Robolectric, which plays the Android host, and makes the engine's
 * calls with the values given as -Dip, -Dsubnet, -Dlen and -Dmtu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnServiceBuilder.class)
public class Start {
    static CyrodorVpnService vpn;

    /** What the host does: starts MainService and hands the real CyrodorVpnService's binder to the bind. */
    static ServiceController<MainService> startMainService() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<MainService> main = Robolectric.buildService(MainService.class).create();
        vpn = Robolectric.buildService(CyrodorVpnService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, CyrodorVpnService.class), vpn.onBind(new Intent()));
        return main;
    }

    /** Runs the main looper and waits, 5 s at most, until one of the texts is logged. */
    static boolean waitForLog(String... texts) throws InterruptedException {
        shadowOf(getMainLooper()).idle();
        for (int i = 0; i < 50; i++, Thread.sleep(100))
            for (String text : texts)
                if (logged(text))
                    return true;
        return false;
    }

    static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CyrodorP2P"))
            if (item.msg.startsWith(text))
                return true;
        return false;
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        ServiceController<MainService> main = startMainService();
        ShadowVpnService.setPrepareResult(null); // the user has already consented

        VpnServiceController.getInstance().startVPN(System.getProperty("ip"), System.getProperty("subnet"),
                Integer.getInteger("len", 0), Integer.getInteger("mtu", 0));
        waitForLog("set tunfd", "vpnservice thread stop"); // the descriptor reached the engine, or the thread ended

        DatagramChannel socket = DatagramChannel.open();
        Field fd = socket.getClass().getDeclaredField("fdVal");
        fd.setAccessible(true);
        vpn.protectSocket(fd.getInt(socket));
        socket.close();

        VpnServiceController.getInstance().stopVPN();
        shadowOf(getMainLooper()).idle();
        if (shadowOf(main.get()).isStoppedBySelf())
            main.destroy();
    }
}

/*
 * Tests that drive the VPN start and stop path inside Robolectric. Before each test,
 * Start.startMainService creates MainService and a CyrodorVpnService whose binder answers the
 * bind, and ShadowVpnServiceBuilder.last is cleared. The tests call VpnServiceController, wait on
 * CyrodorP2P log lines through Start, and then check what the builder shadow recorded: addresses,
 * DNS, MTU, routes and the tun descriptor. The consent tests go through PrepareVpnServiceActivity
 * and feed it an activity result. After each test the VPN is stopped and any tunnel thread is
 * joined.
 */
package com.cyrodor.weintekp2p;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnServiceBuilder.class)
public class JobsTest {
    private ServiceController<MainService> main;
    private ShadowActivity.IntentForResult request;
    private ActivityController<PrepareVpnServiceActivity> activity;

    @Before
    public void startService() {
        // The field is static, so it is cleared here; otherwise tunnelUp could return a builder
        // left by an earlier test.
        ShadowVpnServiceBuilder.last = null;
        main = Start.startMainService();
    }

    @After
    public void stopVpn() throws InterruptedException {
        // Only askConsent sets activity; the other tests leave it null.
        if (activity != null)
            activity.destroy();
        VpnServiceController.getInstance().stopVPN();
        // The main looper is idled so work posted by stopVPN runs. Then each thread named
        // MyVpnRunnable gets up to 1 s to end, so it is not still running when the next test
        // starts.
        shadowOf(getMainLooper()).idle();
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().equals("MyVpnRunnable"))
                thread.join(1000);
    }

    private static ShadowVpnServiceBuilder tunnelUp(String subnet, int len) throws InterruptedException {
        // With a null prepare result, VpnService.prepare returns null.
        // ShadowVpnServiceBuilder.establish then opens /dev/null as tun instead of returning null.
        ShadowVpnService.setPrepareResult(null);
        VpnServiceController.getInstance().startVPN("10.7.0.5", subnet, len, 1400);
        // The boolean is ignored. If "set tunfd" does not appear within about 5 s, the returned
        // builder can be null or hold a null tun.
        Start.waitForLog("set tunfd");
        return ShadowVpnServiceBuilder.last;
    }

    private static boolean routed(List<String> routes, String ip) {
        for (String route : routes) {
            String[] net = route.split("/");
            if (new NetworkSpace.ipAddress(new CIDRIP(net[0], Integer.parseInt(net[1])), true)
                    .containsNet(new NetworkSpace.ipAddress(new CIDRIP(ip, 32), true)))
                return true;
        }
        return false;
    }

    @Test
    public void startInitialisesTheEngine() {
        String cacheDir = RuntimeEnvironment.getApplication().getCacheDir().getAbsolutePath();
        assertTrue(Start.logged("new VpnServiceController instance, cache dir: " + cacheDir));
        assertEquals("cyrodor-p2p started", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tunnelComesUpWithConsentGiven() throws Exception {
        ShadowVpnServiceBuilder builder = tunnelUp("10.7.0.0", 24);
        // The address and its 24 come from the startVPN arguments, as does the MTU of 1400; the
        // DNS server is not an argument.
        assertEquals(Arrays.asList("10.7.0.5/24"), builder.addresses);
        assertEquals(Arrays.asList("8.8.8.8"), builder.dnsServers);
        assertEquals(1400, builder.mtu);
        assertTrue(builder.routes.contains("10.7.0.0/24"));
        assertTrue(Start.logged("set tunfd: " + builder.tun.getFd()));
    }

    @Test
    public void routesLeaveOutLocalNetworksAndMulticast() throws Exception {
        List<String> routes = tunnelUp("0.0.0.0", 0).routes;
        assertFalse(routes.contains("224.0.0.0/3"));
        assertTrue(routed(routes, "127.0.0.1")); // lo is skipped
        // Each IPv4 (4-byte) address on a non-loopback interface of the machine running the test
        // must lie outside every route.
        for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces()))
            for (InterfaceAddress addr : intf.getInterfaceAddresses())
                if (!intf.isLoopback() && addr.getAddress().getAddress().length == 4)
                    assertFalse(routed(routes, addr.getAddress().getHostAddress()));
    }

    @Test
    public void restartClosesTheFirstTunnelAndStopClosesTheSecond() throws Exception {
        ParcelFileDescriptor first = tunnelUp("10.7.0.0", 24).tun;
        // Start.logged matches any earlier line, so without this reset the second tunnelUp would
        // see the first "set tunfd" and return at once.
        ShadowLog.reset();
        ParcelFileDescriptor second = tunnelUp("10.7.0.0", 24).tun;
        assertFalse(first.getFileDescriptor().valid());
        VpnServiceController.getInstance().stopVPN();
        assertFalse(second.getFileDescriptor().valid());
    }

    @Test
    public void failedEstablishTellsTheEngine() throws Exception {
        // The prepare result is not set to null here, unlike in tunnelUp.
        Start.vpn.startVPN("10.7.0.5", "10.7.0.0", 24, 1400); // no consent: establish gives null
        // waitForLog polls 50 times, 100 ms apart, before it gives false.
        assertTrue(Start.waitForLog("establish interface failed."));
    }

    private PrepareVpnServiceActivity askConsent() throws InterruptedException {
        // Consent was not set beforehand, so this start must launch PrepareVpnServiceActivity; the
        // test picks that intent from the application's started activities.
        VpnServiceController.getInstance().startVPN("10.7.0.5", "10.7.0.0", 24, 1400);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PrepareVpnServiceActivity.class.getName(), intent.getComponent().getClassName());
        // The activity is only created; its receiver for PrepareVpnServiceActivity_control must
        // exist before the rebroadcast below.
        activity = Robolectric.buildActivity(PrepareVpnServiceActivity.class, intent).create();
        // MainService's own "start" comes 200 ms after startVPN, which can be before the
        // activity's receiver is registered here: the same broadcast is sent again.
        Intent start = new Intent("PrepareVpnServiceActivity_control").putExtra("start", "");
        LocalBroadcastManager.getInstance(activity.get()).sendBroadcast(start);
        // Delivers the local broadcast so the activity acts on "start".
        shadowOf(getMainLooper()).idle();
        // Skips results started with other request codes; the loop also stops on null when the
        // queue is empty.
        do // past the plain starts, such as MainService's
            request = shadowOf(activity.get()).getNextStartedActivityForResult();
        while (request != null && request.requestCode != 888);
        assertEquals(888, request.requestCode);
        return activity.get();
    }

    @Test
    public void consentAccepted() throws Exception {
        PrepareVpnServiceActivity activity = askConsent();
        // Set before the result arrives, so the establish that follows gets a descriptor.
        ShadowVpnService.setPrepareResult(null); // the system keeps the consent
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertTrue(Start.waitForLog("set tunfd"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void consentRefused() throws Exception {
        PrepareVpnServiceActivity activity = askConsent();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        // After a cancelled consent, MainService is expected to stop itself.
        assertTrue(shadowOf(main.get()).isStoppedBySelf());
    }

    @Test
    public void stopClosesTheTunnelAndStopsTheService() throws Exception {
        ParcelFileDescriptor tun = tunnelUp("10.7.0.0", 24).tun;
        VpnServiceController.getInstance().stopVPN();
        shadowOf(getMainLooper()).idle();
        assertFalse(tun.getFileDescriptor().valid());
        // Exactly one unbound connection means the bind to CyrodorVpnService was released on stop.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        assertTrue(shadowOf(main.get()).isStoppedBySelf());
        // Destroying the service lets its "MainService destroyed" log line appear.
        main.destroy();
        assertTrue(Start.logged("MainService destroyed"));
    }

    @Test
    public void revokeClosesTheTunnel() throws Exception {
        ParcelFileDescriptor tun = tunnelUp("10.7.0.0", 24).tun;
        // Sends LAST_CALL_TRANSACTION to the binder from onBind; the test expects the tunnel to
        // close and the thread to stop.
        Start.vpn.onBind(new Intent()).transact(IBinder.LAST_CALL_TRANSACTION, Parcel.obtain(), null, 0);
        assertFalse(tun.getFileDescriptor().valid());
        assertTrue(Start.waitForLog("vpnservice thread stop"));
    }

    @Test
    public void protectSocket() {
        // Only the log line for descriptor 42 is checked.
        Start.vpn.protectSocket(42);
        assertTrue(Start.logged("socket 42 protected"));
    }
}

package com.dalraria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.auth.ApiClient;
import app.auth.Logger;
import app.common.AppUtils;
import app.ui.ChangePassPromptDialog;
import app.ui.dialog.ForceDialog;

import com.dalraria.enums.ConnStatus;
import com.google.gson.JsonObject;
import com.lightwan.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.zip.ZipInputStream;

import stubs.host.ShadowLocalServerSocket;
import stubs.host.ShadowLocalSocket;
import stubs.host.ShadowVpnServiceBuilder;
import stubs.orchestrator.OrchestratorServer;

/** Main-screen jobs on a connected tunnel (alice of acme): heartbeat, sign out, upgrade, diagnosis upload. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowLocalSocket.class, ShadowLocalServerSocket.class, ShadowVpnServiceBuilder.class})
public class EventsTest {
    private OrchestratorServer server;
    private JsonObject acme;
    private JsonObject saved;
    private String sn;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void signIn() throws Exception {
        server = Host.server();
        acme = server.tenant("acme");
        saved = acme.deepCopy();
        // An interval of 1 makes heartbeats frequent enough for server actions to arrive within
        // the 20 s waits.
        acme.getAsJsonObject("vpn").addProperty("heartbeatInterval", 1);
        Host.setUp(true);
        Host.signIn("acme", "alice");
        sn = AppUtils.getSerialNumber(RuntimeEnvironment.getApplication());
    }

    @After
    public void restore() {
        acme.add("vpn", saved.get("vpn"));
        acme.add("app", saved.get("app"));
        // Disconnects a tunnel a test left up, so no tunnel outlasts its test.
        if (main != null && main.rttManager.connected) {
            main.requestStatus(ConnStatus.DISCONNECTION, false, false);
        }
    }

    @Test
    public void heartbeat() throws Exception {
        start();
        // Action 4 disconnects and then reconnects by itself: CONNECTING 1 s after the prompt,
        // connected again after 5 s more.
        server.queueAction(sn, 4, "Moving you to another server");
        Host.waitFor(() -> main.connStatus == ConnStatus.DISCONNECTION, 20000);
        assertEquals(main.getString(R.string.reconnect_orch_notify), Host.prompt());
        idleFor(1);
        assertEquals(ConnStatus.CONNECTING, main.connStatus);
        idleFor(5);
        awaitConnection();

        // Action 1 disconnects without reconnecting, and its message ends up in the log.
        server.queueAction(sn, 1, "Maintenance tonight");
        Host.waitFor(() -> main.connStatus == ConnStatus.DISCONNECTION, 20000);
        assertEquals(main.getString(R.string.disconnect_orch_notify), Host.prompt());
        assertFalse(main.rttManager.connected);
        assertTrue(Logger.getAllLogs().stream().anyMatch(l -> l.endsWith("Maintenance tonight")));

        // connected again by hand; the administrator signs alice out: the next heartbeat gets 401 (reason 3)
        main.startButton.performClick();
        awaitConnection();
        server.invalidate("alice", 3);
        Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ChangePassPromptDialog, 20000);
        assertFalse(main.rttManager.connected);
        Intent login = MainTest.confirm(main, R.string.orch_force_offline_sure);
        assertEquals("1", login.getStringExtra("OrchForceLogout"));
        assertEquals("1", AppUtils.getPref("LOGGED_OUT", ""));
    }

    @Test
    public void signOut() throws Exception {
        start();
        // Kept from before sign out, to show later that the server rejects it.
        String token = AppUtils.getPref("TOKEN", "");
        main.findViewById(R.id.btn_menu).performClick();
        main.navigationView.getMenu().performIdentifierAction(R.id.nav_signout, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_sure).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Still disconnecting right after the confirmation; the login screen is started only
        // afterwards.
        assertEquals(ConnStatus.DISCONNECTING, main.connStatus);
        Intent login = Host.nextStarted(main, 20000);
        assertTrue(main.isFinishing());
        assertTrue(login.getBooleanExtra("NeedSignOut", false));
        assertFalse(login.hasExtra("InvalidToken"));
        // the login screen signs the old session out at the server
        Robolectric.buildActivity(LoginActivity.class, login).setup();
        ApiClient api = new ApiClient(main);
        String rules = ApiClient.sibling(AppUtils.getPref("AUTHURL", ""), "pwdrule?customerId=1001");
        // Any authorised request would do; a 401 for the old token shows the sign out reached the
        // server, which happens in the background, hence the polling.
        Host.waitFor(() -> api.request(rules, token, null, 0).getCode() == 401, 20000);
    }

    @Test
    public void upgrade() throws Exception {
        acme.getAsJsonObject("app").addProperty("latest", "5.7.0");
        // Without a browser the upgrade dialog has no app to offer for the download link.
        Host.installBrowser();
        start();
        Host.waitFor(() -> main.forceDialog != null, 20000);
        assertEquals("1", AppUtils.getPref("SHOW_YELLOW_DOTS_IN_SIDEBAR", ""));
        assertEquals(main.getString(R.string.about_new_version), main.navigationView.getMenu().findItem(R.id.nav_about).getTitle());
        // An optional upgrade: only Later is offered, not the forced button.
        assertEquals(View.GONE, main.forceDialog.findViewById(R.id.buttonForceUpgrade).getVisibility());
        main.forceDialog.findViewById(R.id.buttonLater).performClick();

        // About found a forced upgrade: the tunnel goes at once
        LocalBroadcastManager.getInstance(main).sendBroadcastSync(new Intent("ForceUpgradePopAction"));
        assertEquals(ConnStatus.DISCONNECTION, main.connStatus);
        assertFalse(main.rttManager.connected);

        // the next check on return, once UPDATE_INTERVAL has passed, pops the forced dialog; confirming logs out quietly
        acme.getAsJsonObject("app").addProperty("force", true);
        Dialog offered = main.forceDialog;
        controller.pause().resume(); // within UPDATE_INTERVAL of the last check: not asked
        // 61 × 60 × 1000 = 3,660,000 ms back, old enough for the resume below to check again.
        AppUtils.putPref("LAST_TIME_STAMP", "" + (System.currentTimeMillis() - 61 * 60 * 1000));
        controller.pause().resume();
        Host.waitFor(() -> main.forceDialog != offered && main.forceDialog.isShowing(), 20000);
        // Two ForceDialogs in all: the optional one and the forced one.
        assertEquals(2, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ForceDialog).count());
        assertEquals(View.GONE, main.forceDialog.findViewById(R.id.buttonLater).getVisibility());
        main.forceDialog.findViewById(R.id.buttonForceUpgrade).performClick();
        // Closes the dialog the upgrade button opened last, after which the login screen follows
        // within 1 s.
        ShadowDialog.getLatestDialog().dismiss();
        Intent login = Host.nextStarted(main, 1000);
        assertTrue(login.getBooleanExtra("NeedSignOut", false));
        assertFalse(login.hasExtra("InvalidToken"));
    }

    @Test
    public void diagnosis() throws Exception {
        start();
        int before = server.uploads().size();
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // On Wi-Fi the upload goes at once.
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI));
        // the server asks through a heartbeat answer: the app's logs go up
        server.requestDiagnosis(sn);
        // DIAGNOSIS_FAIL becomes "0" once an upload succeeds; both are awaited so the pref is not
        // read before the upload ends.
        Host.waitFor(() -> server.uploads().size() == before + 1 && "0".equals(AppUtils.getPref("DIAGNOSIS_FAIL", "")), 20000);
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(server.uploads().get(before)));
        assertTrue(zip.getNextEntry().getName().endsWith("app.log"));

        // on mobile data the disconnect answer's request is held back; 3 s after the manual disconnect it is
        // sent again, the user allowing mobile uploads
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE));
        AppUtils.putPref("IsMobileUpload", "1");
        main.stopButton.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_sure).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        server.requestDiagnosis(sn);
        // On mobile data the first attempt is marked failed and nothing reaches the server yet.
        Host.waitFor(() -> "1".equals(AppUtils.getPref("DIAGNOSIS_FAIL", "")), 20000);
        assertEquals(before + 1, server.uploads().size());
        Host.waitFor(() -> server.uploads().size() == before + 2, 20000);

        // after a garbage collection the screen still hears the connect answer's request
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI));
        System.gc();
        server.requestDiagnosis(sn);
        main.startButton.performClick();
        Host.waitFor(() -> server.uploads().size() == before + 3, 20000);
    }

    private static NetworkInfo network(int type) {
        // A connected network of the given type, subtype 0, marked available.
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
    }

    /** The main screen connects on start; returns once the tunnel is up. */
    private void start() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        awaitConnection();
    }

    private void awaitConnection() throws Exception {
        // Waits on the label, then 3 s more, since CONNECTION is only set after that delay.
        Host.waitFor(() -> main.connStatusText.getText().toString().equals(main.getString(R.string.connected)), 30000);
        idleFor(3);
        assertEquals(ConnStatus.CONNECTION, main.connStatus);
    }

    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}

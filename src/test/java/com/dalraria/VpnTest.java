package com.dalraria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.agent.TimerConfig;
import app.common.AppUtils;
import app.ui.ChangePassPromptDialog;

import com.dalraria.enums.ConnStatus;
import com.lightwan.R;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Section;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.host.ShadowLocalServerSocket;
import stubs.host.ShadowLocalSocket;
import stubs.host.ShadowVpnServiceBuilder;

/**
 * These shadows replace the local sockets and VpnService.Builder for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowLocalSocket.class, ShadowLocalServerSocket.class, ShadowVpnServiceBuilder.class})
public class VpnTest {

    @Test
    public void connectAndStop() throws Exception {
        Application app = Host.setUp(true);
        Host.signIn("acme", "alice");
        // CONFIG is static. Clearing it means the later containsAll sees only the builder calls of
        // this connect.
        ShadowVpnServiceBuilder.CONFIG.clear();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the window manager's part: Robolectric never tells the views their window is visible (the timer ticks then)
        main.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
        // ensureLoggedIn started connecting; a tap on the connecting ring asks, then cancels
        assertEquals(ConnStatus.CONNECTING, main.connStatus);
        main.customStatusView.performClick();
        confirm();
        assertEquals(ConnStatus.DISCONNECTION, main.connStatus);
        // After the cancel, the start prompt shows again.
        assertEquals(main.getString(R.string.click_conn), text(main.connStatusText));

        // connect: connect answer, filter download, service, dp, tunnel, dp's STATUS 2
        main.startButton.performClick();
        // The first connect also downloads the filter, so it gets a longer wait than connect()
        // below.
        Host.waitFor(() -> text(main.connStatusText).equals(main.getString(R.string.connected)), 30000);
        String conf = Files.readString(new File(app.getFilesDir(), "cpeagent.conf").toPath());
        // The config file is the failure message, so a mismatch shows the whole file.
        assertTrue(conf, conf.contains("orchid=7") && conf.contains("commaddr=" + Host.server().url() + "/api/cpe"));
        assertEquals(Host.server().tenant("acme").getAsJsonObject("filter").get("config").toString(),
                Files.readString(new File(app.getFilesDir(), "filterConfig.conf").toPath()));
        // The version string ends in the filter's version number; errors() raises it to 2.
        assertEquals("/acme-default/1", AppUtils.getPref("FILTERVERSION", ""));
        assertTrue(ShadowVpnServiceBuilder.CONFIG.toString(), ShadowVpnServiceBuilder.CONFIG.containsAll(Arrays.asList(
                "address 10.8.0.2/32", "route 10.8.0.0/24", "dns 10.8.0.1", "established")));
        // nothing answers DNS on the system's 127.0.0.1
        assertTrue(shown(main.getString(R.string.error_3025_all_dns_bad)));

        // This advances the main looper's clock by 5 s, so the timer shows 1 to 5 seconds
        // connected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(ConnStatus.CONNECTION, main.connStatus);
        assertEquals(View.VISIBLE, main.stopButton.getVisibility());
        assertTrue(text(main.timer), text(main.timer).matches("00:00:0[1-5]"));
        // dp's reports: rates, and the bytes received added to the total of the network type (mobile here)
        Host.waitFor(() -> !text(main.textUp).equals(main.getString(R.string.kbps0)), 10000);
        double before = main.mobileTraffic;
        // a network change reaches dp ("NETCHANGE\n", 10 bytes), which counts them in its next report
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.waitFor(() -> text(main.textDown).equals("10 B/s"), 10000);
        // The delta is 0: exactly the 10 bytes of "NETCHANGE\n", added once.
        assertEquals(before + 10, main.mobileTraffic, 0);
        assertEquals(AppUtils.formatTraffic(main.mobileTraffic), text(main.textMobile));
        // The Wi-Fi total is untouched because the active network is mobile.
        assertEquals(main.getString(R.string.mb0), text(main.textWifi));

        // stop: asked, then the server told, dp stopped, the service unbound
        stop(main);
        assertEquals(main.getString(R.string.disconnecting), text(main.connStatusText));
        Host.waitFor(() -> main.connStatus == ConnStatus.DISCONNECTION, 10000);
        assertEquals(main.getString(R.string.click_conn), text(main.connStatusText));
        assertEquals(View.VISIBLE, main.startButton.getVisibility());
        assertFalse(main.rttManager.connected);
        // dp is a real process. Its pid file lets the test wait for it to exit after the stop.
        long dp = Long.parseLong(Files.readString(new File(app.getApplicationInfo().nativeLibraryDir, "dp.pid").toPath()).trim());
        Host.waitFor(() -> !ProcessHandle.of(dp).isPresent(), 10000);
    }

    @Test
    public void errors() throws Exception {
        Application app = Host.setUp(true);
        Host.signIn("acme", "alice");
        String authUrl = AppUtils.getPref("AUTHURL", "");
        // the server can't be reached: one reconnect (5 s later), then the error
        AppUtils.putPref("AUTHURL", "http://127.0.0.1:1/api/user/auth");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        Host.waitFor(() -> main.reconnecting, 10000);
        // This advances 5 s on the main looper so that the single reconnect fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Host.waitFor(() -> shown(main.getString(R.string.error_3020_cannot_connect)), 10000);
        assertEquals(ConnStatus.DISCONNECTION, main.connStatus);
        // The reconnect happens exactly once before the error.
        assertEquals(1, logged(main.getString(R.string.reconnect)));
        AppUtils.putPref("AUTHURL", authUrl);

        DatagramSocket dns = dnsResponder();
        try {
            // of the system's DNS servers the one that answers goes first
            setDns(app, "127.0.0.2", "127.0.0.1");
            connect(main);
            assertEquals(1, logged("dp: connected, mode 1, dns 127.0.0.1,127.0.0.2"));
            assertFalse(shown(main.getString(R.string.error_3025_all_dns_bad)));
            // From here the only DNS server is the responder.
            setDns(app, "127.0.0.1");

            // dp reports all links down (a warning), then that it is abnormal (disconnect)
            TimerConfig dpLink = main.rttManager.service.timerConfig;
            // Only the third field differs between the two lines: 1 gives the warning, -2 the
            // disconnect.
            dpLink.handleLine("FLOWS 0 0 1 0");
            // The prompt is posted to the main looper and shows only once the looper runs.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(shown(main.getString(R.string.error_3011_all_connection_down)));
            dpLink.handleLine("FLOWS 0 0 -2 0");
            Host.waitFor(() -> main.connStatus == ConnStatus.DISCONNECTION, 10000);

            // a failed disconnect notify is sent again three times
            connect(main);
            // The URL is broken only after connecting, so that only the disconnect notify fails.
            AppUtils.putPref("AUTHURL", "http://127.0.0.1:1/api/user/auth");
            stop(main);
            Host.waitFor(() -> main.connStatus == ConnStatus.DISCONNECTION, 20000);
            // Three failed sends, each logged.
            assertEquals(3, logged("main disconnect err"));
            AppUtils.putPref("AUTHURL", authUrl);

            // checks on resume: the service is gone two minutes after connecting; dp hung, no report for four minutes
            connect(main);
            // 121000 ms is 2 min 1 s, just past the two-minute limit.
            AppUtils.putPref("CON_TIMESTAMP", String.valueOf(System.currentTimeMillis() - 121000));
            controller.pause().resume();
            Host.waitFor(() -> main.connStatus == ConnStatus.DISCONNECTION, 10000);
            assertEquals(1, logged(main.getString(R.string.disconn_no_service)));
            connect(main);
            String dp = Files.readString(new File(app.getApplicationInfo().nativeLibraryDir, "dp.pid").toPath()).trim();
            // SIGSTOP freezes dp so it cannot report; the sleep gives the signal time to take
            // effect.
            Runtime.getRuntime().exec(new String[]{"kill", "-STOP", dp}).waitFor();
            Thread.sleep(300);
            // 241000 ms is 4 min 1 s, just past the four-minute limit.
            TimerConfig.lastFlowTime = System.currentTimeMillis() - 241000;
            controller.pause().resume();
            Host.waitFor(() -> main.connStatus == ConnStatus.DISCONNECTION, 10000);
            // SIGCONT lets the frozen dp run again, so it can be stopped like any other.
            Runtime.getRuntime().exec(new String[]{"kill", "-CONT", dp}).waitFor();
            assertEquals(1, logged(main.getString(R.string.dp_flow_time_out)));

            // a new filter version is downloaded; its apps go into the tunnel
            JsonObject filter = Host.server().tenant("acme").getAsJsonObject("filter");
            filter.addProperty("version", 2);
            filter.getAsJsonObject("config").addProperty("inclusive", true);
            filter.getAsJsonObject("config").getAsJsonArray("apps").add(app.getPackageName());
            ShadowVpnServiceBuilder.CONFIG.clear();
            connect(main);
            assertEquals("/acme-default/2", AppUtils.getPref("FILTERVERSION", ""));
            // The count is two: version 1 on the first connect and version 2 now. Connects with an
            // unchanged version do not load the filter again.
            assertEquals(2, logged(main.getString(R.string.loading_filter)));
            assertTrue(ShadowVpnServiceBuilder.CONFIG.contains("allow " + app.getPackageName()));

            // the server ended the session: the disconnect's 401 gives the forced-offline dialog
            Host.server().invalidate("alice", 3);
            stop(main);
            Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ChangePassPromptDialog, 10000);
            assertEquals(1, logged("doWithDisconnectResult resultDto:ResponseResult{code=401"));
        } finally {
            dns.close();
            // This restores the shared tenant filter to version 1, not inclusive, with no apps.
            JsonObject filter = Host.server().tenant("acme").getAsJsonObject("filter");
            filter.addProperty("version", 1);
            filter.getAsJsonObject("config").addProperty("inclusive", false);
            filter.getAsJsonObject("config").add("apps", new JsonArray());
        }
    }

    static void connect(MainActivity main) throws InterruptedException {
        main.startButton.performClick();
        Host.waitFor(() -> text(main.connStatusText).equals(main.getString(R.string.connected)), 20000);
        // The status becomes CONNECTION only after the main looper has run for a few seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(ConnStatus.CONNECTION, main.connStatus);
    }

    static void stop(MainActivity main) {
        main.stopButton.performClick();
        confirm();
    }

    /** Confirms the dialog on top (StopPromptDialog, SignOutPromptDialog). */
    static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_sure).performClick();
        // This runs the work the click posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** How many app log lines start with this text. */
    static int logged(String text) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("App")) {
            n += item.msg.startsWith(text) ? 1 : 0;
        }
        return n;
    }

    /** The active network's DNS servers (Android's part). */
    static void setDns(Application app, String... servers) throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties lp = new LinkProperties();
        List<InetAddress> list = new ArrayList<>();
        for (String server : servers) {
            list.add(InetAddress.getByName(server));
        }
        lp.setDnsServers(list);
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), lp);
    }

    /** A DNS server on 127.0.0.1:53 that answers every query with one A record. */
    static DatagramSocket dnsResponder() throws Exception {
        // This binds the standard DNS port on loopback; the caller closes the socket, which ends
        // the thread.
        DatagramSocket socket = new DatagramSocket(53, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            // 512 bytes is the classic size limit for a DNS message over UDP.
            byte[] buf = new byte[512];
            try {
                while (true) {
                    DatagramPacket in = new DatagramPacket(buf, buf.length);
                    socket.receive(in);
                    // Only the received bytes are parsed, not the whole buffer.
                    Message query = new Message(Arrays.copyOf(buf, in.getLength()));
                    // The answer keeps the query's ID, or the resolver would not match it to the
                    // query.
                    Message answer = new Message(query.getHeader().getID());
                    answer.getHeader().setFlag(Flags.QR);
                    answer.addRecord(query.getQuestion(), Section.QUESTION);
                    answer.addRecord(new ARecord(query.getQuestion().getName(), DClass.IN, 60,
                            InetAddress.getByName("10.8.0.9")), Section.ANSWER);
                    byte[] out = answer.toWire();
                    socket.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
                }
            } catch (IOException e) {
                // closed
            }
        });
        // As a daemon thread it cannot keep the JVM alive if the socket is never closed.
        thread.setDaemon(true);
        thread.start();
        return socket;
    }

    static String text(TextView view) {
        return view.getText().toString();
    }

    /** Whether a prompt (ToastUtil's PromptDialog) showed this text. */
    static boolean shown(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Dialogs without this view give null and are skipped.
            TextView view = dialog.findViewById(R.id.textView);
            if (view != null && text.equals(text(view))) {
                return true;
            }
        }
        return false;
    }
}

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
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.auth.DebugConfig;
import app.auth.Logger;
import app.common.AppUtils;
import app.ui.DiagnosisResultDialog;

import com.lightwan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import stubs.orchestrator.OrchestratorServer;

@RunWith(RobolectricTestRunner.class)
public class DiagnosisTest {

    /**
     * The running state: an empty, disabled start button with the spinner shown.
     */
    private static void assertBusy(DiagnosisActivity screen) {
        Button start = screen.findViewById(R.id.buttonStart);
        assertEquals("", start.getText().toString());
        assertFalse(start.isEnabled());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.imageLoading).getVisibility());
    }

    /** Waits for a result dialog other than the one shown before; checks its rows. */
    private static Dialog result(Dialog before, String network, String orch, int icon) throws Exception {
        // Compared by identity, so a result dialog left from an earlier run cannot satisfy the
        // wait.
        Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof DiagnosisResultDialog
                && ShadowDialog.getLatestDialog() != before, 20000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(network, ((TextView) dialog.findViewById(R.id.networkResult)).getText().toString());
        assertEquals(orch, ((TextView) dialog.findViewById(R.id.orchResult)).getText().toString());
        // Both result rows use the same icon, the tick when all is well and the cross otherwise.
        for (int id : new int[] {R.id.imageNetworkResult, R.id.imageOrchResult}) {
            assertEquals(icon, shadowOf(((ImageView) dialog.findViewById(id)).getDrawable()).getCreatedFromResId());
        }
        return dialog;
    }

    @Test
    public void runShowsResult() throws Exception {
        Application app = Host.setUp(true);
        Host.signIn("acme", "alice");
        ActivityController<DiagnosisActivity> controller = Robolectric.buildActivity(DiagnosisActivity.class).setup();
        OrchestratorServer server = Host.server();
        // while the test holds the stand-in's lock its answer waits, so the run is still under way
        synchronized (server) {
            controller.get().findViewById(R.id.buttonStart).performClick();
            assertBusy(controller.get());
            // Recreated while the answer is still held, so the new instance must show the run as
            // busy too.
            controller.recreate();
            assertBusy(controller.get());
        }
        // After recreate() the controller holds a new activity; references to the first one are
        // stale.
        DiagnosisActivity screen = controller.get();
        Dialog ok = result(null, "Network is normal", "Server is reachable", R.drawable.ic_right);
        Button start = screen.findViewById(R.id.buttonStart);
        assertEquals("Start diagnosis", start.getText().toString());
        assertTrue(start.isEnabled());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.imageLoading).getVisibility());
        ok.findViewById(R.id.image_close).performClick();
        assertFalse(ok.isShowing());

        // no network, and the server's port closed
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Binding to port 0 gets a free port, and closing it at once leaves nothing listening
        // there, so the connection is refused.
        ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        gone.close();
        // The server check goes to AUTHURL, so pointing it at the closed port makes the server
        // unreachable.
        AppUtils.putPref("AUTHURL", "http://127.0.0.1:" + gone.getLocalPort() + "/api/user/auth");
        start.performClick();
        result(ok, "Network is abnormal", "Server is not reachable", R.drawable.ic_wrong);
    }

    @Test
    public void tokenEventsGoToMain() throws Exception {
        Host.setUp(true);
        String[] extras = {"ShowForceOfflineDlg", "ShowChangePassDlg", "InvalidToken", "ShowLdapChangeDlg"};
        // Paired with extras by index: reason 3 must yield ShowForceOfflineDlg, 1
        // ShowChangePassDlg, 0 InvalidToken and 5 ShowLdapChangeDlg.
        int[] reasons = {3, 1, 0, 5};
        for (int i = 0; i < extras.length; i++) {
            // the server has ended the session for this reason; the run's server check hears it
            Host.signIn("acme", "alice");
            Host.server().invalidate("alice", reasons[i]);
            DiagnosisActivity screen = Robolectric.buildActivity(DiagnosisActivity.class).setup().get();
            screen.findViewById(R.id.buttonStart).performClick();
            // Waits up to 20 s for the run's server check to answer and the screen to hand off to
            // the main screen.
            Intent main = Host.nextStarted(screen, 20000);
            assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
            assertEquals("1", main.getStringExtra(extras[i]));
            assertTrue(screen.isFinishing());
        }
    }

    /** The app's first run: consent on the privacy screen, then the login screen, which installs the app's assets. */
    private static void firstRun() throws Exception {
        Application app = Host.setUp(false);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Consent is not given, so this login screen starts the privacy screen instead of showing
        // itself.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        Intent privacy = shadowOf(login).getNextStartedActivity();
        PrivacyActivity consent = Robolectric.buildActivity(PrivacyActivity.class, privacy).setup().get();
        consent.findViewById(R.id.btn_accept).performClick();
        // The login screen that follows consent is the one that installs the assets the dispatch
        // tests read.
        Robolectric.buildActivity(LoginActivity.class, shadowOf(consent).getNextStartedActivity()).setup();
    }

    private static String command(DispatchActivity screen, String command) throws Exception {
        Button send = screen.findViewById(R.id.cmdBtn);
        ((EditText) screen.findViewById(R.id.cmdEdt)).setText(command);
        send.performClick();
        // The send button stays disabled while a command runs and is enabled again once the answer
        // is shown.
        assertFalse(send.isEnabled());
        Host.waitFor(send::isEnabled, 20000);
        // Trimmed so the surrounding whitespace of the answer does not enter the comparisons.
        return ((TextView) screen.findViewById(R.id.cmdContent)).getText().toString().trim();
    }

    @Test
    public void dispatchCommand() throws Exception {
        firstRun();
        DispatchActivity screen = Robolectric.buildActivity(DispatchActivity.class).setup().get();
        // the engine's settings come from the engine.conf the app ships
        assertEquals("log_level=info", command(screen, "get_log_level"));
        // The set value lasts in the engine, as the following get shows.
        assertEquals("ok log_level=debug", command(screen, "set_log_level/debug"));
        assertEquals("log_level=debug", command(screen, "get_log_level"));
    }

    @Test
    public void capturePacksDiagnosis() throws Exception {
        firstRun();
        DispatchActivity screen = Robolectric.buildActivity(DispatchActivity.class).setup().get();
        // Set up before logging, so this line is in the app.log packed later.
        Logger.setup(screen);
        Logger.info("before the capture");
        // a debug build with dp disabled also keeps the dispatch tool's log of each step
        DebugConfig.debug = true;
        AppUtils.putPref("DP_DISABLED", "1");
        try {
            for (int id : new int[] {R.id.startDiagnosis, R.id.stopDiagnosis}) {
                Button button = screen.findViewById(id);
                button.performClick();
                assertFalse(button.isEnabled());
                Host.waitFor(button::isEnabled, 30000);
            }
        } finally {
            // DebugConfig.debug is static and would carry into later tests, so it is reset in
            // finally.
            DebugConfig.debug = false;
        }
        File zip = new File(screen.getExternalFilesDir(null), "android_local_diagnosis.zip");
        assertEquals("Diagnosis pack saved: " + zip.getAbsolutePath(), Host.prompt());
        Map<String, String> packed = new HashMap<>();
        try (ZipFile z = new ZipFile(zip)) {
            // Every entry is read as UTF-8 text into a map keyed by entry name.
            for (ZipEntry e : Collections.list(z.entries())) {
                packed.put(e.getName(), new String(z.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        // the engine had capture on while it ran and off at the end; the app log is in the pack
        assertTrue(packed.get("dispatchStart.log").contains("setting dp_pcap=1"));
        assertTrue(packed.get("dispatchEnd.log").contains("setting dp_pcap=1"));
        assertTrue(packed.containsKey("dp.pcap"));
        assertTrue(packed.get("app.log").contains("INFO before the capture"));
        assertTrue(packed.get("app.log").contains("INFO capture stopped"));
        // Read from the engine after the stop, so capture must be off again.
        assertEquals("dp_pcap=0", AppUtils.sendCommand("get_dp_pcap", screen).trim());
    }
}

package com.dalraria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.os.Looper;

import app.auth.ApiClient;
import app.common.AppUtils;

import com.dalraria.entity.ResponseResult;

import com.dalraria.service.RttService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import stubs.orchestrator.OrchestratorServer;

/**
 * Does for the app what Android and the network would: the orchestrator stand-in on loopback (preference
 * ORCH_URL), the dp stand-in and its dispatch tool in nativeLibraryDir, the system's DNS server, VPN consent and binding the app's
 * own service. Used by StartApp and the tests.
 */
public final class Host {
    private static OrchestratorServer server;

    private Host() {
    }

    public static synchronized OrchestratorServer server() throws IOException {
        if (server == null) {
            server = OrchestratorServer.start();
        }
        return server;
    }

    /** A device on which the privacy policy was accepted earlier and the app points at the stand-in. */
    public static Application setUp(boolean consentGiven) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // Set on every setUp, as preferences do not carry over from one test to the next.
        AppUtils.putPref("ORCH_URL", server().url());
        // Without these two, the login screen sends the user to the privacy screen first.
        if (consentGiven) {
            AppUtils.putPref("FIRSTRUNNING", "0");
            AppUtils.putPref("ACCEPTPOLICY", "1");
        }
        app.getApplicationInfo().nativeLibraryDir = installDp(app.getFilesDir()).getAbsolutePath();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties lp = new LinkProperties();
        // The DNS server the app finds for the active network is loopback.
        lp.setDnsServers(Collections.singletonList(InetAddress.getByName("127.0.0.1")));
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), lp);
        // A null prepare result means VPN consent counts as already given, so no consent screen is
        // shown.
        ShadowVpnService.setPrepareResult(null);
        // a fresh process: no prompt left from an earlier test, whose window Robolectric has torn down
        try {
            // ToastUtil keeps its current prompt in a static field; a prompt left from an earlier
            // test would point at a window already torn down.
            java.lang.reflect.Field prompt = app.auth.ToastUtil.class.getDeclaredField("current");
            prompt.setAccessible(true);
            prompt.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Intent intent = new Intent(app, RttService.class);
        RttService service = Robolectric.buildService(RttService.class, intent).create().get();
        // bindService to RttService then returns this service's binder, as on a device.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RttService.class), service.onBind(intent));
        return app;
    }

    /** Signs user in to tenant through ApiClient (password Secret#123) and keeps the session as LoginActivity does. */
    public static void signIn(String tenant, String user) throws Exception {
        ApiClient api = new ApiClient(RuntimeEnvironment.getApplication());
        // The orchestrator info gives the auth URL and customer id that the auth request needs.
        ResponseResult orch = ApiClient.fetchOrchInfo(api, tenant, api.deviceId, ApiClient.ORCH_INFO_URL);
        ResponseResult r = api.requestAuth(orch.getContent(), "Secret#123", user, orch.getCustomerId(), api.deviceId,
                null, null, tenant, api.deviceId, null, false, null, null);
        HashMap<String, String> map = new HashMap<>();
        map.put("CUSTOMERIDSTR", tenant);
        map.put("CUSTOMERID", orch.getCustomerId());
        map.put("AUTHURL", orch.getContent());
        map.put("USERNAME", user);
        // The session token is the X-LW-AUTH-HEADER field of the auth answer.
        map.put("TOKEN", new JSONObject(r.getContent()).getString("X-LW-AUTH-HEADER"));
        map.put("SN", api.deviceId);
        AppUtils.saveMap(map);
    }

    /** Runs the main looper until the condition holds (background threads answer meanwhile), at most timeoutMs. */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        // Wall-clock time, not looper time, since the answers come from real background threads.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Idling before each check runs the callbacks background threads posted since the last
            // check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in " + timeoutMs + " ms");
            }
            // Gives the background threads time to answer before polling again.
            Thread.sleep(50);
        }
    }

    /** The text of the last prompt ToastUtil showed (a PromptDialog), or "" when none was shown. */
    public static String prompt() {
        java.util.List<android.app.Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        // Searched from the newest, so the latest PromptDialog wins; "" when none was shown.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof app.ui.PromptDialog) {
                return ((android.widget.TextView) shown.get(i).findViewById(com.lightwan.R.id.textView)).getText().toString();
            }
        }
        return "";
    }

    /** The next activity that activity started, waiting for it (background threads answer meanwhile). */
    public static Intent nextStarted(android.app.Activity activity, long timeoutMs) throws InterruptedException {
        // A one-element array, as the lambda cannot assign a local; getNextStartedActivity removes
        // the intent, so the first non-null one must be kept.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null, timeoutMs);
        return next[0];
    }

    /** A browser on the device, as the upgrade dialogs' chooser of the app for the download link needs. */
    public static void installBrowser() {
        android.content.pm.ResolveInfo browser = new android.content.pm.ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "org.example.browser.BrowserActivity";
        browser.activityInfo.nonLocalizedLabel = "Example Browser";
        browser.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        browser.activityInfo.applicationInfo.packageName = "org.example.browser";
        // Registered for a view of an http URL with the browsable category, which is what the
        // chooser resolves.
        Intent web = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://")).addCategory(Intent.CATEGORY_BROWSABLE);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(web, browser);
    }

    /**
     * The dp stand-in as the app's native library libdp.so, and beside it the dispatch tool as libdispatch.so:
     * scripts that run stubs.dp.DpStandIn and stubs.dp.DispatchStandIn (on the app's files dir).
     */
    private static File installDp(File filesDir) throws IOException {
        // A new temporary directory on each call, so each setUp gets fresh scripts and a fresh
        // dp.pid.
        File dir = Files.createTempDirectory("lib").toFile();
        File dp = new File(dir, "libdp.so");
        String java = System.getProperty("java.home") + "/bin/java";
        String classes = System.getProperty("java.class.path");
        // "-D quit" kills the running engine at once, as the native one quits at once (a JVM started for it would
        // be slow enough to kill the engine of the next connect)
        Files.writeString(dp.toPath(), "#!/bin/sh\nif [ \"$1 $2\" = \"-D quit\" ]; then kill $(cat " + dir + "/dp.pid) 2>/dev/null; exit 0; fi\n"
                + "exec " + java + " -Ddp.home=" + dir + " -cp " + classes + " stubs.dp.DpStandIn \"$@\"\n");
        dp.setExecutable(true);
        File dispatch = new File(dir, "libdispatch.so");
        Files.writeString(dispatch.toPath(), "#!/bin/sh\nexec " + java + " -cp " + classes + " stubs.dp.DispatchStandIn "
                + filesDir + " \"$@\"\n");
        dispatch.setExecutable(true);
        return dir;
    }
}

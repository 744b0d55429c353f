package com.dalraria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.os.Looper;

import app.common.AppUtils;

import com.dalraria.service.RttService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import stubs.orchestrator.OrchestratorServer;

/**
 * Does for the app what Android and the network would: the orchestrator stand-in on loopback (preference
 * ORCH_URL), the dp stand-in in nativeLibraryDir, the system's DNS server, VPN consent and binding the app's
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
        AppUtils.putPref("ORCH_URL", server().url());
        if (consentGiven) {
            AppUtils.putPref("FIRSTRUNNING", "0");
            AppUtils.putPref("ACCEPTPOLICY", "1");
        }
        app.getApplicationInfo().nativeLibraryDir = installDp().getAbsolutePath();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties lp = new LinkProperties();
        lp.setDnsServers(Collections.singletonList(InetAddress.getByName("127.0.0.1")));
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), lp);
        ShadowVpnService.setPrepareResult(null);
        Intent intent = new Intent(app, RttService.class);
        RttService service = Robolectric.buildService(RttService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RttService.class), service.onBind(intent));
        return app;
    }

    /** Runs the main looper until the condition holds (background threads answer meanwhile), at most timeoutMs. */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in " + timeoutMs + " ms");
            }
            Thread.sleep(50);
        }
    }

    /** The dp stand-in as the app's native library libdp.so: a script that runs stubs.dp.DpStandIn. */
    private static File installDp() throws IOException {
        File dir = Files.createTempDirectory("lib").toFile();
        File dp = new File(dir, "libdp.so");
        String java = System.getProperty("java.home") + "/bin/java";
        String classes = System.getProperty("java.class.path");
        Files.writeString(dp.toPath(), "#!/bin/sh\nexec " + java + " -Ddp.home=" + dir + " -cp " + classes + " stubs.dp.DpStandIn \"$@\"\n");
        dp.setExecutable(true);
        return dir;
    }
}

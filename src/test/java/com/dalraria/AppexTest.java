package com.dalraria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.core.view.GravityCompat;

import app.common.AppUtils;

import com.dalraria.enums.ConnStatus;
import com.google.gson.JsonObject;
import com.lightwan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import stubs.host.ShadowLocalServerSocket;
import stubs.host.ShadowLocalSocket;
import stubs.host.ShadowVpnServiceBuilder;

/** The app-variant main screen, started directly (the variant flag is off in this build). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowLocalSocket.class, ShadowLocalServerSocket.class, ShadowVpnServiceBuilder.class})
public class AppexTest {

    @Test
    public void connectAndStop() throws Exception {
        Host.setUp(true);
        Host.signIn("acme", "alice");
        AppexMainActivity main = Robolectric.buildActivity(AppexMainActivity.class).setup().get();
        // Tells the view tree its window is visible before any label is read; the screen is
        // otherwise left as setup() built it.
        main.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
        // ensureLoggedIn pressed "Connect"; pressing "Connecting" cancels
        assertEquals(main.getString(R.string.usa_connecting), label(main));
        press(main);
        assertEquals(main.getString(R.string.usa_connect), label(main));

        // "Connect" connects; the label's dots move meanwhile
        press(main);
        assertEquals("Connecting", label(main));
        // Each 300 ms of looper time adds one dot, so two steps give "Connecting..".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("Connecting.", label(main));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("Connecting..", label(main));
        connect(main);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // connect() already idled 3 s and 2 s more pass here, so the pattern allows 1 to 3 seconds
        // rather than one exact value.
        assertTrue(VpnTest.text(main.connectionTimer).matches("00:00:0[1-3]"));
        // dp's rates show as value and unit; the bytes received add to the mobile total
        Host.waitFor(() -> VpnTest.text(main.upTypeText).equals("B/s"), 10000);
        assertTrue(Double.parseDouble(VpnTest.text(main.upValueText)) > 0);
        assertEquals(AppUtils.formatTraffic(main.mobileDownBytes), VpnTest.text(main.mobileTrafficText));

        press(main);
        assertEquals(main.getString(R.string.usa_disconnecting), label(main));
        Host.waitFor(() -> main.connStatus == ConnStatus.DISCONNECTION, 10000);
        assertEquals(main.getString(R.string.usa_connect), label(main));
        assertEquals(main.getString(R.string.usa_time_zero), VpnTest.text(main.connectionTimer));
        assertEquals(3, main.retryCount);
        assertFalse(main.rttManager.connected);
    }

    @Test
    @Config(qualifiers = "h800dp")
    public void drawer() throws Exception {
        Host.setUp(true);
        Host.signIn("acme", "alice");
        ActivityController<AppexMainActivity> controller = Robolectric.buildActivity(AppexMainActivity.class).setup();
        AppexMainActivity main = controller.get();
        main.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
        // The header image is inflated with the screen, before the drawer is first opened.
        assertTrue(main.navigationView.getHeaderView(0).findViewById(R.id.cusResImg) != null);
        main.findViewById(R.id.usa_btn_menu).performClick();
        // The drawer only counts as open once its slide has been drawn, which frames() does here.
        frames(main);
        assertTrue(main.drawerLayout.isDrawerOpen(GravityCompat.START));
        int[] items = {R.id.nav_setting, R.id.nav_log, R.id.nav_about};
        Class<?>[] screens = {SettingTotalActivity.class, LogActivity.class, AboutActivity.class};
        for (int i = 0; i < items.length; i++) {
            main.navigationView.getMenu().performIdentifierAction(items[i], 0);
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // start caused by its own item.
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        // Drawing frames again lets the drawer slide shut after the item actions before it is
        // checked.
        frames(main);
        assertFalse(main.drawerLayout.isDrawerOpen(GravityCompat.START));
        connect(main);

        // a newer version on the server, checked on a resume two hours later: the menu's About marks it and the
        // upgrade dialog opens
        JsonObject versions = Host.server().tenant("acme").getAsJsonObject("app");
        String latest = versions.get("latest").getAsString();
        versions.addProperty("latest", "9.0.0");
        try {
            // 2 × 3600 × 1000 = 7,200,000 ms back, so the last check looks two hours old and the
            // resume checks again.
            AppUtils.putPref("LAST_TIME_STAMP", String.valueOf(System.currentTimeMillis() - 2 * 3600 * 1000));
            controller.pause().resume();
            Host.waitFor(() -> main.forceDialog != null && main.forceDialog.isShowing(), 10000);
            assertEquals(main.getString(R.string.about_new_version),
                    main.navigationView.getMenu().findItem(R.id.nav_about).getTitle().toString());
            main.forceDialog.dismiss();
        } finally {
            versions.addProperty("latest", latest);
        }

        // sign out while connected: disconnect with the server told, then the login screen
        main.navigationView.getMenu().performIdentifierAction(R.id.nav_signout, 0);
        // The sign-out confirmation dialog; nothing is disconnected until it is confirmed.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_sure).performClick();
        Host.waitFor(() -> main.isFinishing(), 10000);
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("NeedSignOut", false));
        assertEquals(ConnStatus.DISCONNECTION, main.connStatus);
    }

    /** A second of frames drawn, as the renderer would (Robolectric draws none): the drawer slides. */
    static void frames(AppexMainActivity main) {
        // A 1×1 bitmap is enough: draw() is needed only to run animation steps, not to keep
        // pixels.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // 60 frames × 16 ms = 960 ms, about one second at 60 frames per second.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            main.getWindow().getDecorView().draw(canvas);
        }
    }

    static String label(AppexMainActivity main) {
        return VpnTest.text(main.connectButton);
    }

    /** Presses the button; Stop and Cancel ask first, and are confirmed. */
    static void press(AppexMainActivity main) {
        main.connectButton.performClick();
        // A dialog is present only when the pressed state asks for confirmation.
        if (main.connectingDialog != null) {
            main.connectingDialog.findViewById(R.id.btn_sure).performClick();
        }
        // Runs the work the click posted, so the label read next is the one the click produced.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void connect(AppexMainActivity main) throws InterruptedException {
        // connecting ends (its 60 s timeout is dropped) when dp reports the tunnel up; "Stop" shows 3 s later
        Host.waitFor(() -> main.connectTimeoutHandler == null, 20000);
        // The label changes to Stop only after these 3 s; reading it earlier still shows the
        // connecting text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(ConnStatus.CONNECTION, main.connStatus);
        assertEquals(main.getString(R.string.usa_stop), label(main));
    }
}

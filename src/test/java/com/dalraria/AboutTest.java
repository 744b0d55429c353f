package com.dalraria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.common.AppUtils;
import app.core.otp.UpgradeMethodDialog;
import app.ui.dialog.ForceDialog;

import com.google.gson.JsonObject;
import com.lightwan.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    private static String text(AboutActivity about, int id) {
        return ((TextView) about.findViewById(id)).getText().toString();
    }

    @Test
    public void showsVersionAndOpensPolicies() throws Exception {
        Host.setUp(true);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // Tied to the app's version name, so this expectation moves with each release.
        assertEquals("Version 5.6.18", text(about, R.id.version));
        // The year comes from the device clock, so the expected text is built the same way instead
        // of fixed.
        assertEquals("Copyright " + Calendar.getInstance().get(Calendar.YEAR) + ". All rights reserved.", text(about, R.id.copyright));
        // without a saved session nothing is checked
        assertEquals("", text(about, R.id.textNewVersion));

        about.findViewById(R.id.layoutPrivacy).performClick();
        Intent policy = shadowOf(about).getNextStartedActivity();
        assertEquals(PrivacyDetailActivity.class.getName(), policy.getComponent().getClassName());
        assertEquals("policy", policy.getStringExtra("type"));
        about.findViewById(R.id.layoutAgree).performClick();
        Intent agreement = shadowOf(about).getNextStartedActivity();
        assertEquals("agreement", agreement.getStringExtra("type"));
    }

    @Test
    public void newVersionOpensDownloadInBrowser() throws Exception {
        Host.setUp(true);
        Host.signIn("acme", "alice");
        JsonObject release = Host.server().tenant("acme").getAsJsonObject("app");
        String latest = release.get("latest").getAsString();
        // A latest version above the installed one makes the check report an update; the finally
        // block puts the old value back for later tests.
        release.addProperty("latest", "5.7.0");
        try {
            AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
            // The check runs in the background, so the test waits for the text instead of
            // asserting at once.
            Host.waitFor(() -> text(about, R.id.textNewVersion).equals("Version 5.7.0"), 20000);
            assertEquals(View.VISIBLE, about.findViewById(R.id.imageyellowdot).getVisibility());
            // "1" marks the sidebar's yellow dot for a new version; the latest-version test
            // expects "0".
            assertEquals("1", AppUtils.getPref("SHOW_YELLOW_DOTS_IN_SIDEBAR", ""));

            // first seen: the upgrade dialog pops up by itself; Sure asks for the app that opens the link
            Dialog upgrade = ShadowDialog.getLatestDialog();
            assertTrue(upgrade instanceof ForceDialog && upgrade.isShowing());
            assertEquals("Fixes and improvements", ((TextView) upgrade.findViewById(R.id.upgrade_note)).getText().toString());
            upgrade.findViewById(R.id.buttonSure).performClick();
            // no app opens web links yet: the chooser shows no rows
            UpgradeMethodDialog empty = (UpgradeMethodDialog) ShadowDialog.getLatestDialog();
            // With no app for web links the chooser still opens, with an empty list.
            assertTrue(empty.isShowing() && empty.methods.isEmpty());
            empty.dismiss();
            Host.installBrowser();
            about.findViewById(R.id.layoutUpdate).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.buttonSure).performClick();
            UpgradeMethodDialog chooser = (UpgradeMethodDialog) ShadowDialog.getLatestDialog();
            RecyclerView rows = chooser.findViewById(R.id.upgradeMethodRv);
            // Without an explicit measure and layout the RecyclerView has no child rows to find.
            rows.measure(0, 0);
            rows.layout(0, 0, 1000, 1000);
            View row = rows.getChildAt(0);
            assertEquals("Example Browser", ((TextView) row.findViewById(R.id.method_text)).getText().toString());
            row.findViewById(R.id.method_ll).performClick();
            Intent open = shadowOf(about).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, open.getAction());
            assertEquals(Host.server().url() + "/download/app.apk", open.getDataString());
            // The link goes straight to the chosen app's activity, not through a system chooser.
            assertEquals("org.example.browser.BrowserActivity", open.getComponent().getClassName());
            // Picking a row also closes the chooser.
            assertFalse(chooser.isShowing());

            // later the new-version row opens the dialog again
            about.findViewById(R.id.layoutUpdate).performClick();
            // Each tap builds a new dialog instead of showing the first one again.
            assertTrue(ShadowDialog.getLatestDialog() != upgrade && ShadowDialog.getLatestDialog().isShowing());
        } finally {
            release.addProperty("latest", latest);
        }
    }

    @Test
    public void latestOrFailedCheck() throws Exception {
        Host.setUp(true);
        Host.signIn("acme", "alice");
        AboutActivity current = Robolectric.buildActivity(AboutActivity.class).setup().get();
        Host.waitFor(() -> text(current, R.id.textNewVersion).equals("This is the latest version"), 20000);
        // With no update the row is not clickable and the dot pref is "0".
        assertFalse(current.findViewById(R.id.layoutUpdate).isClickable());
        assertEquals("0", AppUtils.getPref("SHOW_YELLOW_DOTS_IN_SIDEBAR", ""));

        // the saved auth URL answers 502 (the orchestrator moved): the check fails and the tenant is looked up again
        HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gateway.createContext("/", ex -> {
            // -1 sends no body; the 502 status alone makes the check fail.
            ex.sendResponseHeaders(502, -1);
            ex.close();
        });
        gateway.start();
        try {
            String moved = "http://127.0.0.1:" + gateway.getAddress().getPort() + "/api/user/auth";
            AppUtils.putPref("AUTHURL", moved);
            AboutActivity failed = Robolectric.buildActivity(AboutActivity.class).setup().get();
            Host.waitFor(() -> text(failed, R.id.textNewVersion).equals("Version check failed"), 20000);
            String found = Host.server().url() + "/api/user/auth";
            // Waits until the tenant lookup replaces the gateway's URL with the server's own auth
            // URL.
            Host.waitFor(() -> AppUtils.getPref("AUTHURL", "").equals(found), 20000);
            assertEquals(View.INVISIBLE, failed.findViewById(R.id.imageyellowdot).getVisibility());
            assertFalse(failed.findViewById(R.id.layoutUpdate).isClickable());
        } finally {
            // stop(0) closes at once without waiting for exchanges in progress.
            gateway.stop(0);
        }
    }
}

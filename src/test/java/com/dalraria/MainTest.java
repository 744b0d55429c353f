package com.dalraria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;

import androidx.core.view.GravityCompat;

import app.common.AppUtils;
import app.ui.ChangePassPromptDialog;
import app.ui.UpgradeNoticeDialog;

import com.dalraria.enums.ConnStatus;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lightwan.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** Main-screen jobs without a tunnel (alice of acme signed in): sessions ended elsewhere, drawer, notice. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @Before
    public void signIn() throws Exception {
        // Every test starts with a tenant user signed in, so MainActivity finds a token.
        Host.setUp(true);
        Host.signIn("acme", "alice");
    }

    /** 401 answers (the connect answer at start) and the other screens' extras: one reason shown, then sign-out. */
    @Test
    public void serverEndsSession() throws Exception {
        // Each pair is a server invalidate reason and the message shown for it; extras holds the
        // extra the login intent then carries.
        int[][] answers = {{1, R.string.error_3027_orch_change_pass_sure}, {5, R.string.orch_ldap_change_sure}};
        String[] extras = {"ChangePass", "OrchForceLogout"};
        for (int i = 0; i < answers.length; i++) {
            Host.server().invalidate("alice", answers[i][0]);
            // Remembered so the wait only accepts a dialog shown by this launch.
            Dialog before = ShadowDialog.getLatestDialog();
            ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
            Host.waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof ChangePassPromptDialog, 20000);
            // The ended session keeps the screen disconnected.
            assertEquals(ConnStatus.DISCONNECTION, c.get().connStatus);
            // only one of these runs at a time: a second reason meanwhile is ignored
            Dialog shown = ShadowDialog.getLatestDialog();
            deliver(c, new Intent().putExtra("ShowForceOfflineDlg", "1"));
            assertEquals(shown, ShadowDialog.getLatestDialog());
            assertEquals("1", confirm(c.get(), answers[i][1]).getStringExtra(extras[i]));
            // Confirming signs out, so the next reason needs a fresh sign-in.
            Host.signIn("acme", "alice");
        }
        // Reason 0 shows no dialog: the screen goes straight to login with InvalidToken and
        // NeedSignOut.
        Host.server().invalidate("alice", 0);
        Intent login = Host.nextStarted(Robolectric.buildActivity(MainActivity.class).setup().get(), 20000);
        assertEquals("1", login.getStringExtra("InvalidToken"));
        assertTrue(login.getBooleanExtra("NeedSignOut", false));

        Object[][] asked = {{"ShowForceOfflineDlg", R.string.orch_force_offline_sure, "OrchForceLogout"},
                {"ShowChangePassDlg", R.string.error_3027_orch_change_pass_sure, "ChangePass"},
                {"ShowLdapChangeDlg", R.string.orch_ldap_change_sure, "OrchForceLogout"}};
        for (Object[] a : asked) {
            ActivityController<MainActivity> c = idle();
            deliver(c, new Intent().putExtra((String) a[0], "1"));
            assertTrue(confirm(c.get(), (Integer) a[1]).hasExtra((String) a[2]));
        }
        ActivityController<MainActivity> c = idle();
        deliver(c, new Intent().putExtra("InvalidToken", "1"));
        assertTrue(Host.nextStarted(c.get(), 1000).getBooleanExtra("NeedSignOut", false));
    }

    /** Another screen asks for a logout; the drawer's sign-out when not connected. */
    @Test
    public void logout() throws Exception {
        // ForceUpgrade reaches the login screen as ChangePass; the other extras keep their names.
        String[][] asked = {{"ForceUpgrade", "ChangePass"}, {"ChangePass", "ChangePass"}, {"OrchForceLogout", "OrchForceLogout"}};
        for (String[] a : asked) {
            ActivityController<MainActivity> c = idle();
            // Reset each round so that the "1" below must come from this logout.
            AppUtils.putPref("LOGGED_OUT", "0");
            deliver(c, new Intent().putExtra(a[0], "1"));
            Intent login = Host.nextStarted(c.get(), 1000);
            assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
            assertEquals("1", login.getStringExtra(a[1]));
            assertTrue(c.get().isFinishing());
            assertEquals("1", AppUtils.getPref("LOGGED_OUT", ""));
        }
        MainActivity main = idle().get();
        main.navigationView.getMenu().performIdentifierAction(R.id.nav_signout, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_sure).performClick();
        Intent login = Host.nextStarted(main, 1000);
        assertTrue(login.getBooleanExtra("NeedSignOut", false));
        assertFalse(login.hasExtra("InvalidToken"));
        // The drawer's sign-out writes LOGGED_OUT back to "0", unlike the logouts asked for by
        // other screens.
        assertEquals("0", AppUtils.getPref("LOGGED_OUT", ""));
    }

    @Test
    public void drawer() throws Exception {
        ActivityController<MainActivity> c = idle();
        MainActivity main = c.get();
        Menu menu = main.navigationView.getMenu();
        assertEquals(main.getString(R.string.about), menu.findItem(R.id.nav_about).getTitle());
        int[] items = {R.id.nav_setting, R.id.nav_log, R.id.nav_about};
        List<Class<? extends Activity>> screens = Arrays.asList(SettingTotalActivity.class, LogActivity.class, AboutActivity.class);
        for (int i = 0; i < items.length; i++) {
            main.findViewById(R.id.btn_menu).performClick();
            settle(main);
            assertTrue(main.drawerLayout.isDrawerOpen(GravityCompat.START));
            menu.performIdentifierAction(items[i], 0);
            settle(main);
            Intent opened = shadowOf(main).getNextStartedActivity();
            assertEquals(screens.get(i).getName(), opened.getComponent().getClassName());
            Robolectric.buildActivity(screens.get(i), opened).setup();
            assertFalse(main.drawerLayout.isDrawerOpen(GravityCompat.START));
        }
        // a newer version was seen (About or the upgrade check): the new-version menu on return
        AppUtils.putPref("SHOW_YELLOW_DOTS_IN_SIDEBAR", "1");
        // The About title is chosen on resume, so the pref only shows after a pause and resume.
        c.pause().resume();
        assertEquals(main.getString(R.string.about_new_version), main.navigationView.getMenu().findItem(R.id.nav_about).getTitle());

        main.findViewById(R.id.btn_menu).performClick();
        settle(main);
        // Back first closes an open drawer, then asks with show_exit, and only a second back
        // finishes.
        main.onBackPressed();
        settle(main);
        assertFalse(main.drawerLayout.isDrawerOpen(GravityCompat.START));
        main.onBackPressed();
        assertEquals(main.getString(R.string.show_exit), Host.prompt());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /** The server's maintenance notice, asked again once its checking period (NOTICE_TIME) has passed. */
    @Test
    public void notice() throws Exception {
        JsonObject acme = Host.server().tenant("acme");
        // Kept so the finally block can put back the tenant's own notice.
        JsonElement saved = acme.get("notice");
        JsonObject planned = new JsonObject();
        planned.addProperty("title", "Planned maintenance");
        planned.addProperty("message", "The service stops from ${startTime} to ${endTime}.");
        planned.addProperty("startTime", "2031-05-01 22:00");
        planned.addProperty("endTime", "2031-05-02 02:00");
        acme.add("notice", planned);
        try {
            ActivityController<MainActivity> c = idle();
            Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof UpgradeNoticeDialog, 20000);
            Dialog first = ShadowDialog.getLatestDialog();
            assertEquals("Planned maintenance", EventsTest.text(first, R.id.oru_title));
            // The placeholders are replaced with the start and end times exactly as the server
            // sent them.
            assertEquals("The service stops from 2031-05-01 22:00 to 2031-05-02 02:00.", EventsTest.text(first, R.id.oru_tv_content));
            first.findViewById(R.id.oru_btn_sure).performClick();
            assertEquals("60", AppUtils.getPref("NOTICE_TIME", ""));

            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            long now = System.currentTimeMillis();
            JsonObject upgrading = new JsonObject();
            upgrading.addProperty("template", "upgrade");
            // A window from one hour ago to one hour ahead, so the upgrade is under way now.
            upgrading.addProperty("startTime", f.format(new Date(now - 3600000)));
            upgrading.addProperty("endTime", f.format(new Date(now + 3600000)));
            acme.add("notice", upgrading);
            // This resume falls within the checking period and shows nothing, which the count of
            // two below proves.
            c.pause().resume();
            // 61 minutes back, one more than the stored "60", so the period counts as passed on
            // the next resume.
            AppUtils.putPref("LAST_NOTICE_TIME", "" + (now - 61 * 60 * 1000));
            c.pause().resume();
            Host.waitFor(() -> ShadowDialog.getLatestDialog() != first, 20000);
            Dialog second = ShadowDialog.getLatestDialog();
            assertEquals(c.get().getString(R.string.orch_upgradeing_title), EventsTest.text(second, R.id.oru_title));
            assertEquals(f.format(new Date(now + 3600000)), EventsTest.text(second, R.id.oru_end_time));
            assertEquals(2, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof UpgradeNoticeDialog).count());
        } finally {
            acme.add("notice", saved);
        }
    }

    /** The main screen without VPN consent yet: it stays disconnected (no tunnel). */
    static ActivityController<MainActivity> idle() {
        // A non-null prepare result means VPN consent is still missing, so the screen starts the
        // system consent intent and never connects.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("android.net.vpn.PREPARE", shadowOf(c.get()).getNextStartedActivity().getAction());
        return c;
    }

    /** Android's delivery of an intent to the running singleTask screen. */
    static void deliver(ActivityController<MainActivity> c, Intent intent) {
        // Pause, new intent, resume is the order Android uses when a running singleTask screen is
        // brought forward.
        c.pause().newIntent(intent).resume();
    }

    /** Checks the reason the dialog shows, closes it and returns the login screen's intent. */
    static Intent confirm(MainActivity main, int message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(message), EventsTest.text(dialog, R.id.prompt_title_text));
        dialog.findViewById(R.id.btn_change_pass_sure).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        return login;
    }

    /** The frames a device draws while the drawer slides (Robolectric draws none). */
    private static void settle(MainActivity main) {
        // 40 frames of 16 ms, about 640 ms, let the drawer slide finish.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // Advances the drawer's scroller one frame, as a real draw pass would.
            main.drawerLayout.computeScroll();
        }
    }
}

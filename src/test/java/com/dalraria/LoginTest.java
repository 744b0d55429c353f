package com.dalraria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import app.auth.ApiClient;
import app.common.AppUtils;
import app.ui.PromptDialog;
import app.ui.VersionLowDialog;
import app.ui.dialog.ForceDialog;

import com.google.gson.JsonObject;
import com.lightwan.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The login screen from the app's start: customer id, sign-in methods, password sign-in and what goes with it. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * The password the server accepts for the test users; every sign-in that reaches MainActivity
     * uses it.
     */
    private static final String PW = "Secret#123";

    @Before
    public void device() throws Exception {
        Host.setUp(true);
    }

    @Test
    public void customerIdShowsTenantMethods() throws Exception {
        LoginActivity login = launch();
        click(login, R.id.continueBtn);
        // An empty customer id is refused on the device with the 3035 message, before any request.
        assertEquals(login.getString(R.string.error_3035_empty_customer_id), prompt());

        type(login, R.id.customerEdit, "nosuch");
        click(login, R.id.continueBtn);
        // Server refusals reach the prompt as "code message", and the customer panel stays in
        // place.
        assertEquals("1001 Customer nosuch does not exist", prompt());
        assertTrue(shown(login, R.id.customerLiner));

        type(login, R.id.customerEdit, "acme");
        click(login, R.id.continueBtn);
        // The tenant's methods come from the server, so this waits instead of idling the looper
        // once.
        Host.waitFor(() -> shown(login, R.id.localLinear), 20000);
        assertFalse(shown(login, R.id.customerLiner));
        assertEquals("acme", ((TextView) login.findViewById(R.id.customerReadonlyTv)).getText().toString());
        // acme has SSO and DingTalk besides passwords: their panel comes first, "local sign-in" leads back
        assertTrue(shown(login, R.id.ssoItemCl) && shown(login, R.id.dingItemCl) && shown(login, R.id.ssoSwitchToLocalTv));
        assertFalse(shown(login, R.id.localEditLiner));
        // The methods answer is cached as JSON in METHOD_STR, and CUSTOMERID holds the numeric id
        // the server returned, not the typed name.
        assertTrue(AppUtils.getPref("METHOD_STR", "").contains("\"authType\":\"LOCAL\""));
        assertEquals("1001", AppUtils.getPref("CUSTOMERID", ""));
        click(login, R.id.ssoSwitchToLocalTv);
        assertTrue(shown(login, R.id.localEditLiner) && shown(login, R.id.localSwitchToSSOTv));
        assertTrue(shown(login, R.id.forgetPasswordTv));
        assertFalse(shown(login, R.id.ssoDingItemLiner));
        click(login, R.id.localSwitchToSSOTv);
        assertTrue(shown(login, R.id.ssoDingItemLiner));

        // globex: DingTalk only, forgotten password by mail
        click(login, R.id.backBtn);
        // Back from the methods panel returns to the customer field so another tenant can be
        // tried.
        assertTrue(shown(login, R.id.customerLiner));
        type(login, R.id.customerEdit, "globex");
        click(login, R.id.continueBtn);
        Host.waitFor(() -> shown(login, R.id.localLinear), 20000);
        assertTrue(shown(login, R.id.dingItemCl));
        assertFalse(shown(login, R.id.ssoItemCl));
    }

    @Test
    public void passwordSignInOpensMain() throws Exception {
        LoginActivity login = toUserPanel("acme");
        type(login, R.id.localUserEdit, "alice");
        click(login, R.id.loginBtn);
        // A missing password is caught locally with need_info; an empty user name gets the same
        // message.
        assertEquals(login.getString(R.string.need_info), prompt());
        type(login, R.id.localPwdEdit, "wrong");
        click(login, R.id.loginBtn);
        assertEquals("1108 Invalid username or password", prompt());
        // A refused sign-in clears the password field and keeps the user name.
        assertEquals("", text(login, R.id.localPwdEdit));

        type(login, R.id.localUserEdit, "");
        type(login, R.id.localPwdEdit, PW);
        click(login, R.id.loginBtn);
        assertEquals(login.getString(R.string.need_info), prompt());
        // A 65-character user name is refused locally; the password gets the same check with its
        // own message.
        type(login, R.id.localUserEdit, "a".repeat(65));
        click(login, R.id.loginBtn);
        assertEquals(login.getString(R.string.error_3005_invalid_username), prompt());
        type(login, R.id.localUserEdit, "alice");
        type(login, R.id.localPwdEdit, "p".repeat(65));
        click(login, R.id.loginBtn);
        assertEquals(login.getString(R.string.error_3006_invalid_password), prompt());

        type(login, R.id.localPwdEdit, PW);
        click(login, R.id.loginBtn);
        assertEquals(MainActivity.class.getName(), signedIn(login).getComponent().getClassName());
        assertEquals("alice", AppUtils.getPref("USERNAME", ""));
        assertEquals(PW, AppUtils.getPref("PASSWORD", ""));
        assertEquals("acme", AppUtils.getPref("CUSTOMERIDSTR", ""));
        // AUTHURL is the server's base url plus /api/user/auth; session() derives the sibling
        // endpoint from it.
        assertEquals(Host.server().url() + "/api/user/auth", AppUtils.getPref("AUTHURL", ""));
        assertEquals("0", AppUtils.getPref("OUTERAUTH", ""));
        assertEquals("1", AppUtils.getPref("allowChangePass", ""));
        // 0 means the token still answers a call, as session() reports.
        assertEquals(0, session(AppUtils.getPref("TOKEN", "")));
    }

    @Test
    public void rememberedAndAutoSignIn() throws Exception {
        LoginActivity login = toUserPanel("acme");
        type(login, R.id.localUserEdit, "alice");
        type(login, R.id.localPwdEdit, PW);
        ((CheckBox) login.findViewById(R.id.autoLoginCb)).setChecked(true);
        click(login, R.id.loginBtn);
        signedIn(login);
        assertEquals("1", AppUtils.getPref("AUTOLOGIN", ""));

        // next start: straight to the user panel and signed in again without a click
        LoginActivity again = launch();
        assertTrue(shown(again, R.id.localLinear));
        assertEquals("alice", text(again, R.id.localUserEdit));
        signedIn(again);

        // without auto sign-in the user and customer are kept, the password is not
        AppUtils.putPref("AUTOLOGIN", "0");
        // With AUTOLOGIN "0" the launch fills the user name but waits for a password and a click.
        LoginActivity manual = launch();
        assertEquals("alice", text(manual, R.id.localUserEdit));
        assertEquals("", text(manual, R.id.localPwdEdit));
        assertFalse(((CheckBox) manual.findViewById(R.id.autoLoginCb)).isChecked());
        // editing the username drops the saved password
        type(manual, R.id.localPwdEdit, PW);
        type(manual, R.id.localUserEdit, "bob");
        assertEquals("", text(manual, R.id.localPwdEdit));

        click(manual, R.id.backBtn);
        assertTrue(shown(manual, R.id.customerLiner));
        // The "x" defaults tell a pref written as "" apart from a missing one: going back empties
        // both.
        assertEquals("", AppUtils.getPref("TOKEN", "x"));
        assertEquals("", AppUtils.getPref("METHOD_STR", "x"));
        assertEquals("", text(manual, R.id.localUserEdit));
    }

    @Test
    public void returnWithNeedSignOutEndsSession() throws Exception {
        LoginActivity login = toUserPanel("acme");
        type(login, R.id.localUserEdit, "alice");
        type(login, R.id.localPwdEdit, PW);
        click(login, R.id.loginBtn);
        signedIn(login);
        // Kept so the server can be asked later whether this same token still has a session.
        String token = AppUtils.getPref("TOKEN", "");
        assertEquals(0, session(token));

        // with auto sign-in on, signing out still leaves the user on the login screen
        AppUtils.putPref("AUTOLOGIN", "1");
        Intent back = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("NeedSignOut", true);
        LoginActivity out = Robolectric.buildActivity(LoginActivity.class, back).setup().get();
        // The sign-out runs in the background, so this waits until the old token gets 401.
        Host.waitFor(() -> session(token) == 401, 20000);
        assertTrue(shown(out, R.id.localLinear));
        assertEquals("", ((EditText) out.findViewById(R.id.localPwdEdit)).getText().toString());
        // Nothing is started even with AUTOLOGIN "1": NeedSignOut keeps the screen from signing in
        // again.
        assertNull(shadowOf(out).getNextStartedActivity());
    }

    @Test
    public void versionCheckAtSignIn() throws Exception {
        // This edits the server's tenant data in place, so the finally block puts the defaults
        // back for the other tests.
        JsonObject app = Host.server().tenant("acme").getAsJsonObject("app");
        try {
            // a newer version: the sidebar dot and, once, the upgrade dialog instead of signing in
            app.addProperty("latest", "5.7.0");
            LoginActivity login = toUserPanel("acme");
            type(login, R.id.localUserEdit, "alice");
            type(login, R.id.localPwdEdit, PW);
            click(login, R.id.loginBtn);
            Host.waitFor(() -> dialog(ForceDialog.class) != null, 20000);
            ForceDialog upgrade = dialog(ForceDialog.class);
            // The Later button shows that this upgrade is not forced.
            assertTrue(upgrade.findViewById(R.id.buttonLater).getVisibility() == View.VISIBLE);
            assertEquals("1", AppUtils.getPref("SHOW_YELLOW_DOTS_IN_SIDEBAR", ""));
            // No watchdog is left once the version answer has come in.
            assertNull(login.timeoutHandler);
            click(upgrade.findViewById(R.id.buttonLater));
            click(login, R.id.loginBtn);
            signedIn(login);

            // below the minimum: the server refuses the sign-in, then the upgrade dialog, forced
            app.addProperty("min", "5.7.0");
            // The new launch keeps the user name, so only the password is typed.
            LoginActivity low = launch();
            type(low, R.id.localPwdEdit, PW);
            click(low, R.id.loginBtn);
            Host.waitFor(() -> dialog(VersionLowDialog.class) != null, 20000);
            VersionLowDialog refused = dialog(VersionLowDialog.class);
            assertTrue(text(refused, R.id.vl_prompt_title).contains("too low"));
            click(refused.findViewById(R.id.vl_btn_sure));
            ForceDialog forced = dialog(ForceDialog.class);
            // A different ForceDialog instance from the earlier one, now without Later.
            assertTrue(forced.isShowing() && forced != upgrade);
            assertEquals(View.VISIBLE, forced.findViewById(R.id.buttonForceUpgrade).getVisibility());
            assertEquals(View.GONE, forced.findViewById(R.id.buttonLater).getVisibility());
            // The forced dialog keeps the login screen open underneath it.
            assertFalse(low.isFinishing());
        } finally {
            app.addProperty("latest", "5.6.18");
            app.addProperty("min", "5.0.0");
        }
    }

    @Test
    public void badGatewayGoesToReAuth() throws Exception {
        JsonObject acme = Host.server().tenant("acme");
        LoginActivity login = toUserPanel("acme");
        type(login, R.id.localUserEdit, "alice");
        type(login, R.id.localPwdEdit, PW);
        // Set only after the methods lookup has passed, so just the sign-in meets the gateway
        // failure.
        acme.addProperty("badGateway", true);
        try {
            click(login, R.id.loginBtn);
            assertEquals(login.getString(R.string.error_3020_cannot_connect), prompt());
            assertFalse(login.isFinishing());
            // The button leaves its loading state, so the user can try again.
            assertFalse(login.loginButton.loading);
        } finally {
            acme.remove("badGateway");
        }
    }

    @Test
    public void watchdogFiresOnlyWithoutAnswer() throws Exception {
        JsonObject acme = Host.server().tenant("acme");
        LoginActivity login = toUserPanel("acme");
        type(login, R.id.localUserEdit, "alice");
        type(login, R.id.localPwdEdit, "wrong");
        click(login, R.id.loginBtn);
        assertEquals("1108 Invalid username or password", prompt());
        // A refused answer cancels the watchdog: idling past its 30 s shows no timeout prompt.
        assertNull(login.timeoutHandler);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertNull(dialog(PromptDialog.class));

        // The delay keeps the request in flight, so the watchdog is armed while the test idles.
        acme.addProperty("answerDelayMs", 2000);
        try {
            type(login, R.id.localPwdEdit, PW);
            click(login, R.id.loginBtn);
            Host.waitFor(() -> login.timeoutHandler != null, 20000);
            // Looper time is simulated, so the 30 s watchdog fires before the server's real 2 s
            // delay ends; the late answer still signs in.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            assertEquals(login.getString(R.string.error_3001_conn_timeout), prompt());
            assertFalse(login.loginButton.loading);
            signedIn(login);
        } finally {
            acme.remove("answerDelayMs");
        }
    }

    // ---- the user's hands ----

    private static LoginActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher intent is used so that the screen starts as it would from the home screen.
        return Robolectric.buildActivity(LoginActivity.class, start).setup().get();
    }

    private static LoginActivity toUserPanel(String customer) throws Exception {
        LoginActivity login = launch();
        type(login, R.id.customerEdit, customer);
        click(login, R.id.continueBtn);
        Host.waitFor(() -> shown(login, R.id.localLinear), 20000);
        // Tenants with other methods open on their own panel; the password panel is reached
        // through this link only when it is shown.
        if (shown(login, R.id.ssoSwitchToLocalTv)) {
            click(login, R.id.ssoSwitchToLocalTv);
        }
        return login;
    }

    /** Waits until the login screen hands over to the next screen; that screen's intent. */
    private static Intent signedIn(LoginActivity login) throws InterruptedException {
        // The login screen finishing marks the handover; the wait gives up after 20 s.
        Host.waitFor(login::isFinishing, 20000);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertNotNull(next);
        assertFalse(AppUtils.getPref("TOKEN", "").isEmpty());
        return next;
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void click(Activity a, int id) {
        click(a.findViewById(id));
    }

    private static void click(View v) {
        v.performClick();
        // Runs the handlers the click posted before the next assertion reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity a, int id) {
        // isShown also needs every parent visible, so a hidden panel hides its fields.
        return a.findViewById(id).isShown();
    }

    /** The prompt that ToastUtil shows (waiting for it), closed once read as the user would let it close. */
    private static String prompt() throws InterruptedException {
        Host.waitFor(() -> dialog(PromptDialog.class) != null, 20000);
        PromptDialog d = dialog(PromptDialog.class);
        // Dismissed so the next call does not find it again; dialog() only returns dialogs still
        // showing.
        d.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        return text(d, R.id.textView);
    }

    private static <T extends Dialog> T dialog(Class<T> type) {
        // Searched newest first, so a later dialog of the same type wins.
        for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
            Dialog d = ShadowDialog.getShownDialogs().get(i);
            if (type.isInstance(d) && d.isShowing()) {
                return type.cast(d);
            }
        }
        return null;
    }

    /** The status of a call made with the session token (the password rules); 0 = answered, 401 = no session. */
    private static int session(String token) {
        // The numeric customer id matches what CUSTOMERID holds for this tenant.
        String url = ApiClient.sibling(AppUtils.getPref("AUTHURL", ""), "pwdrule") + "?customerId=1001";
        return new ApiClient(RuntimeEnvironment.getApplication()).request(url, token, null, 0).getCode();
    }
}

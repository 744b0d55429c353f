package com.dalraria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.auth.ApiClient;
import app.common.AppUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lightwan.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.URL;

/** Sign-in through the browser (SSO) and through DingTalk, from the login screen's items. */
@RunWith(RobolectricTestRunner.class)
public class SsoTest {
    private Application app;
    private ActivityController<LoginActivity> controller;
    private LoginActivity login;

    @Before
    public void setUp() throws Exception {
        app = Host.setUp(true);
        // The launcher intent starts the login screen as a tap on the app icon would.
        controller = Robolectric.buildActivity(LoginActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        login = controller.get();
    }

    @Test
    public void ssoInBrowser() throws Exception {
        tenant("acme");
        assertEquals(View.VISIBLE, login.ssoItem.getVisibility());
        Uri authorize = openBrowser();
        assertEquals("com.lightwan://redirect", authorize.getQueryParameter("redirect_uri"));
        assertEquals(ApiClient.stateParam, authorize.getQueryParameter("state"));
        // PKCE: an S256 challenge, which the provider checks against the verifier at the exchange.
        assertEquals(43, authorize.getQueryParameter("code_challenge").length());

        // The identity provider sends the browser back to the app (its redirect filter) with a code, which the app exchanges.
        Intent back = new Intent(Intent.ACTION_VIEW, identityProvider(authorize)).addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(LoginActivity.class.getName(), app.getPackageManager().resolveActivity(back, 0).activityInfo.name);
        controller.newIntent(back);
        Host.waitFor(login::isFinishing, 20000);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // OUTERAUTH is "1" after SSO and "2" after DingTalk (see dingTalkOneOrg).
        assertEquals("1", AppUtils.getPref("OUTERAUTH", ""));
        assertEquals("Sam Sso", AppUtils.getPref("THIRD_PARTY_USER", ""));
        assertFalse(AppUtils.getPref("TOKEN", "").isEmpty());
    }

    @Test
    public void ssoRedirectErrors() throws Exception {
        tenant("acme");
        JsonObject config = Host.server().tenant("acme").getAsJsonObject("sso").getAsJsonObject("config");
        // This changes the server's live tenant config. The finally restores it so the later steps
        // get a complete config.
        JsonElement authorizeUrl = config.remove("authorizeUrl");
        try {
            // No openBrowser here: a missing authorizeUrl is reported before any browser is
            // started.
            login.ssoItem.performClick();
            Host.waitFor(() -> Host.prompt().equals(app.getString(R.string.error_3037_oath_missing_param)), 20000);
        } finally {
            config.add("authorizeUrl", authorizeUrl);
        }

        // a config without its authCodeConfig part is reported, not dropped
        JsonElement authCodeConfig = config.remove("authCodeConfig");
        try {
            openBrowser();
            // The error appears only at the redirect, so authCodeConfig is first read at the code
            // exchange.
            redirect("com.lightwan://redirect?code=ABC&state=" + ApiClient.stateParam);
            Host.waitFor(() -> Host.prompt().equals(app.getString(R.string.error_3034_json_error)), 20000);
        } finally {
            config.add("authCodeConfig", authCodeConfig);
        }

        openBrowser();
        // A state that differs from ApiClient.stateParam is refused before any exchange.
        redirect("com.lightwan://redirect?code=ABC&state=WRONGSTATE");
        Host.waitFor(() -> Host.prompt().equals(app.getString(R.string.error_3038_invalid_state_param)), 20000);

        openBrowser();
        // The code parameter is present but empty.
        redirect("com.lightwan://redirect?code=&state=" + ApiClient.stateParam);
        Host.waitFor(() -> Host.prompt().equals(app.getString(R.string.error_3029_auth_code_empty)), 20000);

        openBrowser();
        // An error parameter with no code at all.
        redirect("com.lightwan://redirect?error=access_denied&state=" + ApiClient.stateParam);
        Host.waitFor(() -> Host.prompt().equals(app.getString(R.string.error_3030_oauth_failed)), 20000);

        // A code the provider did not issue is refused by the server; another scheme is not the app's redirect.
        openBrowser();
        redirect("com.lightwan://redirect?code=FORGED&state=" + ApiClient.stateParam);
        // The server's own message is shown, not a fixed string resource, so only part of it is
        // matched.
        Host.waitFor(() -> Host.prompt().contains("Invalid authorization code"), 20000);
        openBrowser();
        redirect("other.app://redirect?code=ABC&state=" + ApiClient.stateParam);
        // The foreign redirect clears the pending flag but starts no exchange: no loading view
        // shows and the screen stays.
        assertFalse(BaseLoginActivity.ssoBrowserPending);
        assertEquals(View.GONE, login.localLoadingLinear.getVisibility());
        assertFalse(login.isFinishing());
    }

    @Test
    public void dingTalkOneOrg() throws Exception {
        tenant("acme");
        assertEquals(View.VISIBLE, login.dingItem.getVisibility());
        login.dingItem.performClick();
        // The DingTalk result is started from the application, not from the login activity, so it
        // is read from the application's list.
        Intent result = shadowOf(app).getNextStartedActivity();
        // DingLoginState is 1 for a granted sign-in; dingTalkRefused sends 0.
        assertEquals(1, result.getIntExtra("DingLoginState", 0));
        controller.newIntent(result);
        Host.waitFor(login::isFinishing, 20000);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals("2", AppUtils.getPref("OUTERAUTH", ""));
        assertEquals("Dora Ding", AppUtils.getPref("THIRD_PARTY_USER", ""));
    }

    @Test
    public void dingTalkRefused() throws Exception {
        tenant("acme");
        Intent refused = new Intent(app, LoginActivity.class).putExtra("DingLoginState", 0)
                .putExtra("state", "acme1").putExtra("error", "user cancelled");
        controller.newIntent(refused);
        Host.waitFor(() -> Host.prompt().equals(app.getString(R.string.error_3055_ding_code_fail)), 20000);
        // A refused DingTalk sign-in leaves the user on the login screen.
        assertFalse(login.isFinishing());
    }

    @Test
    public void dingTalkOrgList() throws Exception {
        tenant("globex");
        login.dingItem.performClick();
        Intent list = shadowOf(login).getNextStartedActivity();
        assertEquals(DingListActivity.class.getName(), list.getComponent().getClassName());
        DingListActivity ding = Robolectric.buildActivity(DingListActivity.class, list).setup().get();
        ListView view = ding.findViewById(R.id.ding_listView);
        // Robolectric lays out no ListView rows until this call; without it getChildCount is 0.
        shadowOf(view).populateItems();
        assertEquals(2, view.getChildCount());
        assertEquals("Globex East", ((TextView) view.getChildAt(0).findViewById(R.id.textDingName)).getText().toString());
        View west = view.getChildAt(1);
        assertEquals("Globex West", ((TextView) west.findViewById(R.id.textDingName)).getText().toString());
        west.findViewById(R.id.linearDingItem).performClick();

        // Choosing an organisation returns to LoginActivity as a new intent, started from the
        // application.
        controller.newIntent(shadowOf(app).getNextStartedActivity());
        Host.waitFor(login::isFinishing, 20000);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Ivy West", AppUtils.getPref("THIRD_PARTY_USER", ""));
    }

    /** Customer id, Continue: the tenant's sign-in methods. */
    private void tenant(String name) throws Exception {
        login.customerEdit.setText(name);
        login.findViewById(R.id.continueBtn).performClick();
        // The username layout shows only once the tenant's sign-in methods have arrived, so it
        // marks the lookup as done.
        Host.waitFor(() -> login.usernameLayout.getVisibility() == View.VISIBLE, 20000);
    }

    /** Taps the SSO item; returns the authorize URL the app opened in the browser. */
    private Uri openBrowser() throws Exception {
        login.ssoItem.performClick();
        Intent browser = Host.nextStarted(login, 20000);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The browser intent sets the pending flag; a redirect clears it again (see
        // ssoRedirectErrors).
        assertTrue(BaseLoginActivity.ssoBrowserPending);
        Host.waitFor(() -> Host.prompt().equals(app.getString(R.string.open_browser_prompt)), 20000);
        return browser.getData();
    }

    private void redirect(String uri) {
        // newIntent delivers straight to the activity and skips intent resolution, so any scheme
        // check is the app's own.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    /** The browser's part: GET the authorize URL; the provider answers 302 to the app's redirect URI. */
    private static Uri identityProvider(Uri authorize) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(authorize.toString()).openConnection();
        // Without this, the 302 itself and its Location (the app's redirect URI with code and
        // state) could not be read.
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        return Uri.parse(c.getHeaderField("Location"));
    }
}

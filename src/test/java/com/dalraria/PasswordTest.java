package com.dalraria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.ui.ChangePassPromptDialog;
import app.ui.ResetPassDialog;

import com.app.auth.GsonProvider;
import com.dalraria.entity.FirstPwdRuleArr;
import com.google.gson.JsonObject;
import com.lightwan.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.orchestrator.OrchestratorServer;

/** Forgot password, the first-login forced change and the change while signed in, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest {
    /**
     * The password stored in the tenant data; restore() writes it back after tests that change it.
     */
    private static final String PW = "Secret#123";
    /**
     * 66 characters, longer than any password or user name field accepts.
     */
    private static final String LONG = "x12345678901234567890123456789012345678901234567890123456789012345";
    private OrchestratorServer server;

    @Before
    public void setUp() throws Exception {
        Host.setUp(true);
        server = Host.server();
    }

    @Test
    public void forgotPasswordBySms() throws Exception {
        LoginActivity login = openLogin();
        assertEquals(View.VISIBLE, login.findViewById(R.id.forgetPasswordTv).getVisibility());
        // Typed so the test can check that coming back from a reset clears it.
        type(login, R.id.localPwdEdit, "forgotten");
        try {
            login.findViewById(R.id.forgetPasswordTv).performClick();
            Intent viaIntent = shadowOf(login).getNextStartedActivity();
            VerificationInfoActivity via = Robolectric.buildActivity(VerificationInfoActivity.class, viaIntent).setup().get();
            // An empty prompt means a method was found and the reset screen was started.
            assertEquals("", lookUp(via, "alice"));
            Intent rpaIntent = shadowOf(via).getNextStartedActivity();
            // 1 is the SMS reset here; the mail tenant below gets 2.
            assertEquals(1, rpaIntent.getIntExtra("resetPwdMethod", -1));
            ResetPasswordActivity rpa = Robolectric.buildActivity(ResetPasswordActivity.class, rpaIntent).setup().get();
            rpa.findViewById(R.id.textSendCode).performClick();
            // Waits for both the code the server recorded and the success prompt.
            Host.waitFor(() -> server.lastCode("acme", "alice") != null && prompt().equals(rpa.getString(R.string.sms_success)), 20000);
            type(rpa, R.id.editCode, server.lastCode("acme", "alice"));
            type(rpa, R.id.editNewPassword, "Forgot#456");
            type(rpa, R.id.editConfirmPassword, "Forgot#456");
            rpa.findViewById(R.id.buttonReset).performClick();
            Host.waitFor(rpa::isFinishing, 20000);
            // Robolectric passes no results between activities, so each result is handed back by
            // hand, innermost first.
            shadowOf(via).receiveResult(rpaIntent, shadowOf(rpa).getResultCode(), shadowOf(rpa).getResultIntent());
            assertTrue(via.isFinishing());
            shadowOf(login).receiveResult(viaIntent, shadowOf(via).getResultCode(), shadowOf(via).getResultIntent());
            assertEquals(login.getString(R.string.reset_pwd_success), prompt());
            assertEquals("", login.passwordEdit.getText().toString());
            assertEquals(MainActivity.class.getName(), signIn(login, "alice", "Forgot#456").getComponent().getClassName());
        } finally {
            restore("acme", "alice");
        }
    }

    @Test
    public void forgotPasswordModesAndMailCode() throws Exception {
        JsonObject acme = server.tenant("acme");
        VerificationInfoActivity via = Robolectric.buildActivity(VerificationInfoActivity.class,
                new Intent().putExtra("customerIdStr", "acme")).setup().get();
        try {
            // An empty user name gives no prompt and leaves the button out of its loading state.
            assertEquals("", lookUp(via, ""));
            assertFalse(via.submitButton.loading);
            assertEquals(via.getString(R.string.error_3005_invalid_username), lookUp(via, LONG));
            // forgotPassword picks the contact used: 1 phone, 2 mail, 0 either, 3 off, as the
            // prompts for users lacking each one show.
            assertEquals(via.getString(R.string.NO_PHONE_NUMBER), lookUp(via, "carol"));
            assertEquals("1104 User nobody not found", lookUp(via, "nobody"));
            acme.addProperty("forgotPassword", 2);
            assertEquals(via.getString(R.string.NO_MAILBOX), lookUp(via, "alice"));
            acme.addProperty("forgotPassword", 0);
            assertEquals(via.getString(R.string.NO_PHONE_NUMBER_AND_MAILBOX), lookUp(via, "carol"));
            acme.addProperty("forgotPassword", 3);
            assertEquals(via.getString(R.string.RESET_PWD_NOT_0PEN), lookUp(via, "alice"));
        } finally {
            // Back to 1, the value the other tests expect.
            acme.addProperty("forgotPassword", 1);
        }
        // None of the refused lookups started the reset screen.
        assertNull(shadowOf(via).getNextStartedActivity());

        VerificationInfoActivity globex = Robolectric.buildActivity(VerificationInfoActivity.class,
                new Intent().putExtra("customerIdStr", "globex")).setup().get();
        assertEquals("", lookUp(globex, "gina"));
        Intent rpaIntent = shadowOf(globex).getNextStartedActivity();
        assertEquals(2, rpaIntent.getIntExtra("resetPwdMethod", -1));
        ResetPasswordActivity rpa = Robolectric.buildActivity(ResetPasswordActivity.class, rpaIntent).setup().get();
        // The local checks run in this order: code, new password, the tenant's rule text,
        // confirmation, then match.
        assertEquals(rpa.getString(R.string.error_3042_input_code), reset(rpa, "", "Mail#4567", "Mail#4567"));
        assertEquals(rpa.getString(R.string.require_new_password), reset(rpa, "123456", "", ""));
        assertEquals("At least 8 characters with a digit", reset(rpa, "123456", "short", "short"));
        assertEquals(rpa.getString(R.string.require_confirm_password), reset(rpa, "123456", "Mail#4567", ""));
        assertEquals("The two passwords differ", reset(rpa, "123456", "Mail#4567", "Mail#4568"));
        ShadowDialog.reset();
        rpa.findViewById(R.id.textSendCode).performClick();
        Host.waitFor(() -> prompt().equals(rpa.getString(R.string.sms_success)), 20000);
        // Picks a code sure to differ from the one the server sent.
        String wrong = server.lastCode("globex", "gina").equals("000000") ? "111111" : "000000";
        assertEquals("1120 Invalid verification code", reset(rpa, wrong, "Mail#4567", "Mail#4567"));
        assertFalse(rpa.isFinishing());
    }

    @Test
    public void firstLoginForcedChange() throws Exception {
        LoginActivity login = openLogin();
        try {
            // This user must change the password at first login, so the sign-in leads to
            // FirstLoginCPActivity.
            Intent flcpIntent = signIn(login, "erin", PW);
            assertEquals(FirstLoginCPActivity.class.getName(), flcpIntent.getComponent().getClassName());
            FirstLoginCPActivity flcp = Robolectric.buildActivity(FirstLoginCPActivity.class, flcpIntent).setup().get();
            assertEquals(flcp.getString(R.string.first_login_cp_tips), flcp.cpTips.getText().toString());
            type(flcp, R.id.editOldPassword, "Wrong#000");
            type(flcp, R.id.editNewPassword, "Brand#789");
            type(flcp, R.id.editNewPasswordAgain, "Brand#789");
            // Submit is enabled with a wrong old password; only the server checks it.
            assertTrue(flcp.submitEnabled);
            ShadowDialog.reset();
            flcp.submitButton.performClick();
            Host.waitFor(() -> !prompt().isEmpty(), 20000);
            assertEquals("1109 The old password is wrong", prompt());
            type(flcp, R.id.editOldPassword, PW);
            flcp.submitButton.performClick();
            Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ResetPassDialog, 20000);
            Dialog done = ShadowDialog.getLatestDialog();
            assertEquals(flcp.getString(R.string.first_login_reset_pwd_sucess), title(done));
            done.findViewById(R.id.btn_sure).performClick();
            Host.waitFor(flcp::isFinishing, 5000);
            // The login screen gets the result by hand and must clear its password field.
            shadowOf(login).receiveResult(flcpIntent, shadowOf(flcp).getResultCode(), shadowOf(flcp).getResultIntent());
            assertEquals("", login.passwordEdit.getText().toString());
            assertEquals(MainActivity.class.getName(), signIn(login, "erin", "Brand#789").getComponent().getClassName());
        } finally {
            // The password is put back, and so is the flag the change cleared, so the forced
            // change happens again next run.
            restore("acme", "erin").addProperty("needResetPassword", true);
        }
    }

    @Test
    public void changePasswordFromSettings() throws Exception {
        LoginActivity login = openLogin();
        try {
            assertEquals(MainActivity.class.getName(), signIn(login, "alice", PW).getComponent().getClassName());
            SettingTotalActivity hub = Robolectric.buildActivity(SettingTotalActivity.class).setup().get();
            View row = hub.findViewById(R.id.layoutChangePassword);
            assertEquals(View.VISIBLE, row.getVisibility());
            row.performClick();
            ChangePasswordActivity cpa = Robolectric.buildActivity(ChangePasswordActivity.class,
                    shadowOf(hub).getNextStartedActivity()).setup().get();
            ShadowDialog.reset();
            change(cpa, PW, "Changed#321", "Changed#321");
            Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ChangePassPromptDialog, 20000);
            Dialog done = ShadowDialog.getLatestDialog();
            assertEquals(cpa.getString(R.string.self_change_pass_sure), title(done));
            done.findViewById(R.id.btn_change_pass_sure).performClick();
            Host.waitFor(cpa::isFinishing, 5000);
            Intent main = shadowOf(cpa).getNextStartedActivity();
            // The change screen tells the main screen through ChangePass, and the main screen then
            // goes to login.
            assertEquals("1", main.getStringExtra("ChangePass"));
            MainActivity home = Robolectric.buildActivity(MainActivity.class, main).setup().get();
            Intent back = shadowOf(home).getNextStartedActivity();
            assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
            LoginActivity again = Robolectric.buildActivity(LoginActivity.class, back).setup().get();
            // The old password is refused now: signIn returns null and the prompt holds the
            // reason.
            assertNull(signIn(again, "alice", PW));
            assertEquals("1108 Invalid username or password", prompt());
            assertEquals(MainActivity.class.getName(), signIn(again, "alice", "Changed#321").getComponent().getClassName());
        } finally {
            restore("acme", "alice");
        }
    }

    @Test
    public void changePasswordRejections() throws Exception {
        Host.signIn("acme", "alice");
        ChangePasswordActivity cpa = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        // Each row breaks one rule, checked in this order; messages holds the matching prompt.
        String[][] checks = {{"", "a", "a"}, {"a", "", "a"}, {"a", "a", ""}, {LONG, "a", "a"}, {"a", LONG, LONG}, {"a", "b", "c"}};
        int[] messages = {R.string.require_old_password, R.string.require_new_password, R.string.require_confirm_password,
                R.string.invalid_old_password, R.string.invalid_new_password, R.string.password_not_match};
        for (int i = 0; i < checks.length; i++) {
            ShadowDialog.reset();
            change(cpa, checks[i][0], checks[i][1], checks[i][2]);
            assertEquals(cpa.getString(messages[i]), prompt());
        }
        ShadowDialog.reset();
        change(cpa, "Wrong#000", "Changed#321", "Changed#321");
        Host.waitFor(() -> !prompt().isEmpty(), 20000);
        assertEquals("1109 The old password is wrong", prompt());

        String[] extras = {"ShowForceOfflineDlg", "ShowLdapChangeDlg", "InvalidToken"};
        // The change screen passes reason 3 on as ShowForceOfflineDlg, 5 as ShowLdapChangeDlg and
        // 2 as InvalidToken.
        int[] reasons = {3, 5, 2};
        for (int i = 0; i < reasons.length; i++) {
            // Each round needs a fresh session, since the previous round ended it.
            Host.signIn("acme", "alice");
            server.invalidate("alice", reasons[i]);
            ChangePasswordActivity c = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
            change(c, PW, "Changed#321", "Changed#321");
            Host.waitFor(() -> shadowOf(c).peekNextStartedActivity() != null, 20000);
            Intent main = shadowOf(c).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
            assertEquals("1", main.getStringExtra(extras[i]));
            assertTrue(c.isFinishing());
        }
        Host.signIn("acme", "alice");
        // Reason 1 is answered in place with a dialog instead of being passed to the main screen.
        server.invalidate("alice", 1);
        ShadowDialog.reset();
        change(cpa, PW, "Changed#321", "Changed#321");
        Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ChangePassPromptDialog, 20000);
        assertEquals(cpa.getString(R.string.orch_change_pass_sure), title(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void firstLoginWatchersFollowTheRules() {
        // The tenant's rules parsed into the type FirstLoginCPActivity receives as pwdRule.
        FirstPwdRuleArr rule = GsonProvider.create().fromJson(server.tenant("acme").get("passwordRules"), FirstPwdRuleArr.class);
        FirstLoginCPActivity f = Robolectric.buildActivity(FirstLoginCPActivity.class,
                new Intent().putExtra("ChangePWDType", "1").putExtra("pwdRule", rule)).setup().get();
        // Nothing typed yet, so submit stays disabled.
        assertFalse(f.submitEnabled);
        type(f, R.id.editOldPassword, LONG);
        assertEquals(f.getString(R.string.invalid_old_password), tip(f.oldPasswordTips));
        type(f, R.id.editOldPassword, "");
        assertEquals(f.getString(R.string.require_old_password), tip(f.oldPasswordTips));
        type(f, R.id.editOldPassword, PW);
        assertEquals("", tip(f.oldPasswordTips));
        type(f, R.id.editNewPassword, "nodigits!");
        assertEquals("At least 8 characters with a digit", tip(f.newPasswordTips));
        type(f, R.id.editNewPassword, "Digits#12");
        assertEquals("", tip(f.newPasswordTips));
        type(f, R.id.editNewPasswordAgain, "Digits#13");
        assertEquals("The two passwords differ", tip(f.confirmPasswordTips));
        assertFalse(f.submitEnabled);
        type(f, R.id.editNewPasswordAgain, "Digits#12");
        assertTrue(f.submitEnabled);
        // Changing the new password after the confirmation checks the match again.
        type(f, R.id.editNewPassword, "Digits#123");
        assertEquals("The two passwords differ", tip(f.confirmPasswordTips));
        assertFalse(f.submitEnabled);
        f.clearNewPassword.performClick();
        assertEquals(f.getString(R.string.enter_pwd), tip(f.newPasswordTips));

        FirstLoginCPActivity plain = Robolectric.buildActivity(FirstLoginCPActivity.class,
                new Intent().putExtra("ChangePWDType", "2")).setup().get();
        // Without rules there are no tips, and the messages below come from the app's own strings.
        assertEquals("", plain.cpTips.getText().toString());
        type(plain, R.id.editNewPassword, LONG);
        assertEquals(plain.getString(R.string.error_3006_invalid_password), tip(plain.newPasswordTips));
        type(plain, R.id.editNewPassword, "short");
        type(plain, R.id.editNewPasswordAgain, "shirt");
        assertEquals(plain.getString(R.string.IDS_PASSWORD_NOT_MATCH), tip(plain.confirmPasswordTips));
    }

    /** The acme login screen on its username panel. */
    private LoginActivity openLogin() throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.customerEdit, "acme");
        login.findViewById(R.id.continueBtn).performClick();
        // Also waits for the continue button to leave loading, not only for the panel to show.
        Host.waitFor(() -> login.findViewById(R.id.localLinear).getVisibility() == View.VISIBLE
                && !login.continueButton.loading, 20000);
        return login;
    }

    /** Signs in on the login screen: the started screen, or null with a prompt shown. */
    private static Intent signIn(LoginActivity login, String user, String password) throws InterruptedException {
        // Cleared so a prompt from an earlier step is not taken for this one.
        ShadowDialog.reset();
        type(login, R.id.localUserEdit, user);
        type(login, R.id.localPwdEdit, password);
        login.findViewById(R.id.loginBtn).performClick();
        // Either a started screen or a prompt ends the wait; in the prompt case
        // getNextStartedActivity returns null.
        Host.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null || !prompt().isEmpty(), 20000);
        return shadowOf(login).getNextStartedActivity();
    }

    /** Asks for the user's reset method: the prompt shown, "" when none. */
    private static String lookUp(VerificationInfoActivity via, String user) throws InterruptedException {
        ShadowDialog.reset();
        type(via, R.id.localUserEdit, user);
        via.findViewById(R.id.submit).performClick();
        Host.waitFor(() -> !via.submitButton.loading, 20000);
        return prompt();
    }

    /** Submits a reset: the prompt shown once the screen is idle. */
    private static String reset(ResetPasswordActivity rpa, String code, String password, String confirm)
            throws InterruptedException {
        ShadowDialog.reset();
        type(rpa, R.id.editCode, code);
        type(rpa, R.id.editNewPassword, password);
        type(rpa, R.id.editConfirmPassword, confirm);
        rpa.findViewById(R.id.buttonReset).performClick();
        Host.waitFor(() -> !rpa.resetButton.loading && !prompt().isEmpty(), 20000);
        return prompt();
    }

    private static void change(ChangePasswordActivity cpa, String old, String password, String confirm) {
        type(cpa, R.id.editOldPassword, old);
        type(cpa, R.id.editNewPassword, password);
        type(cpa, R.id.editConfirmPassword, confirm);
        cpa.findViewById(R.id.buttonSave).performClick();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The text of the latest prompt (ToastUtil's PromptDialog), "" if none. */
    private static String prompt() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Dialogs without this text view count as no prompt.
        TextView t = d == null ? null : d.findViewById(R.id.textView);
        return t == null ? "" : t.getText().toString();
    }

    private static String title(Dialog d) {
        return ((TextView) d.findViewById(R.id.prompt_title_text)).getText().toString();
    }

    private static String tip(TextView t) {
        // A hidden tip counts as none, whatever text it still holds.
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "";
    }

    /** Puts back the password from tenants.json that the test changed. */
    private JsonObject restore(String tenant, String user) {
        // The server's tenant data is edited in place.
        JsonObject u = server.tenant(tenant).getAsJsonObject("users").getAsJsonObject(user);
        u.addProperty("password", PW);
        return u;
    }
}

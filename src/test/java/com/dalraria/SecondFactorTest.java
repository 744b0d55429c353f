package com.dalraria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.common.AppUtils;
import app.ui.BindInfoDialog;
import app.ui.BindInstructionDialog;
import app.ui.OtpQrCodeDialog;
import app.ui.RecoverOtpDialog;
import app.ui.SaveOtpCodeDialog;
import app.ui.SmsAuthDialog;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.lightwan.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import java.time.Duration;

import stubs.orchestrator.OrchestratorServer;

/** The second factors after a password sign-in: SMS code, OTP enrolment, OTP code and recovery, device binding. */
@RunWith(RobolectricTestRunner.class)
public class SecondFactorTest {
    private Application app;
    private OrchestratorServer server;
    /**
     * Set by signIn. The waitFor conditions and later checks read the current login screen through
     * this field.
     */
    private LoginActivity login;

    @Before
    public void setUp() throws Exception {
        app = Host.setUp(true);
        server = Host.server();
    }

    @Test
    public void smsCode() throws Exception {
        // An earlier test may already have left a code for this user. So the wait is for a changed
        // code, not just a non-null one.
        String before = server.lastCode("acme", "bob");
        ActivityController<LoginActivity> controller = signIn("bob");
        Host.waitFor(() -> login.smsDialog != null && server.lastCode("acme", "bob") != null
                && !server.lastCode("acme", "bob").equals(before), 20000);
        SmsAuthDialog sms = login.smsDialog;
        // Only the first three and last four digits of the phone number are shown.
        assertEquals("138****0002", ((TextView) sms.findViewById(R.id.textPhoneNum)).getText().toString());
        // The first code is sent without a click, and the countdown keeps the send button
        // disabled.
        assertFalse(sms.sendButton.isClickable());
        String first = server.lastCode("acme", "bob");

        // The wrong code is chosen so that it can never equal the real one.
        type(sms, first.equals("000000") ? "111111" : "000000");
        Host.waitFor(() -> Host.prompt().contains("Invalid verification code"), 20000);
        // A refused code keeps the same dialog open, not a new one.
        assertTrue(login.smsDialog == sms && sms.isShowing());

        // The resend button comes back when the countdown ends, and sends a new code.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(sms.sendButton.isClickable());
        assertEquals(app.getString(R.string.send), sms.sendButton.getText().toString());
        sms.sendButton.performClick();
        Host.waitFor(() -> !first.equals(server.lastCode("acme", "bob")), 20000);
        String code = server.lastCode("acme", "bob");

        // Paused and resumed, the screen rebuilds the dialog with the typed digits and the countdown.
        type(sms, code.substring(0, 3));
        // The pause-to-resume cycle replaces the dialog with a new instance. The new dialog
        // carries over the typed digits and a running countdown, whose label ends in "s".
        controller.pause().stop().restart().start().resume();
        Host.waitFor(() -> login.smsDialog != null && login.smsDialog != sms && login.smsDialog.isShowing(), 10000);
        SmsAuthDialog rebuilt = login.smsDialog;
        assertEquals(code.substring(0, 3), rebuilt.codeView.getEditContent());
        assertFalse(rebuilt.sendButton.isClickable());
        assertTrue(rebuilt.sendButton.getText().toString().endsWith("s"));

        type(rebuilt, code);
        // The right code finishes the login screen, opens the main screen and stores the user name
        // and a token.
        Host.waitFor(() -> login.isFinishing(), 20000);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals("bob", AppUtils.getPref("USERNAME", ""));
        assertFalse(AppUtils.getPref("TOKEN", "").isEmpty());
    }

    @Test
    public void otpEnrol() throws Exception {
        signIn("carol");
        // For this user the password sign-in leads to OTP enrolment.
        Intent next = Host.nextStarted(login, 20000);
        assertEquals(OtpActivity.class.getName(), next.getComponent().getClassName());
        OtpActivity otp = Robolectric.buildActivity(OtpActivity.class, next).setup().get();
        String key = otp.otpKey;
        assertEquals(16, key.length());

        otp.findViewById(R.id.copy_user).performClick();
        assertEquals("carol", clipboard());
        otp.findViewById(R.id.copy_key).performClick();
        assertEquals(key, clipboard());
        assertEquals(app.getString(R.string.copy_ok), Host.prompt());

        otp.findViewById(R.id.view_code).performClick();
        Dialog qr = ShadowDialog.getLatestDialog();
        assertTrue(qr instanceof OtpQrCodeDialog);
        String uri = decodeQr(((ImageView) qr.findViewById(R.id.qrcode)));
        // The QR code holds an otpauth TOTP URI. Its issuer is the app's issuer name joined to the
        // tenant by "_".
        assertEquals("otpauth://totp/carol?secret=" + key + "&issuer=" + app.getString(R.string.issuer_name) + "_acme", uri);
        qr.findViewById(R.id.image_close).performClick();
        otp.findViewById(R.id.view_instruct).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof BindInstructionDialog);

        otp.findViewById(R.id.btnNext).performClick();
        Intent verify = shadowOf(otp).getNextStartedActivity();
        assertEquals(OtpCodeVerify.class.getName(), verify.getComponent().getClassName());
        assertTrue(verify.getBooleanExtra("hiddenLostPhone", false));
        OtpCodeVerify ocv = Robolectric.buildActivity(OtpCodeVerify.class, verify).setup().get();
        // INVISIBLE hides the lost-phone link during enrolment but keeps its space in the layout.
        assertEquals(View.INVISIBLE, ocv.findViewById(R.id.lost_phone).getVisibility());

        // The first right code enrols the key; the answer carries the recovery codes, shown once on the main screen.
        enter(ocv, OrchestratorServer.totp(key, System.currentTimeMillis()));
        Host.waitFor(ocv::isFinishing, 20000);
        String codes = AppUtils.getPref("OTP_RECOVERY_CODE", "");
        // There are five recovery lines, the first starting with "· ".
        assertTrue(codes, codes.startsWith("· ") && codes.split("\n").length == 5);
        Intent main = shadowOf(ocv).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // A non-null prepare result makes VpnService.prepare ask for consent, so the main screen
        // starts that intent.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        Dialog save = ShadowDialog.getLatestDialog();
        assertTrue(save instanceof SaveOtpCodeDialog);
        assertEquals(codes, ((TextView) save.findViewById(R.id.recover_code)).getText().toString());
        // The stored codes are cleared once the dialog shows them, so they are offered only once.
        assertEquals("", AppUtils.getPref("OTP_RECOVERY_CODE", ""));
        save.findViewById(R.id.btnCopy).performClick();
        // The copy reaches the clipboard only after the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(codes, clipboard());
        // Then the main screen goes on with its start-up connect (here it asks for VPN consent).
        assertEquals("android.net.vpn.PREPARE", Host.nextStarted(mainActivity, 10000).getAction());
        // its start-up upgrade check answers before the test ends (no call left running into the next test)
        Host.waitFor(() -> !AppUtils.getPref("LAST_TIME_STAMP", "").isEmpty(), 20000);
    }

    @Test
    public void otpCode() throws Exception {
        OtpCodeVerify ocv = daveCodeScreen();
        // Five digits are refused with a prompt that is there without waiting.
        enter(ocv, "12345");
        assertEquals(app.getString(R.string.error_3042_input_code), Host.prompt());
        // Reads this user's key from the stub server's tenant data to compute a valid code.
        String key = server.tenant("acme").getAsJsonObject("users").getAsJsonObject("dave").get("otpKey").getAsString();
        String right = OrchestratorServer.totp(key, System.currentTimeMillis());
        enter(ocv, right.equals("000000") ? "111111" : "000000");
        Host.waitFor(() -> Host.prompt().contains("Invalid verification code"), 20000);
        // A refused code empties the digit boxes.
        assertEquals("", ((EditText) ocv.findViewById(R.id.num1)).getText().toString());

        // the launcher meanwhile brings the task to the front: that login screen closes at once, this one stays live
        Robolectric.buildActivity(LoginActivity.class, new Intent().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT))
                .create().destroy();
        enter(ocv, OrchestratorServer.totp(key, System.currentTimeMillis()));
        Host.waitFor(ocv::isFinishing, 20000);
        assertEquals(MainActivity.class.getName(), shadowOf(ocv).getNextStartedActivity().getComponent().getClassName());
        // Accepting the code also finishes the earlier login screen.
        assertTrue(login.isFinishing());
        assertEquals("dave", AppUtils.getPref("USERNAME", ""));
        // A user who already has a key gets no recovery codes.
        assertEquals("", AppUtils.getPref("OTP_RECOVERY_CODE", ""));
    }

    @Test
    public void otpRecovery() throws Exception {
        OtpCodeVerify ocv = daveCodeScreen();
        ocv.findViewById(R.id.lost_phone).performClick();
        RecoverOtpDialog dialog = ocv.otpDialog;
        assertTrue(dialog.isShowing());
        EditText edit = dialog.findViewById(R.id.paste_recover_code);
        // An empty field and a short code are refused with their own prompts, with no wait. A
        // 16-character code waits for the server's answer.
        dialog.sureButton.performClick();
        assertEquals(app.getString(R.string.error_3043_input_recovery_code), Host.prompt());
        edit.setText("SHORT");
        dialog.sureButton.performClick();
        assertEquals(app.getString(R.string.error_3044_invalid_recovery_code), Host.prompt());
        edit.setText("WRONGRECOVERY000");
        dialog.sureButton.performClick();
        Host.waitFor(() -> Host.prompt().contains("Invalid recovery code"), 20000);
        // After a refusal the button leaves its loading state and can be pressed again.
        assertFalse(dialog.sureButton.loading);

        // A valid recovery code leads to enrolment again, with a new 16-character key and the
        // reset_ok prompt.
        edit.setText("DAVERECOVERY0001");
        dialog.sureButton.performClick();
        Host.waitFor(ocv::isFinishing, 20000);
        Intent reset = shadowOf(ocv).getNextStartedActivity();
        assertEquals(OtpActivity.class.getName(), reset.getComponent().getClassName());
        OtpActivity otp = Robolectric.buildActivity(OtpActivity.class, reset).setup().get();
        assertEquals(app.getString(R.string.reset_ok), Host.prompt());
        assertEquals(16, otp.otpKey.length());
        assertFalse("JBSWY3DPEHPK3PXP".equals(otp.otpKey));

        // The new key is bound as at enrolment; its first code signs in.
        otp.findViewById(R.id.btnNext).performClick();
        OtpCodeVerify bind = Robolectric.buildActivity(OtpCodeVerify.class, shadowOf(otp).getNextStartedActivity()).setup().get();
        enter(bind, OrchestratorServer.totp(otp.otpKey, System.currentTimeMillis()));
        Host.waitFor(bind::isFinishing, 20000);
        assertEquals(MainActivity.class.getName(), shadowOf(bind).getNextStartedActivity().getComponent().getClassName());

        // At the next sign-in the used code is refused.
        OtpCodeVerify again = daveCodeScreen();
        again.findViewById(R.id.lost_phone).performClick();
        ((EditText) again.otpDialog.findViewById(R.id.paste_recover_code)).setText("DAVERECOVERY0001");
        again.otpDialog.sureButton.performClick();
        Host.waitFor(() -> Host.prompt().contains("Invalid recovery code"), 20000);
        assertFalse(again.isFinishing());
    }

    @Test
    public void deviceBinding() throws Exception {
        signIn("frank");
        // Device binding shows the user name and device id, and the login screen stays open.
        Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof BindInfoDialog, 20000);
        BindInfoDialog dialog = (BindInfoDialog) ShadowDialog.getLatestDialog();
        String sn = AppUtils.getSerialNumber(app);
        assertEquals(app.getString(R.string.username) + ":frank", text(dialog, R.id.usernameInfo));
        assertEquals(app.getString(R.string.device_id) + ":" + sn, text(dialog, R.id.deviceIdInfo));
        dialog.findViewById(R.id.btnConfirmCopy).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The copied text is the user name and the serial number, each followed by a newline.
        assertEquals("frank\n" + sn + "\n", clipboard());
        assertFalse(login.isFinishing());
    }

    /** dave's OTP code screen after a password sign-in (lost phone offered). */
    private OtpCodeVerify daveCodeScreen() throws Exception {
        signIn("dave");
        Intent next = Host.nextStarted(login, 20000);
        assertEquals(OtpCodeVerify.class.getName(), next.getComponent().getClassName());
        OtpCodeVerify ocv = Robolectric.buildActivity(OtpCodeVerify.class, next).setup().get();
        assertEquals(View.VISIBLE, ocv.findViewById(R.id.lost_phone).getVisibility());
        return ocv;
    }

    /** The login screen: tenant acme, then this user's password sign-in. */
    private ActivityController<LoginActivity> signIn(String user) throws Exception {
        // Built from the package's launch intent, so the screen starts as it does from the
        // launcher.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        login = controller.get();
        login.customerEdit.setText("acme");
        login.findViewById(R.id.continueBtn).performClick();
        // The user name field appears only after the tenant step has answered.
        Host.waitFor(() -> login.usernameLayout.getVisibility() == View.VISIBLE, 20000);
        login.usernameEdit.setText(user);
        // Every test user signs in with this same password.
        login.passwordEdit.setText("Secret#123");
        login.findViewById(R.id.loginBtn).performClick();
        return controller;
    }

    /**
     * The code view's first child is its input field, and the whole code goes into it at once.
     */
    private static void type(SmsAuthDialog dialog, String code) {
        ((EditText) dialog.codeView.getChildAt(0)).setText(code);
    }

    private static void enter(OtpCodeVerify ocv, String code) {
        int[] ids = {R.id.num1, R.id.num2, R.id.num3, R.id.num4, R.id.num5, R.id.num6};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) ocv.findViewById(ids[i])).setText(i < code.length() ? code.substring(i, i + 1) : "");
        }
        ocv.findViewById(R.id.otp_verify).performClick();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private String clipboard() {
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    private static String decodeQr(ImageView view) throws Exception {
        // Expects a bitmap drawable. Its ARGB pixels feed ZXing's luminance source and binarizer
        // to read the QR text.
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }
}

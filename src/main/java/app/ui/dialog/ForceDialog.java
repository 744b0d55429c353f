package app.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lightwan.R;

import app.callback.ReconnectCallback;
import app.core.otp.UpgradeMethodDialog;

/**
 * The upgrade dialog: "new version found" with the release notes, Later/Sure, or one Force button
 * when the upgrade is forced. Confirming lets the user pick the app that opens the download link.
 */
public class ForceDialog extends Dialog {

    /**
     * On the login screen a forced dialog stays up; elsewhere it closes, and the callback (which
     * ends the session) runs once the app for the link has been picked.
     */
    public ForceDialog(final Activity activity, final boolean inLogin, boolean force, final String downloadUrl,
                       String version, String notes, final ReconnectCallback callback) {
        super(activity, R.style.custom_dialog);
        setContentView(R.layout.dlg_upgrade);
        // Not cancelable, so back and outside taps never close it; a forced upgrade can only be
        // left through its button.
        setCancelable(false);

        TextView prompt = findViewById(R.id.upgrade_newversion);
        prompt.setText(activity.getString(R.string.discover_new_version) + version);
        TextView note = findViewById(R.id.upgrade_note);
        note.setMovementMethod(ScrollingMovementMethod.getInstance());
        note.setText(notes);

        Button later = findViewById(R.id.buttonLater);
        Button sure = findViewById(R.id.buttonSure);
        Button forceButton = findViewById(R.id.buttonForceUpgrade);
        // Forced shows only the Force button; otherwise only Later and Sure are shown.
        if (force) {
            later.setVisibility(View.GONE);
            sure.setVisibility(View.GONE);
        } else {
            forceButton.setVisibility(View.GONE);
        }

        later.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // The optional upgrade hands no callback to the chooser, so closing it ends
                // nothing.
                new UpgradeMethodDialog(activity, null, downloadUrl).show();
            }
        });
        forceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the login screen the forced dialog stays open behind the chooser, and as it
                // cannot be cancelled it remains after the chooser closes.
                if (!inLogin) {
                    dismiss();
                }
                Dialog chooser = new UpgradeMethodDialog(activity, null, downloadUrl);
                // The callback runs however the chooser is closed; with no callback, closing the
                // chooser does nothing more.
                if (callback != null) {
                    chooser.setOnDismissListener(new OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface d) {
                            callback.onReconnect();
                        }
                    });
                }
                chooser.show();
            }
        });
    }
}

/*
 * Displays a recovery code and records in the public copied flag whether the dialog was left
 * through the copy button, so the caller can read it after dismissal. Closing with the close icon
 * leaves copied false.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lightwan.R;

public class SaveOtpCodeDialog extends Dialog {
    public boolean copied;

    public SaveOtpCodeDialog(final Context context, final String recoverCode) {
        super(context, R.style.custom_dialog);
        setContentView(R.layout.dlg_save_otp_code);
        final TextView recoverCodeView = findViewById(R.id.recover_code);
        recoverCodeView.setText(recoverCode);
        final ImageButton btnClose = findViewById(R.id.image_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        final Button btnCopy = findViewById(R.id.btnCopy);
        btnCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // copied starts false and is only ever set to true here, so one copy tap keeps it
                // true for this dialog's lifetime.
                copied = true;
            }
        });
    }
}

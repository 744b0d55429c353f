/*
 * Shows a non-cancelable dialog with the signed-in username and this device's serial number from
 * AppUtils.getSerialNumber, each as a localized label, a colon and the value. The confirm button
 * sets copyConfirmed before dismissing. Cancel and the close icon dismiss with the flag left
 * false, so after dismissal the flag tells which way the dialog was closed.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lightwan.R;

import app.common.AppUtils;

public class BindInfoDialog extends Dialog {
    /**
     * Starts false and becomes true only through the confirm button; nothing here resets it.
     */
    public boolean copyConfirmed = false;
    public BindInfoDialog(Context context, String username) {
        super(context, R.style.custom_dialog);

        this.setContentView(R.layout.dlg_bind_show);

        TextView usernameTV = (TextView) findViewById(R.id.usernameInfo);
        TextView deviceIDTV = (TextView) findViewById(R.id.deviceIdInfo);

        Button sureButton = (Button) findViewById(R.id.btnConfirmCopy);

        Button cancelButton = (Button) findViewById(R.id.btnCancel);

        ImageButton closeButton = (ImageButton) findViewById(R.id.image_close);

        StringBuilder sb = new StringBuilder();
        sb.append( context.getString(R.string.username) + ":" + username );
        usernameTV.setText( sb.toString() );

        String deviceID = AppUtils.getSerialNumber(context);
        sb = new StringBuilder();
        sb.append( context.getString(R.string.device_id) + ":" + deviceID );
        deviceIDTV.setText(sb.toString());

        // Back presses and outside taps cannot close it, so one of the three buttons always
        // decides copyConfirmed.
        this.setCancelable(false);

        sureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BindInfoDialog.this.copyConfirmed=true;
                BindInfoDialog.this.dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BindInfoDialog.this.dismiss();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BindInfoDialog.this.dismiss();
            }
        });
    }
}

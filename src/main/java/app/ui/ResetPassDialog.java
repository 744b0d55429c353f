/*
 * Shows a single message given as a string resource id, with a sure button and a close icon that
 * both just dismiss.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lightwan.R;

public class ResetPassDialog extends Dialog {
    public ResetPassDialog(final Context context, int message) {
        super(context, R.style.custom_dialog);
        setContentView(R.layout.dlg_reset_pass);
        final TextView title = findViewById(R.id.prompt_title_text);
        title.setText(message);
        final Button btnSure = findViewById(R.id.btn_sure);
        btnSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        final ImageButton btnClose = findViewById(R.id.image_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dismiss();
            }
        });
        // Tapping outside does not dismiss. Since setCancelable is left untouched, the message can
        // be left through the two buttons or the back key.
        setCanceledOnTouchOutside(false);
    }
}

/*
 * Shows a prompt whose message comes from a string resource or a given CharSequence, with one
 * button that dismisses the dialog.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lightwan.R;

public class ChangePassPromptDialog extends Dialog {

    /**
     * Resolves the resource with getText, which keeps any styled spans, then delegates to the
     * CharSequence constructor.
     */
    public ChangePassPromptDialog(Context context, int contentRes ) {
        this(context, context.getText(contentRes));
    }

    /** The same prompt with a caller-supplied message. */
    public ChangePassPromptDialog(final Context context, CharSequence message) {
        super(context, R.style.custom_dialog);
        setContentView(R.layout.dlg_changepass_prompt);
        final TextView title = findViewById(R.id.prompt_title_text);
        title.setText(message);
        final Button btnChangePass = findViewById(R.id.btn_change_pass_sure);
        btnChangePass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dismiss();
            }
        });

        // Taps outside the dialog do not close it; back presses still can.
        setCanceledOnTouchOutside(false);
    }
}

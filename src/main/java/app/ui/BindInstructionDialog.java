/*
 * Shows the fixed bind-instructions layout in the custom dialog style; its close icon dismisses
 * it.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageButton;

import com.lightwan.R;

public class BindInstructionDialog extends Dialog {



    public BindInstructionDialog(Context context) {
        super(context, R.style.custom_dialog);
        this.setContentView(R.layout.dlg_bind_instru);

        // The close icon is the only control wired up; back presses still cancel, as the dialog
        // keeps its default cancelable setting.
        ImageButton cancelButton = (ImageButton) findViewById(R.id.image_close);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BindInstructionDialog.this.dismiss();
            }
        });
    }
}

/*
 * Asks the user to confirm signing out. The sure button sets the public confirmed flag before
 * dismissing, while the close icon and cancel dismiss and leave it false, so the caller reads
 * confirmed after the dialog closes.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.lightwan.R;

public class SignOutPromptDialog extends Dialog {
    public boolean confirmed;

    public SignOutPromptDialog(final Context context) {
        super(context, R.style.custom_dialog);
        setContentView(R.layout.dlg_stop_prompt);
        final TextView title = findViewById(R.id.prompt_title);
        title.setText(context.getResources().getString(R.string.exit_prompt));

        final ImageButton btnClose = findViewById(R.id.image_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        final Button btnCancel = findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        final Button btnSure = findViewById(R.id.btn_sure);
        btnSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmed = true;
                dismiss();
            }
        });
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The threshold is in raw pixels, not dp, so it depends on the device's density as well as
        // its physical size.
        if (metrics.heightPixels <= 320) {
            // Shrink the buttons and the title on very small screens
            int screenWidth = metrics.widthPixels;
            ConstraintLayout.LayoutParams cancelLP = (ConstraintLayout.LayoutParams) btnCancel.getLayoutParams();
            // Both buttons get a quarter of the screen width with a 3:1 width-to-height ratio. On
            // a 240-pixel-wide screen that is 60 by 20 pixels.
            cancelLP.width = screenWidth / 4;
            cancelLP.height = screenWidth / 4 / 3;
            btnCancel.requestLayout();

            ConstraintLayout.LayoutParams sureLP = (ConstraintLayout.LayoutParams) btnSure.getLayoutParams();
            sureLP.width = screenWidth / 4;
            sureLP.height = screenWidth / 4 / 3;
            btnSure.requestLayout();
            // getTextSize returns pixels, so the size is set back in COMPLEX_UNIT_PX, two pixels
            // below the current size.
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, title.getTextSize() - 2);
        }
    }
}

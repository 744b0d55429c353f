/*
 * Asks the user to confirm stopping the app, titled with the stop prompt text, a space, the app
 * name and " ?". Only the confirm button sets confirmed; the close icon and cancel dismiss with it
 * still false. On screens 320 px tall or less, the two buttons and the title are shrunk.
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

public class StopPromptDialog extends Dialog {

    /**
     * Read after the dialog closes; it is true only when the confirm button closed it.
     */
    public boolean confirmed = false;
    public StopPromptDialog(Context context ) {
        super(context, R.style.custom_dialog);

        this.setContentView(R.layout.dlg_stop_prompt);
        TextView title = (TextView) findViewById(R.id.prompt_title);
        StringBuilder sb = new StringBuilder();
        sb.append(context.getResources().getString(R.string.stop_prompt)).append(" ");
        sb.append(context.getResources().getString(R.string.app_name)).append(" ?");
        title.setText(sb.toString());
        ImageButton closeButton = (ImageButton) findViewById(R.id.image_close);
        closeButton.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                StopPromptDialog.this.dismiss();
            }
        });

        Button cancelButton = (Button) findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StopPromptDialog.this.dismiss();
            }
        });

        Button confirmButton = (Button) findViewById(R.id.btn_sure);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StopPromptDialog.this.confirmed   = true;
                StopPromptDialog.this.dismiss();
            }
        });
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int screenHeight = dm.heightPixels;
        int screenWidth = dm.widthPixels;
        // For example, a 480 by 320 screen gives each button 120 px width and 40 px height, since
        // height is a third of the width; integer division drops any remainder.
        if( screenHeight <=320 ) {
            ConstraintLayout.LayoutParams cancelLp = (ConstraintLayout.LayoutParams) cancelButton.getLayoutParams();
            cancelLp.width = screenWidth/4;
            cancelLp.height = cancelLp.width/3;
            cancelButton.requestLayout();

            ConstraintLayout.LayoutParams sureLp = (ConstraintLayout.LayoutParams) confirmButton.getLayoutParams();
            sureLp.width = screenWidth/4;
            sureLp.height = sureLp.width/3;
            confirmButton.requestLayout();

            // The title shrinks by 2 px from its current size, measured in pixels because
            // getTextSize returns pixels.
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, title.getTextSize() - 2);
        }
    }
}

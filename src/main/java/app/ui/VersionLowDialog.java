/*
 * Shows a version warning with a caller-given title in a centered, non-cancelable window 85% of
 * the screen width. The close icon and the sure button both set confirmed before dismissing, so
 * either one leaves confirmed true.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lightwan.R;

public class VersionLowDialog extends Dialog {
    /**
     * Starts false; each of the two buttons sets it to true.
     */
    public boolean confirmed = false;
    public VersionLowDialog(Context context, String promptTitle ) {
        super(context, R.style.custom_dialog);
        this.setContentView(R.layout.dlg_version_low);
        TextView title      = (TextView) findViewById(R.id.vl_prompt_title);
        title.setText(promptTitle);
        ImageButton closeButton = (ImageButton) findViewById(R.id.vl_image_close);
        Button      sureButton  = (Button)      findViewById(R.id.vl_btn_sure);

        closeButton.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                VersionLowDialog.this.confirmed=true;
                VersionLowDialog.this.dismiss();
            }
        });
        sureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VersionLowDialog.this.confirmed=true;
                VersionLowDialog.this.dismiss();
            }
        });

        Window dialogWin=this.getWindow();
        DisplayMetrics dm=context.getResources().getDisplayMetrics();
        dialogWin.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams lp=dialogWin.getAttributes();
        // Width is scaled and then cast to int, so a 1080 px wide screen gives 918 px; height
        // wraps the content.
        lp.width=(int)(dm.widthPixels*0.85);
        lp.height=WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWin.setAttributes(lp);
        this.setCancelable(false);
    }
}

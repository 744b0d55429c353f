/*
 * Shows an orch upgrade notice in one of two forms, chosen by the notice's template. The "upgrade"
 * template uses fixed strings with separate start and end time fields, and any other template
 * shows the notice's own title and message with the time placeholders filled in. Both buttons set
 * confirmed and dismiss, and the dialog cannot be cancelled, so it closes only through them. The
 * window is centered, 80% of the screen wide, and 80% of the screen tall but capped at 504dp.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.text.Layout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalraria.entity.UpgradeNoticeDto;
import com.lightwan.R;

import app.common.AppUtils;

public class UpgradeNoticeDialog extends Dialog {
    public boolean confirmed;

    public UpgradeNoticeDialog(Context context, UpgradeNoticeDto upgradeNotice, boolean isUpgrading) {
        super(context, R.style.custom_dialog);
        setContentView(R.layout.orch_upgrade_low);

        TextView title = findViewById(R.id.oru_title);
        LinearLayout llContent = findViewById(R.id.oru_ll_content);
        TextView content = findViewById(R.id.oru_tv_content);
        TextView content1 = findViewById(R.id.oru_tv_content1);
        // Full hyphenation needs API 23 (M), so older devices keep the default.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
            content1.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_FULL);
        }
        TextView content2 = findViewById(R.id.oru_tv_content2);
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
            content2.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_FULL);
        }
        String template = upgradeNotice.getTemplate();
        // isUpgrading picks the in-progress title and first paragraph over the scheduled ones;
        // only this branch reads it.
        if (!TextUtils.isEmpty(template) && template.equals("upgrade")) {
            llContent.setVisibility(View.VISIBLE);
            content.setVisibility(View.GONE);
            if (isUpgrading) {
                title.setText(context.getString(R.string.orch_upgradeing_title));
                content1.setText(context.getString(R.string.orch_upgradeing_content1));
            } else {
                title.setText(context.getString(R.string.orch_upgrade_title));
                content1.setText(context.getString(R.string.orch_upgrade_content1));
            }
            TextView startTime = findViewById(R.id.oru_start_time);
            TextView endTime = findViewById(R.id.oru_end_time);
            startTime.setText(upgradeNotice.getStartTime());
            endTime.setText(upgradeNotice.getEndTime());
        } else {
            llContent.setVisibility(View.GONE);
            content.setVisibility(View.VISIBLE);
            title.setText(upgradeNotice.getTitle());
            // Every ${startTime} and ${endTime} in the message is replaced literally with
            // String.replace, not as a regex. For example, "From ${startTime} to ${endTime}" with
            // 01:00 and 03:00 becomes "From 01:00 to 03:00".
            String text = upgradeNotice.getMessage()
                    .replace("${startTime}", upgradeNotice.getStartTime())
                    .replace("${endTime}", upgradeNotice.getEndTime());
            content.setText(text);
        }

        final ImageButton btnClose = findViewById(R.id.oru_image_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing counts as confirming: both buttons set confirmed to true, so the flag
                // cannot tell them apart.
                confirmed = true;
                dismiss();
            }
        });

        Button btnSure = findViewById(R.id.oru_btn_sure);
        btnSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmed = true;
                dismiss();
            }
        });

        Window window = this.getWindow();

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        window.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams params = window.getAttributes();

        // Height is 80% of the screen, capped at 504dp in pixels. At density 2.625, 504dp is 1323
        // pixels, so a 1000-pixel screen gives 800 and a 2000-pixel screen gives the 1323 cap
        // instead of 1600.
        int pHeight = (int) (metrics.heightPixels * 0.8);

        if (pHeight < AppUtils.dp2px(this.getContext(), 504)) {
            params.height = pHeight;
        } else {
            params.height = AppUtils.dp2px(this.getContext(), 504);
        }
        // Width is always 80% of the screen, with no cap; the cast truncates, so a 1080-pixel
        // width gives 864.
        params.width = (int) (metrics.widthPixels * 0.8);    //宽度

        window.setAttributes(params);
        // setCancelable(false) blocks the back key and outside taps, leaving the two buttons as
        // the only way out.
        setCancelable(false);
    }
}

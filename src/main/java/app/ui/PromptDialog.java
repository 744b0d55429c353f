/*
 * Shows a short message in the prompt dialog style, with an icon and text colour chosen by
 * PromptType. ERROR and WARNING messages are also written to Logger; SUCCESS ones are not. The
 * message is given either as a string or as a string resource id.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalraria.enums.PromptType;
import com.lightwan.R;

import app.auth.Logger;

public class PromptDialog extends Dialog {
    /**
     * Inflates the layout and applies the type's icon and colour; any other type, including null,
     * keeps the layout defaults. Both constructors call it before setting the text because the
     * TextView exists only after setContentView.
     */
    public final void setupView(Context context, PromptType promptType) {
        this.setContentView(R.layout.dlg_prompt);

        TextView promptText = (TextView) findViewById(R.id.textView);
        ImageView promptImage = (ImageView) findViewById(R.id.pic_type);

        if (promptType == PromptType.ERROR) {
            promptImage.setImageResource(R.drawable.ic_wrong);
            promptText.setTextColor(context.getResources().getColor(R.color.redText));
        } else if (promptType == PromptType.WARNING) {
            promptImage.setImageResource(R.drawable.warning);
            promptText.setTextColor(context.getResources().getColor(R.color.toastWarn));
        } else if (promptType == PromptType.SUCCESS) {
            promptImage.setImageResource(R.drawable.right);
            promptText.setTextColor(context.getResources().getColor(R.color.toastOk));
        }
    }

    public PromptDialog(Context context, String content, PromptType promptType) {
        super(context, R.style.prompt_dialog);
        setupView(context, promptType);

        TextView promptText = (TextView) findViewById(R.id.textView);
        promptText.setText(content);
        if (promptType == PromptType.ERROR) {
            // Errors and warnings get a log line with the same text that is shown.
            Logger.error(content);
        } else if (promptType == PromptType.WARNING) {
            Logger.warn(content);
        }
    }

    public PromptDialog(Context context, int contentId, PromptType promptType) {
        super(context, R.style.prompt_dialog);
        setupView(context, promptType);

        TextView promptText = (TextView) findViewById(R.id.textView);
        // The resource is resolved again with getString so the log line receives the text rather
        // than the id.
        promptText.setText(contentId);
        if (promptType == PromptType.ERROR) {
            Logger.error(context.getString(contentId));
        } else if (promptType == PromptType.WARNING) {
            Logger.warn(context.getString(contentId));
        }
    }
}

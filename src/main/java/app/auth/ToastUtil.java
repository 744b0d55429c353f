package app.auth;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.dalraria.enums.PromptType;

import app.ui.PromptDialog;

/**
 * Short prompts shown as a PromptDialog that closes itself after two seconds. A Dialog argument
 * shows the prompt over that dialog. Without a live Activity a plain Toast is used.
 */
public final class ToastUtil {
    private static final long SHOW_MILLIS = 2000;
    /**
     * The prompt on screen. It is read and written only on the main thread, since every access
     * goes through onMain.
     */
    private static Dialog current;

    private ToastUtil() {
    }

    public static void showToast(Context context, int resId) {
        show(context, context.getString(resId), null);
    }

    public static void showToast(Context context, String text) {
        show(context, text, null);
    }

    /**
     * Only the dialog's context is used, to find its Activity.
     */
    public static void showToast(Dialog dialog, int resId) {
        showToast(dialog.getContext(), resId);
    }

    public static void showToast(Dialog dialog, String text) {
        showToast(dialog.getContext(), text);
    }

    public static void showError(Context context, int resId) {
        show(context, context.getString(resId), PromptType.ERROR);
    }

    public static void showError(Context context, String text) {
        show(context, text, PromptType.ERROR);
    }

    public static void showError(Dialog dialog, int resId) {
        showError(dialog.getContext(), resId);
    }

    public static void showError(Dialog dialog, String text) {
        showError(dialog.getContext(), text);
    }

    public static void showWarning(Context context, int resId) {
        show(context, context.getString(resId), PromptType.WARNING);
    }

    public static void showSuccess(Context context, int resId) {
        show(context, context.getString(resId), PromptType.SUCCESS);
    }

    /** Closes the prompt on screen, if any. */
    public static void dismiss() {
        onMain(new Runnable() {
            @Override
            public void run() {
                close(current);
            }
        });
    }

    /** A null type gives a plain prompt without icon. */
    private static void show(final Context context, final String text, final PromptType type) {
        onMain(new Runnable() {
            @Override
            public void run() {
                // Only one prompt at a time: a new prompt replaces the old one.
                close(current);
                Activity activity = activityOf(context);
                // A dialog needs a live Activity window, so a finishing, destroyed or missing
                // Activity falls back to a Toast on the application context.
                if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                    Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
                    return;
                }
                final Dialog dialog = new PromptDialog(context, text, type);
                current = dialog;
                dialog.show();
                // Closes this dialog, not whatever is current, so the timer of a replaced prompt
                // cannot close the prompt that followed it.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        close(dialog);
                    }
                }, SHOW_MILLIS);
            }
        });
    }

    private static void onMain(Runnable r) {
        // On the main thread the prompt is shown at once rather than posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }

    private static void close(Dialog dialog) {
        if (dialog == null) {
            return;
        }
        // current is cleared only when it still points at this dialog.
        if (dialog == current) {
            current = null;
        }
        try {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (IllegalArgumentException e) {
            // the window of its activity is already gone
        }
    }

    private static Activity activityOf(Context context) {
        // Unwraps ContextWrapper layers until an Activity turns up; null when there is none.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}

package app.core.otp;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.dalraria.entity.UpMethodEntity;

import app.auth.Logger;

/**
 * Opens the download link (the dialog's downloadUrl) in the app the user picked, then closes the dialog.
 */
public class UpgradeMethodClickListener implements View.OnClickListener {
    private final UpgradeMethodDialog.MethodAdapter adapter;
    private final UpMethodEntity entity;

    public UpgradeMethodClickListener(UpgradeMethodDialog.MethodAdapter adapter, UpMethodEntity entity) {
        this.adapter = adapter;
        this.entity = entity;
    }

    @Override
    public void onClick(View v) {
        UpgradeMethodDialog dialog = adapter.getDialog();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(dialog.downloadUrl));
        // An explicit component targets the picked app. If that app is absent, startActivity
        // throws ActivityNotFoundException, which is only logged.
        intent.setClassName(entity.getPackageName(), entity.getClassName());
        // Required when dialog.context is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            dialog.context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.error("Not found Activity:" + e.getMessage());
        }
        // Closes whether or not the activity started.
        dialog.dismiss();
    }
}

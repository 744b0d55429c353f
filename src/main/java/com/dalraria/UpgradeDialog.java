/*
 * Shows an upgrade prompt with the new version and scrollable release notes, then hands a
 * downloaded APK to the system installer. The constructor inflates the given layout, wires three
 * buttons and shows either the later/sure pair or the single force button, depending on
 * forceUpgrade. It sizes the image, notes and buttons from the screen height. Both install buttons
 * call install, which passes a FileProvider content URI on API 24 and later and a plain file URI
 * before that.
 */
package com.dalraria;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;

import app.auth.Logger;

import java.io.File;

public class UpgradeDialog extends Dialog {

  private Button laterBtn, sureBtn, forceUpgradeBtn;
  private TextView releaseNoteText, prompt;

  /**
   * layoutId must contain every view id looked up below, and setContentView has to run first or
   * findViewById returns null.
   */
  public UpgradeDialog(final Context context, final int layoutId, boolean forceUpgrade,
                       String releaseNote, String newVersion, final String apkPath) {
    super(context, R.style.custom_dialog);
    setContentView(layoutId);
    laterBtn = findViewById(R.id.buttonLater);
    sureBtn = findViewById(R.id.buttonSure);
    forceUpgradeBtn = findViewById(R.id.buttonForceUpgrade);
    laterBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        UpgradeDialog.this.dismiss();
      }
    });
    sureBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        install(context, apkPath);
        // The install activity is started before dismissing, so the dialog closes whether or not
        // an installer was found.
        UpgradeDialog.this.dismiss();
      }
    });
    forceUpgradeBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // In forced mode the dialog is not dismissed, so the user can only press install again.
        install(context, apkPath);
      }
    });

    if (forceUpgrade) {
      laterBtn.setVisibility(View.GONE);
      sureBtn.setVisibility(View.GONE);
    } else {
      forceUpgradeBtn.setVisibility(View.GONE);
    }

    // 释放说明
    releaseNoteText = findViewById(R.id.upgrade_note);
    releaseNoteText.setMovementMethod(ScrollingMovementMethod.getInstance());
    prompt = findViewById(R.id.upgrade_newversion);
    String versionStr = context.getResources().getString(R.string.discover_new_version) + newVersion;
    releaseNoteText.setText(releaseNote);
    prompt.setText(versionStr);

    // 升级图片、更新说明、升级和取消按钮的高宽根据屏幕大小计算
    DisplayMetrics dm = context.getResources().getDisplayMetrics();
    // The image side is a fifth of the screen height, capped at 60dp; for example, 1920px high at
    // density 3 gives min(384, 180) = 180px.
    int upgradeImageLength = dm.heightPixels / 5;
    int buttonMaxLength = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, dm);
    upgradeImageLength = upgradeImageLength > buttonMaxLength ? buttonMaxLength : upgradeImageLength;
    ImageView upgradeImage = findViewById(R.id.image_upgrade);
    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)upgradeImage.getLayoutParams();
    params.height = upgradeImageLength;
    params.width = upgradeImageLength;
    upgradeImage.requestLayout();

    // The button height is a tenth of the screen height, capped at 40dp; at 1920px and density 3
    // that is min(192, 120) = 120px.
    int btnLength = dm.heightPixels / 10;
    buttonMaxLength = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, dm);
    btnLength = btnLength > buttonMaxLength ? buttonMaxLength : btnLength;
    buttonMaxLength = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, dm);
    params = (ConstraintLayout.LayoutParams)releaseNoteText.getLayoutParams();
    // The notes height is min(height/3, 100dp), which is 300px in the same example.
    params.height = dm.heightPixels / 3 > buttonMaxLength ? buttonMaxLength : dm.heightPixels / 3;
    // The bottom margin of 120 + 60 + 10 = 190px keeps the notes above the buttons, which sit
    // btnLength/2 up from the bottom.
    params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, btnLength + btnLength / 2 + 10);
    releaseNoteText.requestLayout();

    params = (ConstraintLayout.LayoutParams)laterBtn.getLayoutParams();
    params.height = btnLength;
    params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, btnLength / 2);
    laterBtn.requestLayout();

    params = (ConstraintLayout.LayoutParams)sureBtn.getLayoutParams();
    params.height = btnLength;
    params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, btnLength / 2);
    sureBtn.requestLayout();

    params = (ConstraintLayout.LayoutParams)forceUpgradeBtn.getLayoutParams();
    params.height = btnLength;
    params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, btnLength / 2);
    forceUpgradeBtn.requestLayout();

    // Back and outside touches are ignored, so only the buttons close the dialog.
    this.setCancelable(false);
  }

  /**
   * apkPath is the path of the package file itself. If that file does not exist, nothing happens.
   */
  private void install(Context context, String apkPath) {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    File file = new File(apkPath);
    // This must match the FileProvider authority configured for the app, or getUriForFile throws.
    String authority = context.getPackageName() + ".fileprovider";
    if (file.exists()) {
      // This flag is needed because the context may not be an Activity.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      try {
        // From Android N, exposing a file URI to another app throws FileUriExposedException, so a
        // content URI with a read grant is used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
          Uri downloadFileUri = FileProvider.getUriForFile(context, authority, file);
          intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          intent.setDataAndType(downloadFileUri, "application/vnd.android.package-archive");
        } else {
          intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }
        context.startActivity(intent);
      } catch (ActivityNotFoundException e) {
        Logger.error("Not found Activity:" + e.getMessage());
      }
    }
  }
}

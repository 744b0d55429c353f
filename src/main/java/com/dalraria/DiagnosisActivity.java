/*
 * Runs a diagnosis through DeviceUtils and shows its outcome. While DeviceUtils.startDiagnosis
 * runs, the start button and a rotating loading image switch to a busy state. The task reports
 * back through the DiagCallback methods: onDiagnosisEnd restores the idle state and opens
 * DiagnosisResultDialog, and each of the other four callbacks leaves for the main activity with a
 * flag extra. If a task is already running when this screen is created, it is bound to this
 * instance through a weak reference, and DeviceUtils.diagnosing restores the busy state.
 */
package com.dalraria;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.auth.DeviceUtils;
import app.auth.Logger;
import app.callback.DiagCallback;
import app.ui.Constants;
import app.ui.DiagnosisResultDialog;

import com.lightwan.R;

import java.lang.ref.WeakReference;

public class DiagnosisActivity extends BaseActivity implements DiagCallback {
    public Button startButton;

    public ImageView loadingImage;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_diagnosis);

        DeviceUtils.DiagnosisTask currentTask = DeviceUtils.currentTask;
        if (currentTask != null) {
            // The weak reference lets the running task report to the newest screen without keeping
            // a destroyed activity from being garbage collected.
            currentTask.listenerRef = new WeakReference<>(this);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        // One animation object serves both the click handler and the already-diagnosing branch
        // below; the linear interpolator keeps the rotation speed constant.
        final Animation animation = AnimationUtils.loadAnimation(this, R.anim.rotate_animation);
        animation.setInterpolator(new LinearInterpolator());

        loadingImage = findViewById(R.id.imageLoading);
        // The loading image depends on Constants.isAppex and stays hidden until a diagnosis runs.
        if (Constants.isAppex) {
            loadingImage.setImageResource(R.drawable.ic_loading_us);
        } else {
            loadingImage.setImageResource(R.drawable.ic_loading);
        }
        loadingImage.setVisibility(View.INVISIBLE);

        startButton = findViewById(R.id.buttonStart);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text and disabling the button stops a second start until
                // onDiagnosisEnd restores both.
                startButton.setText("");
                startButton.setEnabled(false);
                loadingImage.setVisibility(View.VISIBLE);
                loadingImage.startAnimation(animation);
                DeviceUtils.startDiagnosis(getApplicationContext(), true, true, DiagnosisActivity.this);
            }
        });

        // Checked after the listener is set up, so reopening the screen during a run shows the
        // busy state instead of an idle start button.
        if (DeviceUtils.diagnosing) {
            startButton.setText("");
            startButton.setEnabled(false);
            loadingImage.setVisibility(View.VISIBLE);
            loadingImage.startAnimation(animation);
        }

    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    public void onDiagnosisEnd(final boolean networkOk, final boolean orchOk) {
        // The diagnosis ends off the main thread, so the UI is reset on the UI thread and the two
        // results are shown in the result dialog.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingImage.clearAnimation();
                loadingImage.setVisibility(View.INVISIBLE);
                startButton.setText(R.string.diagnosis_start);
                startButton.setEnabled(true);
                // Skips the dialog when the activity is already finishing, since a dialog needs a
                // live window to attach to.
                if (!isFinishing()) {
                    new DiagnosisResultDialog(DiagnosisActivity.this, networkOk, orchOk).show();
                }
            }
        });
    }

    @Override
    public void onForceOffline() {
        Logger.info(getString(R.string.logout_force_offline));
        Intent intent = new Intent();
        if (Constants.isAppex) {
            intent.setClass(getApplicationContext(), AppexMainActivity.class);
        } else {
            intent.setClass(getApplicationContext(), MainActivity.class);
        }
        intent.putExtra("ShowForceOfflineDlg", "1");
        startActivity(intent);
        finish();
    }

    @Override
    public void onChangePassword() {
        Logger.info(getString(R.string.logout_change_pass));
        Intent intent = new Intent();
        if (Constants.isAppex) {
            intent.setClass(getApplicationContext(), AppexMainActivity.class);
        } else {
            intent.setClass(getApplicationContext(), MainActivity.class);
        }
        intent.putExtra("ShowChangePassDlg", "1");
        startActivity(intent);
        finish();
    }

    @Override
    public void onInvalidToken() {
        Intent intent = new Intent();
        if (Constants.isAppex) {
            intent.setClass(getApplicationContext(), AppexMainActivity.class);
        } else {
            intent.setClass(getApplicationContext(), MainActivity.class);
        }
        intent.putExtra("InvalidToken", "1");
        startActivity(intent);
        finish();
    }

    @Override
    public void onLdapChange() {
        Intent intent = new Intent();
        if (Constants.isAppex) {
            intent.setClass(getApplicationContext(), AppexMainActivity.class);
        } else {
            intent.setClass(getApplicationContext(), MainActivity.class);
        }
        intent.putExtra("ShowLdapChangeDlg", "1");
        startActivity(intent);
        finish();
    }

}

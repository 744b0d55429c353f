/*
 * A screen with three actions, each run on its own new Thread. The command button runs the typed
 * text through CommandTask, the start button runs DispatchStartTask and the stop button runs
 * DiagnosisPackTask. Each click disables its own button before the thread starts, and no button is
 * enabled again in this class. The command task and both callbacks receive this activity as an
 * argument.
 */
package com.dalraria;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.ui.CommandTask;
import app.ui.DiagnosisPackCallback;
import app.ui.DiagnosisPackTask;
import app.ui.DispatchStartCallback;
import app.ui.DispatchStartTask;

import app.common.StrUtils;

import com.lightwan.R;

public class DispatchActivity extends BaseActivity {

    public EditText commandEdit;
    public TextView commandContent;
    public Button commandButton;
    public Button startDiagnosisButton;
    public Button stopDiagnosisButton;

    @Override
    public void onCreate(Bundle savedInstances) {
        super.onCreate(savedInstances);
        setContentView(R.layout.activity_dispatch);

        Toolbar toolbar = findViewById(R.id.dispatch_toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        commandEdit = findViewById(R.id.cmdEdt);
        commandContent = findViewById(R.id.cmdContent);
        commandButton = findViewById(R.id.cmdBtn);
        startDiagnosisButton = findViewById(R.id.startDiagnosis);
        stopDiagnosisButton = findViewById(R.id.stopDiagnosis);

        commandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                commandButton.setEnabled(false);
                // The text is read at click time, so edits made after the click don't reach the
                // running command.
                String command = StrUtils.getText(commandEdit);
                CommandTask runnable = new CommandTask(DispatchActivity.this, command);
                new Thread(runnable).start();
            }
        });

        startDiagnosisButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startDiagnosisButton.setEnabled(false);
                // The application instance is passed as both of the task's first two arguments.
                CustomApplication app = CustomApplication.instance;
                DispatchStartCallback callback = new DispatchStartCallback(DispatchActivity.this);
                DispatchStartTask runnable = new DispatchStartTask(app, app, callback);
                new Thread(runnable).start();
            }
        });

        stopDiagnosisButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopDiagnosisButton.setEnabled(false);
                CustomApplication app = CustomApplication.instance;
                DiagnosisPackCallback callback = new DiagnosisPackCallback(DispatchActivity.this);
                DiagnosisPackTask runnable = new DiagnosisPackTask(app, app, callback);
                new Thread(runnable).start();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}

package com.dalraria;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.common.AppUtils;

import com.lightwan.R;

/**
 * Settings hub opened from the drawer: account info, change password (only when the server allows
 * it) and diagnosis.
 */
public class SettingTotalActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_total);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        LinearLayout layoutAccount = findViewById(R.id.layoutAccount);
        layoutAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), SettingAccountInfoActivity.class);
                startActivity(intent);
            }
        });

        // 修改密码仅在登录结果允许时显示 (allowChangePass = "1")
        LinearLayout layoutChangePassword = findViewById(R.id.layoutChangePassword);
        // Read once at creation; a change to the pref while this screen is open is not reflected.
        // Any value but "1", including none, hides it.
        if ("1".equals(AppUtils.getPref("allowChangePass", ""))) {
            layoutChangePassword.setVisibility(View.VISIBLE);
        } else {
            layoutChangePassword.setVisibility(View.GONE);
        }
        // Set even when hidden; a GONE view gets no taps, so the pref alone decides whether the
        // screen can be opened.
        layoutChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), ChangePasswordActivity.class);
                startActivity(intent);
            }
        });

        LinearLayout layoutDiagnosis = findViewById(R.id.layoutDiagnosis);
        layoutDiagnosis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), DiagnosisActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Every item is consumed; none reaches the superclass.
        return true;
    }
}

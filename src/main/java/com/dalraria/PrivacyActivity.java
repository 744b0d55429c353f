package com.dalraria;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.common.AppUtils;

import com.lightwan.R;

/**
 * First-run consent. Accept records it and returns to the login screen; decline closes the app.
 */
public class PrivacyActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);

        TextView privacyText = findViewById(R.id.privacy_text);
        privacyText.setText(R.string.privacy_intro);

        LinearLayout policyLayout = findViewById(R.id.layout_policy);
        policyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDetail("policy");
            }
        });
        LinearLayout agreementLayout = findViewById(R.id.layout_agreement);
        agreementLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDetail("agreement");
            }
        });

        Button acceptButton = findViewById(R.id.btn_accept);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both prefs are stored before the login screen is started.
                AppUtils.putPref("FIRSTRUNNING", "0");
                AppUtils.putPref("ACCEPTPOLICY", "1");
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), LoginActivity.class);
                // Lets the login screen know it was reached from consent.
                intent.putExtra("privacyReturn", true);
                startActivity(intent);
                // Finished so back from the login screen does not return here.
                finish();
            }
        });
        Button declineButton = findViewById(R.id.btn_decline);
        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Decline stores nothing.
                finish();
            }
        });
    }

    /**
     * type is "policy" or "agreement", read by PrivacyDetailActivity.
     */
    public void showDetail(String type) {
        Intent intent = new Intent();
        intent.putExtra("type", type);
        intent.setClass(getApplicationContext(), PrivacyDetailActivity.class);
        startActivity(intent);
    }
}

/*
 * Shows the signed-in account's customer id, username and device serial number, read once in
 * onCreate from stored preferences and the device, and gives no way to edit them.
 */
package com.dalraria;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.common.AppUtils;

import com.lightwan.R;

import java.util.HashMap;

public class SettingAccountInfoActivity extends BaseActivity {

    /**
     * These three views are looked up in onCreate right after setContentView and filled only
     * there, so the values shown do not change while the screen stays open.
     */
    public TextView customerIdView;
    public TextView usernameView;
    public TextView serialNumView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting_account);
        customerIdView = findViewById(R.id.customer_id_value);
        usernameView = findViewById(R.id.username_value);
        serialNumView = findViewById(R.id.serial_num_value);

        // All preferences are read in one call; each key below is checked with containsKey, so a
        // missing key leaves an empty string rather than null.
        HashMap<String, String> accInfo = AppUtils.getAllPrefs();

        String customerId = "";
        if (accInfo.containsKey("CUSTOMERID")) {
            customerId = accInfo.get("CUSTOMERID");
        }
        String customerIdStr = "";
        if (accInfo.containsKey("CUSTOMERIDSTR")) {
            customerIdStr = accInfo.get("CUSTOMERIDSTR");
        }
        // When the display string and the raw id differ, both are shown: the string passed through
        // ellipsize with limit 12, then the id in parentheses, e.g. "Example Corp" with id "1234"
        // becomes that ellipsized text plus "(1234)". When they are equal, or both missing, only
        // one copy is shown.
        if (!customerIdStr.equals(customerId)) {
            customerIdStr = AppUtils.ellipsize(customerIdStr, 12) + "(" + customerId + ")";
        }
        customerIdView.setText(customerIdStr);

        String username = "";
        // Third-party users read only THIRD_PARTY_USER and other users read only USERNAME; neither
        // falls back to the other key.
        if (AppUtils.isThirdPartyUser()) {
            if (accInfo.containsKey("THIRD_PARTY_USER")) {
                username = accInfo.get("THIRD_PARTY_USER");
            }
        }else {
            if (accInfo.containsKey("USERNAME")) {
                username = accInfo.get("USERNAME");
            }
        }
        usernameView.setText(username);

        String serialNum = AppUtils.getSerialNumber(getApplicationContext());
        // An empty serial is shown as "Unknown", and any other value is upper-cased.
        if (serialNum.isEmpty()) {
            serialNum = "Unknown";
        } else {
            serialNum = serialNum.toUpperCase();
        }
        serialNumView.setText(serialNum);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, so items other than home are consumed without any action.
        if (android.R.id.home == item.getItemId()) {
            finish();
        }
        return true;
    }
}

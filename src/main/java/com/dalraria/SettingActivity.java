/*
 * Shows the saved customer ID and username on a settings screen whose toolbar up arrow closes it.
 * onCreate binds the two text views, fills them from app preferences and sets up the toolbar. Once
 * the window gains focus, the background image is stretched to fit the laid-out content.
 */
package com.dalraria;

import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.common.AppUtils;

import java.util.Map;

public class SettingActivity extends BaseActivity {

    private TextView customerId;
    private TextView username;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        customerId = (TextView) findViewById(R.id.customer_id_value);
        username = (TextView) findViewById(R.id.username_value);
        // Must follow the two findViewById calls, since it writes into those fields.
        loadUserInfo();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null)
        {
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setDisplayShowTitleEnabled(false);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Change the size of background table
        ImageView tableBackground = (ImageView) findViewById(R.id.tableBk);
        ViewGroup.LayoutParams params = tableBackground.getLayoutParams();
        // getTop values exist only after layout, so this runs on focus rather than in onCreate.
        // The height is twice the gap from the image top to the line: tops of 100 and 400 give
        // 600.
        params.height =(findViewById(R.id.line).getTop() - tableBackground.getTop()) * 2;
        tableBackground.setLayoutParams(params);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (android.R.id.home == item.getItemId()) {
            finish();
        }

        // Returns true for every item, so any selection counts as handled.
        return true;
    }

    private void loadUserInfo() {
        Map<String, String> userInfo = AppUtils.getAllPrefs();
        // A missing key shows empty text rather than null.
        customerId.setText(userInfo.containsKey("CUSTOMERID")
                ? userInfo.get("CUSTOMERID") : "");
        username.setText(userInfo.containsKey("USERNAME")
                ? userInfo.get("USERNAME") : "");
    }
}

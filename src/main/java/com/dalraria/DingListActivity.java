/*
 * Lists the organisations from the AuthConfigs parcelable list passed in the starting intent, and
 * starts an authorization login for the one tapped. The inner adapter reads the activity's
 * authConfigs list directly. Tapping a row records the config in selectedConfig and in the static
 * CustomApplication.dingAuthConfig, then builds an AuthLoginParam from that config's fields and
 * calls authLogin through DDAuthApiFactory.
 */
package com.dalraria;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.auth.Logger;

import com.android.dingtalk.openauth.AuthLoginParam;
import com.android.dingtalk.openauth.DDAuthApiFactory;
import com.dalraria.entity.AuthConfigsDto;
import com.lightwan.R;

import java.util.List;

public class DingListActivity extends BaseActivity {

    public DingListAdapter adapter;

    public List<AuthConfigsDto> authConfigs;

    public AuthConfigsDto selectedConfig;


    @Override
    public void onCreate(Bundle savedInstances) {
        super.onCreate(savedInstances);
        setContentView(R.layout.activity_ding_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        ListView listView = findViewById(R.id.ding_listView);
        authConfigs = getIntent().getParcelableArrayListExtra("AuthConfigs");
        // The adapter is attached only for a non-empty list, so getCount never runs against a null
        // list. A missing or empty list leaves the view with no rows.
        if (authConfigs != null && authConfigs.size() > 0) {
            adapter = new DingListAdapter();
            listView.setAdapter(adapter);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }



    /**
     * Backed by the outer authConfigs list, with each row's position used as its item ID.
     */
    public class DingListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return authConfigs.size();
        }

        @Override
        public Object getItem(int position) {
            return authConfigs.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Inflates a new row on every call instead of reusing the passed view.
            LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
            @SuppressLint("InflateParams") View item = inflater.inflate(R.layout.ding_item, null);
            TextView name = item.findViewById(R.id.textDingName);
            LinearLayout itemLayout = item.findViewById(R.id.linearDingItem);
            // The cast requires linearDingItem's parent to be a ConstraintLayout.
            ConstraintLayout.LayoutParams layoutParam = (ConstraintLayout.LayoutParams) itemLayout.getLayoutParams();
            // The first row gets a 20dp top margin and later rows 8dp, converted to pixels with
            // rounding. At density 2.75, 20*2.75+0.5 = 55.5 gives 55 px, and 8*2.75+0.5 = 22.5
            // gives 22 px.
            if (position == 0) {
                layoutParam.topMargin = (int) (20 * getApplicationContext().getResources().getDisplayMetrics().density + 0.5f);
                itemLayout.setLayoutParams(layoutParam);
            }else{
                layoutParam.topMargin = (int) (8 * getApplicationContext().getResources().getDisplayMetrics().density + 0.5f);
                itemLayout.setLayoutParams(layoutParam);
            }

            final AuthConfigsDto config = authConfigs.get(position);
            name.setText(config.getOrganizationName());
            itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.debug("点击了Ding组织:" + config.toString());
                    selectedConfig = config;
                    // The static copy keeps the chosen config reachable outside this activity
                    // after the login flow leaves it.
                    CustomApplication.dingAuthConfig = config;
                    // Every auth parameter is copied straight from the selected config; nothing is
                    // computed here.
                    AuthLoginParam.AuthLoginParamBuilder builder = AuthLoginParam.AuthLoginParamBuilder.newBuilder();
                    builder.appId(config.getAppId());
                    builder.redirectUri(config.getRedirectUri());
                    builder.responseType(config.getResponseType());
                    builder.scope(config.getScope());
                    builder.nonce(config.getNonce());
                    builder.state(config.getState());
                    builder.prompt(config.getPrompt());
                    AuthLoginParam param = builder.build();
                    // 启动授权，发起授权请求
                    DDAuthApiFactory.createDDAuthApi(getApplicationContext(), param).authLogin();
                }
            });
            return item;
        }
    }
}

/*
 * Builds an About screen that shows the app version, opens the privacy policy and user agreement
 * pages, and asks the server whether a newer version exists. onCreate lays out the views and reads
 * the customer id and auth URL from stored prefs. When both are present along with the app
 * version, it starts an update check with this activity as the listener and rotates a spinner.
 * onUserValidated receives the result, stops the spinner, and stores the upgrade details in
 * fields. The update row's click handler later reads those fields to build the upgrade dialog, and
 * the row only becomes clickable after a check reports a new version.
 */
package com.dalraria;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.ui.Constants;
import app.callback.ConnListener;
import app.callback.ReconnectCallback;
import app.auth.ApiClient;
import app.auth.Logger;
import app.core.otp.RecoveryDialog;
import app.common.AppUtils;

import com.dalraria.param.ValidateUserParam;
import com.lightwan.R;

import java.util.Calendar;
import java.util.HashMap;

public class AboutActivity extends BaseActivity implements ConnListener{

    /**
     * Animates only while an update check is outstanding; onUserValidated clears its animation and
     * hides it.
     */
    public ImageView loadingImage;
    public ImageView yellowDotImage;
    public ImageView nextVersionImage;
    public TextView newVersionText;
    public LinearLayout updateLayout;
    /**
     * forceUpgrade, downloadUrl, versionName and upgradeInfo are filled only in the new-version
     * branch of onUserValidated, so until then they hold false and null.
     */
    public boolean forceUpgrade=false;
    /**
     * Guards the update row's click handler; it is set true only when a check reports a new
     * version.
     */
    public boolean hasNewVersion=false;
    public String downloadUrl;
    public String versionName;
    public String upgradeInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        // Used only for the update request below; the retry path in onUserValidated makes its own
        // client.
        final ApiClient apiClient = new ApiClient(this);

        Toolbar toolbar = findViewById(R.id.about_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        TextView versionTextView = findViewById(R.id.version);
        // Keeps the label text from the layout and appends the app version after a space.
        String versionWithPrefix = versionTextView.getText() + " " + AppUtils.getAppVersion(this.getApplicationContext());
        versionTextView.setText(versionWithPrefix);
        // Constants.isAppex selects one of two styles here, in the logo sizing, and in which main
        // activity the upgrade dialog reopens.
        if(Constants.isAppex){
            versionTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,15f);
            versionTextView.setTextColor(Color.parseColor("#FFB6B6B6"));
        } else {
            versionTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
            versionTextView.setTextColor(getResources().getColor(R.color.colorDarkGrey));
        }

        //初始化显示最新版本信息
        newVersionText=findViewById(R.id.textNewVersion);
        // Starts empty and is filled with the check result in onUserValidated; it stays empty if
        // no check is started.
        newVersionText.setText("");

        //初始化显示有新版本黄色箭头和有新版本
        yellowDotImage=findViewById(R.id.imageyellowdot);
        yellowDotImage.setVisibility(View.INVISIBLE);

        //初始化显示有新版本指向下一版本的箭头
        nextVersionImage=findViewById(R.id.imageNextVersion);
        nextVersionImage.setVisibility(View.INVISIBLE);

        //隐私政策选择
        LinearLayout layoutPrivacy = findViewById(R.id.layoutPrivacy);
        // This row and the agreement row both open PrivacyDetailActivity and differ only in the
        // "type" extra, "policy" here and "agreement" below.
        layoutPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent();
                intent.putExtra("type", "policy");
                intent.setClass(getApplicationContext(),PrivacyDetailActivity.class);
                startActivity(intent);
            }
        });

        //用户协议选择
        LinearLayout layoutAgree = findViewById(R.id.layoutAgree);
        layoutAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent();
                intent.putExtra("type", "agreement");
                intent.setClass(getApplicationContext(),PrivacyDetailActivity.class);
                startActivity(intent);
            }
        });

        //版本升级
        updateLayout = findViewById(R.id.layoutUpdate);
        updateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a reported new version the upgrade fields are still unset, so a tap does
                // nothing.
                if(! hasNewVersion) return ;
                Dialog upgradeDialog = AppUtils.createUpgradeDialog(AboutActivity.this, false, forceUpgrade, downloadUrl, versionName, upgradeInfo, new ReconnectCallback() {
                    @Override
                    public void onReconnect() {
                        // Reopens the Appex or regular main activity with ForceUpgrade set to "1"
                        // and finishes this screen.
                        Intent intent1 = new Intent();
                        if(Constants.isAppex){
                            intent1.setClass(getApplicationContext(),AppexMainActivity.class);
                        } else {
                            intent1.setClass(getApplicationContext(), MainActivity.class);
                        }
                        intent1.putExtra("ForceUpgrade","1");
                        startActivity(intent1);
                        finish();
                    }
                });
                // show throws BadTokenException when the activity's window is no longer valid; the
                // error is logged instead of crashing.
                try {
                    upgradeDialog.show();
                } catch (WindowManager.BadTokenException e) {
                    Logger.error(getString(R.string.auto_upgrade, e.getMessage()));
                }
            }
        });
        // setOnClickListener makes a view clickable, so this call must come after it to keep the
        // row inert until a check result enables it.
        updateLayout.setClickable(false);

        // Any missing key leaves its value as "", and then the non-empty test below skips the
        // update request.
        HashMap<String, String> prefs = AppUtils.getAllPrefs();
        String customerId = "",authenticationUrl="",versionId="";
        if (prefs.containsKey("CUSTOMERID")) {
            customerId = prefs.get("CUSTOMERID");
        }
        if (prefs.containsKey("AUTHURL")) {
            authenticationUrl = prefs.get("AUTHURL");
        }
        versionId = AppUtils.getAppVersion(this.getApplicationContext());
        loadingImage = findViewById(R.id.imageloading);
        // The check and the spinner start only when all three values are non-empty. Otherwise no
        // result ever arrives, and the new-version text stays blank.
        if (! customerId.isEmpty()&&!authenticationUrl.isEmpty()&&!versionId.isEmpty()){
            //获取版本信息
            apiClient.checkForUpdate(customerId, versionId, authenticationUrl, this, null);

            //显示旋转中
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.rotate_animation);
            anim.setInterpolator(new LinearInterpolator());
            loadingImage.setAnimation(anim);
            loadingImage.startAnimation(anim);
        }

        //图标大小调整
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        ImageView logo = findViewById(R.id.image_logo);
        ViewGroup.LayoutParams imageLayoutParams = logo.getLayoutParams();
        imageLayoutParams.width = metrics.widthPixels/2;
        imageLayoutParams.height = imageLayoutParams.width *39/235;
        // The result is truncated by integer division. On a 1080x2340 screen, the Appex logo is
        // 360 wide and 2340*115/812 = 331 tall. The other logo is 540 wide and 540*39/235 = 89
        // tall.
        if(Constants.isAppex){
            imageLayoutParams.width = metrics.widthPixels/3;
            imageLayoutParams.height = metrics.heightPixels*115/812;
        } else {
            imageLayoutParams.width = metrics.widthPixels/2;
            imageLayoutParams.height = imageLayoutParams.width *39/235;
        }
        logo.requestLayout();

        TextView company= findViewById(R.id.company);
        TextView copyright=findViewById(R.id.copyright);
        Calendar calendar = Calendar.getInstance();
        String year = String.valueOf(calendar.get(Calendar.YEAR));
        String strCopyright = copyright.getText().toString().replace("2021",year);
        copyright.setText(strCopyright);

        TextView agree=findViewById(R.id.textAgree);
        TextView privacy=findViewById(R.id.textPrivacy);
        ImageView imageNextAgree=findViewById(R.id.imageNextAgree);
        ImageView imageNext=findViewById(R.id.imageNext);

        //用户协议和隐私政策的两行水平居中
        int blankHeight = metrics.heightPixels /36;
        int maxBlankHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,14, metrics);
        // The gap is the smaller of one thirty-sixth of the screen height and 14dp. At 1920px tall
        // and density 3, that is min(53, 42) = 42. At 480px tall and density 1.5, it is min(13,
        // 21) = 13.
        blankHeight = blankHeight > maxBlankHeight ? maxBlankHeight: blankHeight;
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)agree.getLayoutParams();
        // Margins are in pixels: 20 left, 16 right, and blankHeight above and below. The same
        // values go on both text rows and both arrows so each row's items line up.
        layoutParams.setMargins(20,blankHeight,16,blankHeight);
        agree.requestLayout();

        layoutParams = (LinearLayout.LayoutParams)privacy.getLayoutParams();
        layoutParams.setMargins(20,blankHeight,16,blankHeight);
        privacy.requestLayout();

        layoutParams = (LinearLayout.LayoutParams)imageNextAgree.getLayoutParams();
        layoutParams.setMargins(20,blankHeight,16,blankHeight);
        imageNextAgree.requestLayout();

        layoutParams = (LinearLayout.LayoutParams)imageNext.getLayoutParams();
        layoutParams.setMargins(20,blankHeight,16,blankHeight);
        imageNext.requestLayout();

        //关于我们和版本升级的两行水平居中
        ConstraintLayout.LayoutParams constraintParams = (ConstraintLayout.LayoutParams)versionTextView.getLayoutParams();
        int nDesignVersionAboveBlank = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,20, metrics);
        int halfBlankHeight = blankHeight / 2 ;
        // The gap above the version is the smaller of half the row gap and 20dp. With blankHeight
        // 42 at density 3, that is min(21, 60) = 21.
        nDesignVersionAboveBlank = halfBlankHeight > nDesignVersionAboveBlank ? nDesignVersionAboveBlank:halfBlankHeight;
        constraintParams.setMargins(0,nDesignVersionAboveBlank,0,0);
        versionTextView.requestLayout();

        // On screens 480px tall or shorter, text sizes are reduced and the company name,
        // new-version text and yellow dot are hidden. getTextSize returns pixels, so the smaller
        // sizes are set in pixels too.
        if(metrics.heightPixels <= 480){
            // getTextSize is in pixels, so a size of 18sp at density 1.5 goes from 27px to 24px.
            versionTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, versionTextView.getTextSize() - 3);
            newVersionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, newVersionText.getTextSize() - 3);
            company.setTextSize(TypedValue.COMPLEX_UNIT_PX, company.getTextSize() - 7 );
            copyright.setTextSize(TypedValue.COMPLEX_UNIT_PX, copyright.getTextSize() - 3);
            agree.setTextSize(TypedValue.COMPLEX_UNIT_PX, agree.getTextSize() - 3 );
            privacy.setTextSize(TypedValue.COMPLEX_UNIT_PX, privacy.getTextSize() - 3);
            company.setVisibility(View.GONE);
            newVersionText.setVisibility(View.GONE);
            yellowDotImage.setVisibility(View.GONE);
        }
    }

    @Override
    public void onUserValidated(final int errorCode, final String customerId, final String authUrl, final boolean forceUpgrade, final String downloadUrl, final String versionName, final String upgradeInfo, final boolean valid, ValidateUserParam validateUserParam) {
        // The result may arrive off the main thread, so every view change runs through
        // runOnUiThread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A key missing from the map leaves its flag false.
                HashMap<String, Boolean> statusFlags = RecoveryDialog.getStatusFlags(versionName,forceUpgrade);
                boolean  showYellowDot=false;
                boolean showNewVersion = false;
                boolean popUpgradeDialog = false;
                if(statusFlags.containsKey("ShowYellowDot")){
                    showYellowDot = statusFlags.get("ShowYellowDot");
                }
                if(statusFlags.containsKey("PopupDlg")){
                    popUpgradeDialog= statusFlags.get("PopupDlg");
                }
                if(statusFlags.containsKey("ShowNewVersion")){
                    showNewVersion= statusFlags.get("ShowNewVersion");
                }
                // The spinner stops on every result, whether or not the check succeeded.
                loadingImage.clearAnimation();
                loadingImage.setVisibility(View.INVISIBLE);
                // A failed check clears the sidebar dot setting and returns before any upgrade
                // fields are stored. For error code 502 only, the customer id and auth URL go to
                // the orchestrator's retry.
                if(!valid){
                    hasNewVersion=false;
                    newVersionText.setText(R.string.check_failed);
                    yellowDotImage.setVisibility(View.INVISIBLE);
                    nextVersionImage.setVisibility(View.INVISIBLE);
                    updateLayout.setClickable(false);
                    AppUtils.putPref("SHOW_YELLOW_DOTS_IN_SIDEBAR","0");
                    if(errorCode == 502){
                        ApiClient apiClient = new ApiClient(getApplicationContext());
                        apiClient.retryAuth(customerId, authUrl, AboutActivity.this);
                    }
                    return;
                }
                // Only this branch stores the upgrade details and enables the row. The other
                // branch clears hasNewVersion so a later tap does nothing.
                if(showNewVersion){
                    hasNewVersion=true;
                    AboutActivity.this.forceUpgrade=forceUpgrade;
                    AboutActivity.this.downloadUrl=downloadUrl;
                    AboutActivity.this.versionName=versionName;
                    AboutActivity.this.upgradeInfo=upgradeInfo;
                    String version = getResources().getString(R.string.version)+" "+AboutActivity.this.versionName;
                    newVersionText.setText(version);
                    yellowDotImage.setVisibility(View.VISIBLE);
                    nextVersionImage.setVisibility(View.VISIBLE);
                    updateLayout.setClickable(true);
                } else {
                    hasNewVersion=false;
                    newVersionText.setText(R.string.already_new_version);
                    yellowDotImage.setVisibility(View.INVISIBLE);
                    nextVersionImage.setVisibility(View.INVISIBLE);
                    updateLayout.setClickable(false);
                }

                // Stored as the string "1" or "0" for the sidebar to read.
                if(showYellowDot){
                    AppUtils.putPref("SHOW_YELLOW_DOTS_IN_SIDEBAR","1");
                } else {
                    AppUtils.putPref("SHOW_YELLOW_DOTS_IN_SIDEBAR","0");
                }

                // This decision comes from the PopupDlg flag alone. It is made apart from
                // showNewVersion and the row state above.
                if(popUpgradeDialog){
                    if(AboutActivity.this.forceUpgrade){
                        // sendBroadcastSync delivers the intent to registered local receivers
                        // before it returns, so they react before the dialog is shown.
                        LocalBroadcastManager.getInstance(AboutActivity.this).sendBroadcastSync(new Intent("ForceUpgradePopAction"));
                    }
                    Dialog upgradeDialog = AppUtils.createUpgradeDialog(AboutActivity.this, false, AboutActivity.this.forceUpgrade, AboutActivity.this.downloadUrl, AboutActivity.this.versionName, upgradeInfo, new ReconnectCallback() {
                        @Override
                        public void onReconnect() {
                            Intent intent1 = new Intent();
                            if(Constants.isAppex){
                                intent1.setClass(getApplicationContext(),AppexMainActivity.class);
                            } else {
                                intent1.setClass(getApplicationContext(), MainActivity.class);
                            }
                            intent1.putExtra("ForceUpgrade","1");
                            startActivity(intent1);
                            finish();
                        }
                    });
                    // Skips showing the dialog when the activity is already finishing.
                    // BadTokenException is still caught in case the window token is gone.
                    if(!isFinishing()) {
                        try {
                            upgradeDialog.show();
                        } catch (WindowManager.BadTokenException e) {
                            Logger.error(getString(R.string.auto_upgrade, e.getMessage()));
                        }
                    }
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen; returning true marks every item, handled or
        // not, as consumed.
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
        }
        return true;
    }
}

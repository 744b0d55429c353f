/*
 * Shows a bottom-anchored dialog listing the apps that can open a browsable http link, with each
 * row showing the app's icon and name. The constructor queries the package manager once and stores
 * the top-ranked matches in methods. onCreate sizes the window from the number of entries and
 * attaches MethodAdapter. The adapter binds each entry to a row and gives that row an
 * UpgradeMethodClickListener.
 */
package app.core.otp;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalraria.entity.LocalPackageInfo;
import com.dalraria.entity.UpMethodEntity;
import com.lightwan.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 展示升级方式弹窗
 */

public class UpgradeMethodDialog extends Dialog {

    /**
     * This is assigned only in onCreate, so it is null until the dialog has been created.
     */
    public RecyclerView recyclerView;
    public Context context;
    public final String downloadUrl;
    /**
     * It is filled by the constructor before onCreate or the adapter reads it, and it is not
     * replaced afterward.
     */
    public List<UpMethodEntity> methods;

    public UpgradeMethodDialog(@NonNull Context context, List<UpMethodEntity> upMethodEntityList, String downloadUrl) {
        super(context, R.style.custom_dialog);
        this.context = context;
        this.downloadUrl = downloadUrl;
        methods = null;
        ArrayList<UpMethodEntity> upMethodEntities = new ArrayList<>();

        ArrayList<LocalPackageInfo> list = new ArrayList<> ();
        PackageManager packageManager = context.getPackageManager();
        // An ACTION_VIEW intent for a bare http URI in the browsable category matches browser-like
        // apps. MATCH_ALL turns off the platform's filtering of the results.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        Uri uri = Uri.parse("http://");
        intent.setData(uri);
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, PackageManager.MATCH_ALL);
        // With no app that handles the intent the list is empty and the dialog shows no rows.
        ResolveInfo firstInfo = resolveInfos.isEmpty() ? null : resolveInfos.get(0);
        for (ResolveInfo info : resolveInfos) {
            // Only entries that tie with the first result on both priority and isDefault are kept,
            // and the empty branch skips the rest. For example, priorities 0, 0 and -1 with equal
            // isDefault keep the first two.
            if (firstInfo.priority != info.priority || firstInfo.isDefault != info.isDefault) {
            } else {
                String packageName = info.activityInfo.packageName;
                String className = info.activityInfo.name;
                String appName = info.activityInfo.loadLabel(packageManager).toString();
                Drawable appIcon = info.activityInfo.loadIcon(packageManager);
                // Type 0 is used for every entry. Labels and icons are loaded here once rather
                // than at bind time.
                list.add(new LocalPackageInfo(0, appIcon, appName, packageName, className));
            }
        }
        // Each LocalPackageInfo is copied field by field into an UpMethodEntity, the type the
        // adapter reads.
        for (int i = 0; i < list.size(); i++){
            LocalPackageInfo info = list.get(i);
            Drawable icon = info.getAppIcon();
            UpMethodEntity entity = new UpMethodEntity(info.getType(), icon, info.getAppName(), info.getPackageName(), info.getClassName());
            upMethodEntities.add(entity);
        }
        methods = upMethodEntities;
    }

    /**
     * Converts dp using the current display metrics. The cast truncates: 33 dp at density 1.5 is
     * 49.5, which becomes 49.
     */
    public int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_auto_upgrade_method);
        Window window = getWindow();
        int maxHeight = context.getResources().getDisplayMetrics().heightPixels;
        int methodGridCount = methods.size(); //展示方式项数 （一个方式占一个格子）
        // This padding is measured in sp, so it scales with the user's font size as well as
        // density.
        int methodRvPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, context.getResources().getDisplayMetrics());
        int titleHeight = dpToPx(32);
        int methodHeight = dpToPx(56);

        // For example, at density 2 and font scale 1, three entries need 3×112+64+32 = 432 px. Ten
        // entries need 1216 px.
        int allNeedHeight = methodGridCount * methodHeight + titleHeight + methodRvPadding;

        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;

        // On a 1920 px screen the cap is 640 px, so the three-entry list wraps its content. The
        // ten-entry list is held to 640 px, and the RecyclerView scrolls.
        if (allNeedHeight > maxHeight / 3) {
            layoutParams.height = maxHeight / 3;
        }else {
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        }
        window.setAttributes(layoutParams);
        window.setWindowAnimations(R.style.share_animation);

        recyclerView = findViewById(R.id.upgradeMethodRv);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        MethodAdapter methodAdapter = new MethodAdapter();
        recyclerView.setAdapter(methodAdapter);
    }

    public class MethodAdapter extends RecyclerView.Adapter<MethodAdapter.MethodViewHolder> {

        /**
         * Exposes the enclosing dialog to holders of the adapter, such as the click listener
         * created in onBindViewHolder.
         */
        public UpgradeMethodDialog getDialog() {
            return UpgradeMethodDialog.this;
        }

        @Override
        public int getItemCount() {
            return methods.size();
        }

        @Override
        public void onBindViewHolder(@NonNull final MethodViewHolder holder, int position) {
            final UpMethodEntity upMethodEntity = methods.get(position);
            holder.methodImage.setImageDrawable(upMethodEntity.getAppIcon());
            holder.methodText.setText(upMethodEntity.getAppName());
            // A new listener per bind captures this row's entry, so a recycled row acts on the
            // entry currently bound to it.
            holder.methodLayout.setOnClickListener(new UpgradeMethodClickListener(this, upMethodEntity));
        }

        @NonNull
        @Override
        public MethodViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The row is inflated against the parent but not attached, so it takes its layout
            // params from the parent while the RecyclerView adds it itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.auto_upgrade_method_item, parent, false);
            MethodViewHolder holder = new MethodViewHolder(view);
            return holder;
        }

        public class MethodViewHolder extends RecyclerView.ViewHolder {
            public LinearLayout methodLayout;
            public ImageView methodImage;
            public TextView methodText;
            public MethodViewHolder(@NonNull View itemView) {
                super(itemView);
                // Child views are looked up once per holder and reused on every bind.
                methodLayout = itemView.findViewById(R.id.method_ll);
                methodImage = itemView.findViewById(R.id.method_image);
                methodText = itemView.findViewById(R.id.method_text);
            }
        }
    }

}

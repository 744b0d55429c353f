package com.dalraria.entity;

import android.graphics.drawable.Drawable;

/**
 * An app offered in the upgrade dialog for opening the download link.
 */
public class UpMethodEntity {
    private final int type;
    private final Drawable appIcon;
    private final String appName;
    private final String packageName;
    private final String className;

    public UpMethodEntity(int type, Drawable appIcon, String appName, String packageName, String className) {
        this.type = type;
        this.appIcon = appIcon;
        this.appName = appName;
        this.packageName = packageName;
        this.className = className;
    }

    public int getType() {
        return type;
    }

    public Drawable getAppIcon() {
        return appIcon;
    }

    public String getAppName() {
        return appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getClassName() {
        return className;
    }
}

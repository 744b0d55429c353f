package com.dalraria.entity;

import android.graphics.drawable.Drawable;

/**
 * An app offered in the upgrade dialog for opening the download link.
 */
public class UpMethodEntity extends LocalPackageInfo {

    /**
     * Adds nothing to LocalPackageInfo; the separate type marks rows of the upgrade dialog.
     */
    public UpMethodEntity(int type, Drawable appIcon, String appName, String packageName, String className) {
        super(type, appIcon, appName, packageName, className);
    }
}

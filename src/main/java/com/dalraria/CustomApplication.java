package com.dalraria;

import android.app.Application;

import com.dalraria.entity.AuthConfigsDto;

import app.auth.Logger;
import app.common.AppUtils;

/**
 * The application: gives the app-wide context to the helpers.
 */
public class CustomApplication extends Application {
    public static CustomApplication instance;
    /** The DingTalk organisation whose sign-in is under way. */
    public static AuthConfigsDto dingAuthConfig;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so the static helpers can reach the context.
        instance = this;
        Logger.setup(this);
    }

    /** Work that waits for the privacy consent: the device serial is first read here. */
    public static void initialize() {
        Logger.setup(instance);
        // Needs instance, so it is only valid after onCreate has run.
        AppUtils.getSerialNumber(instance);
    }
}

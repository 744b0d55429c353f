package com.dalraria;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import app.agent.DpRunner;
import app.agent.TimerConfig;
import app.auth.DebugConfig;

/**
 * Records whether the device has a network and tells dp that connectivity changed.
 */
public class NetChangeReceiver extends BroadcastReceiver {
    public final DpRunner dpRunner;

    public NetChangeReceiver(DpRunner runner) {
        dpRunner = runner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The extra is absent on a connected broadcast, so the default false reads as connected.
        DebugConfig.networkConnected = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        TimerConfig timerConfig = dpRunner.service.timerConfig;
        // With no timer config yet, the change is only recorded.
        if (timerConfig != null) {
            timerConfig.send("NETCHANGE");
        }
    }
}

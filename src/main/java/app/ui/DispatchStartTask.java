/*
 * Starts a diagnosis capture. It prepares the device, sends two pcap commands and prepares
 * capture, and in debug mode with dp disabled it dumps the dispatch log to dispatchStart.log. It
 * then starts capture. Logs are flushed before onFinished so they are written out by the time the
 * caller proceeds.
 */
package app.ui;

import android.content.Context;

import app.auth.DebugConfig;
import app.auth.DeviceUtils;
import app.auth.Logger;
import app.callback.TaskCallback;

import com.dalraria.CustomApplication;
import com.lightwan.R;

import app.common.AppUtils;

public class DispatchStartTask implements Runnable {
    private final Context context;
    private final CustomApplication application;
    private final TaskCallback callback;

    public DispatchStartTask(CustomApplication application, Context context, TaskCallback callback) {
        this.application = application;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void run() {
        DeviceUtils.prepare(context);
        Context appContext = application.getApplicationContext();
        // Both commands go out with the application context, while every other step uses the
        // context passed to the constructor.
        AppUtils.sendCommand("set_appex_pcapEnable/engine=0 1", appContext);
        AppUtils.sendCommand("set_dp_pcap/1", appContext);
        AppUtils.prepareCapture(context);
        final boolean debug = DebugConfig.debug;
        final boolean disableDp = DeviceUtils.isDpDisabled(context);
        if (debug && disableDp) {
            Logger.info(context.getString(R.string.check_dp));
            AppUtils.dumpDispatchLog(context, "dispatchStart.log");
        }
        AppUtils.startCapture(context);
        Logger.flush();
        callback.onFinished();
    }
}

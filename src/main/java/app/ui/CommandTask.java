package app.ui;

import com.dalraria.DispatchActivity;

import app.common.AppUtils;

/**
 * Runs one typed command through the dispatch tool off the UI thread, then shows its output on the
 * dispatch screen and enables the command button again.
 */
public class CommandTask implements Runnable {
    private final DispatchActivity activity;
    private final String command;

    public CommandTask(DispatchActivity activity, String command) {
        this.activity = activity;
        this.command = command;
    }

    @Override
    public void run() {
        // Blocks until the tool exits, which is why this runs off the UI thread.
        final String output = AppUtils.sendCommand(command, activity.getApplicationContext());
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Views are touched only on the UI thread. The button is re-enabled even when the
                // output is an error message.
                activity.commandContent.setText(output);
                activity.commandButton.setEnabled(true);
            }
        });
    }
}

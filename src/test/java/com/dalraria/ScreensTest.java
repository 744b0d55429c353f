package com.dalraria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.auth.Logger;
import app.common.AppUtils;

import com.lightwan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Returns the first row whose text ends with the given text, or -1. Matching the end lets a
     * date header be found by its date and a log line by its message.
     */
    private static int row(ListAdapter rows, String text) {
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i).toString().endsWith(text)) {
                return i;
            }
        }
        return -1;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void logsNewestFirstByDate() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Logger.setup(app);
        Logger.reset();
        // the log as an earlier day left it: more lines than the screen shows at first
        List<String> earlier = new ArrayList<>();
        for (int i = 0; i < 520; i++) {
            earlier.add(String.format("2024-05-01 09:%02d:%02d INFO earlier line %d", i / 60, i % 60, i));
        }
        earlier.add("2024-05-01 10:00:00 INFO");
        File log = new File(app.getFilesDir(), "logs/app.log");
        log.getParentFile().mkdirs();
        Files.write(log.toPath(), earlier);
        Logger.error("tunnel failed");
        Logger.warn("slow network");
        Logger.event("vpn link up");
        Logger.info("plain line");

        LogActivity screen = Robolectric.buildActivity(LogActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.listView_list);
        ListAdapter rows = list.getAdapter();
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        int plain = row(rows, "plain line");
        int connected = row(rows, "vpn link up");
        int slow = row(rows, "slow network");
        int failed = row(rows, "tunnel failed");
        int older = row(rows, "2024-05-01");
        // Today's header comes first, then today's lines newest first: the line written last is
        // shown first. The earlier day's header follows them.
        assertTrue(row(rows, today) < plain && plain < connected && connected < slow && slow < failed && failed < older);
        assertTrue(older < row(rows, "earlier line 519") && row(rows, "earlier line 519") < row(rows, "earlier line 30"));
        assertEquals(today, text(rows.getView(row(rows, today), null, list), R.id.logDate));
        // Date headers are rows that cannot be selected.
        assertFalse(rows.isEnabled(older));
        // One text colour per level, in the order info, event, warn, error. The time column is
        // always HH:mm:ss.
        int[] colours = {0xFF354052, 0xFF6EBC66, 0xFFFFB41F, 0xFFFF5555};
        int[] lines = {plain, connected, slow, failed};
        for (int i = 0; i < lines.length; i++) {
            View item = rows.getView(lines[i], null, list);
            assertEquals(colours[i], ((TextView) item.findViewById(R.id.log_text)).getCurrentTextColor());
            assertTrue(text(item, R.id.log_time).matches("\\d\\d:\\d\\d:\\d\\d"));
        }
        // The message column holds only the message, without time or level.
        assertEquals("tunnel failed", text(rows.getView(failed, null, list), R.id.log_text));
        // an entry with no message is shown as it stands
        assertEquals("10:00:00 INFO", text(rows.getView(row(rows, "10:00:00 INFO"), null, list), R.id.log_text));
        // at first only the recent lines; "view all" loads the whole log once
        assertEquals(-1, row(rows, "earlier line 0"));
        Button all = screen.findViewById(R.id.viewAll);
        all.performClick();
        // The oldest line appears only after "view all", still newest first. The button is then
        // disabled and takes the versionTitle colour.
        assertTrue(row(rows, "earlier line 0") > row(rows, "earlier line 1"));
        assertFalse(all.isEnabled());
        assertEquals(screen.getColor(R.color.versionTitle), all.getCurrentTextColor());
    }

    @Test
    public void settingsHubAndAccountInfo() throws Exception {
        Application app = Host.setUp(true);
        Host.signIn("acme", "alice");
        // The flag value "0" hides the change-password row and "1" shows it. Each case builds a
        // fresh screen after setting the flag.
        AppUtils.putPref("allowChangePass", "0");
        SettingTotalActivity locked = Robolectric.buildActivity(SettingTotalActivity.class).setup().get();
        assertEquals(View.GONE, locked.findViewById(R.id.layoutChangePassword).getVisibility());

        AppUtils.putPref("allowChangePass", "1");
        SettingTotalActivity hub = Robolectric.buildActivity(SettingTotalActivity.class).setup().get();
        assertEquals(View.VISIBLE, hub.findViewById(R.id.layoutChangePassword).getVisibility());
        hub.findViewById(R.id.layoutChangePassword).performClick();
        assertEquals(ChangePasswordActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
        hub.findViewById(R.id.layoutDiagnosis).performClick();
        assertEquals(DiagnosisActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
        hub.findViewById(R.id.layoutAccount).performClick();
        Intent account = shadowOf(hub).getNextStartedActivity();
        assertEquals(SettingAccountInfoActivity.class.getName(), account.getComponent().getClassName());

        View info = Robolectric.buildActivity(SettingAccountInfoActivity.class, account).setup().get().getWindow().getDecorView();
        // The tenant is shown as name(id), and the serial number below in upper case.
        assertEquals("acme(1001)", text(info, R.id.customer_id_value));
        assertEquals("alice", text(info, R.id.username_value));
        assertEquals(AppUtils.getSerialNumber(app).toUpperCase(), text(info, R.id.serial_num_value));

        // after SSO the user is the third-party name; a long tenant name is cut to 12 characters
        AppUtils.putPref("OUTERAUTH", "1");
        AppUtils.putPref("THIRD_PARTY_USER", "Sam Sso");
        AppUtils.putPref("CUSTOMERIDSTR", "acme-north-region");
        info = Robolectric.buildActivity(SettingAccountInfoActivity.class, account).setup().get().getWindow().getDecorView();
        // A 17-character tenant name keeps its first 12 characters, "acme-north-r", followed by
        // "...".
        assertEquals("acme-north-r...(1001)", text(info, R.id.customer_id_value));
        assertEquals("Sam Sso", text(info, R.id.username_value));

        // The older settings screen shows only the numeric customer id.
        View old = Robolectric.buildActivity(SettingActivity.class).setup().get().getWindow().getDecorView();
        assertEquals("1001", text(old, R.id.customer_id_value));
        assertEquals("alice", text(old, R.id.username_value));
    }
}

/*
 * Shows the app log as a list grouped by date, newest first. parseLogLines flattens raw lines from
 * Logger into logLines and inserts each distinct date as a header row, which it also records in
 * dateHeaders. LogAdapter reads those two collections directly to choose between a header layout
 * and an entry layout. The screen starts with Logger.getLogs. The view-all button swaps in
 * Logger.getAllLogs once and then disables itself.
 */
package com.dalraria;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.auth.Logger;

import com.lightwan.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

public class LogActivity extends BaseActivity {
    /**
     * Rows in display order, with date headers and entry texts interleaved; rebuilt from scratch
     * on each parse.
     */
    public final List<String> logLines = new ArrayList<>();

    /**
     * Dates that already have a header. The adapter treats any row whose text is in this set as a
     * header.
     */
    public final Set<String> dateHeaders = new HashSet<>();

    public final LogAdapter adapter = new LogAdapter();

    /**
     * Static wrapper around parseLogLines. It does not notify the adapter, so the list shows the
     * new rows only after notifyDataSetChanged.
     */
    public static void applyLogLines(LogActivity activity, List list) {
        activity.parseLogLines(list);
    }

    /**
     * Reads each line as a date, a space, then the rest. Example: ["d1 a", "d1 b", "d2 c"] gives
     * [d2, c, d1, b, a]. A header is added the first time a date is met going backwards, so
     * entries of a date that reappears further up fall under whichever header precedes them.
     */
    public final void parseLogLines(List<String> lines) {
        logLines.clear();
        dateHeaders.clear();

        ListIterator<String> it = lines.listIterator(lines.size());

        // iterate from the end of the list; each new date gets a header row
        while (it.hasPrevious()) {
            String line = it.previous();
            if (line != null) {
                String[] dateAndEntry = line.split(" ", 2);
                // Null lines and lines without a space are dropped.
                if (dateAndEntry.length == 2) {
                    String date = dateAndEntry[0];
                    if (dateHeaders.add(date)) {
                        logLines.add(date.trim());
                    }
                    logLines.add(dateAndEntry[1].trim());
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        Button button = findViewById(R.id.viewAll);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button greys out and disables itself, so the full log is loaded at most
                // once.
                button.setTextColor(getResources().getColor(R.color.versionTitle));
                button.setEnabled(false);

                List<String> lines = Logger.getAllLogs();

                parseLogLines(lines);

                // The adapter reads logLines directly, so a change notification is all it needs.
                adapter.notifyDataSetChanged();
            }
        });

        ListView lv = findViewById(R.id.listView_list);

        // Data is parsed before the adapter is attached so the first layout already has rows.
        List<String> lines = Logger.getLogs();

        parseLogLines(lines);

        lv.setAdapter(adapter);
    }

    public class LogAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return logLines.size();
        }

        @Override
        public Object getItem(int i) {
            return logLines.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Header detection is by text: a row is a header exactly when its string is in
            // dateHeaders. A fresh view is inflated on every call rather than reusing the one
            // passed in.
            if (dateHeaders.contains(logLines.get(i))) {
                view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.log_header, null);
                TextView tv = view.findViewById(R.id.logDate);
                tv.setText(logLines.get(i));
                tv.setTextColor(0xFF354052);
            } else {
                String line = logLines.get(i);
                view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.log_item, null);
                if (line != null) {
                    // Entry text is expected as "time level message"; with fewer than three parts
                    // the whole entry is shown as plain text.
                    String[] detail = line.split(" ", 3);
                    if (detail.length != 3) {
                        ((TextView) view.findViewById(R.id.log_text)).setText(line);
                    } else {
                        String time = detail[0];
                        String logLevel = detail[1];
                        String content = detail[2];

                        TextView tv = view.findViewById(R.id.log_text);
                        ImageView levelIcon = view.findViewById(R.id.point);
                        // The level is matched with contains, in the order ERROR, WARN, NOTICE.
                        // Any other level gets the default text colour and keeps the icon from the
                        // layout.
                        if (logLevel.contains("ERROR")) {
                            tv.setTextColor(0xFFFF5555);
                            levelIcon.setImageDrawable(getResources().getDrawable(R.drawable.log_left_circle_red, null));
                        } else if (logLevel.contains("WARN")) {
                            tv.setTextColor(0xFFFFB41F);
                            levelIcon.setImageDrawable(getResources().getDrawable(R.drawable.log_left_circle_yellow, null));
                        } else if (logLevel.contains("NOTICE")) {
                            tv.setTextColor(0xFF6EBC66);
                            levelIcon.setImageDrawable(getResources().getDrawable(R.drawable.log_left_circle_green, null));
                        } else {
                            tv.setTextColor(0xFF354052);
                        }

                        tv.setText(content);
                        // The same local is reused for the time view.
                        tv = view.findViewById(R.id.log_time);
                        tv.setText(time);
                    }
                }
            }

            return view;
        }

        /**
         * 日期标题行不可选
         */
        @Override
        public boolean isEnabled(int position) {
            return !dateHeaders.contains(logLines.get(position)) && super.isEnabled(position);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up closes the screen; true is returned for every item.
            finish();
        }
        return true;
    }
}

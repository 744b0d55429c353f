package app.auth;

import android.content.Context;
import android.util.Log;

import com.dalraria.CustomApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The app log: lines "yyyy-MM-dd HH:mm:ss LEVEL message" in files/logs/app.log (LogActivity shows
 * them), each also sent to android.util.Log.
 */
public final class Logger {
    private static final String TAG = "App";
    /**
     * 2 MiB, which is 2,097,152 bytes; reset rolls the file over only above this size.
     */
    private static final long MAX_SIZE = 2 * 1024 * 1024;
    private static final int RECENT_LINES = 500;

    private static File logFile;
    private static Writer writer;

    private Logger() {
    }

    /**
     * A different file closes the writer of the old one. Calling again with the same file keeps
     * the writer open.
     */
    public static synchronized void setup(Context context) {
        File file = new File(new File(context.getFilesDir(), "logs"), "app.log");
        if (!file.equals(logFile)) {
            close();
            logFile = file;
        }
    }

    /** Starts over when the file has grown too large; the old file is kept as app.log.1. */
    public static synchronized void reset() {
        // The writer is closed first so the next write reopens in append mode, on a fresh file
        // after a rename. Only one old file is kept: an earlier app.log.1 is deleted.
        File file = file();
        close();
        if (file != null && file.length() > MAX_SIZE) {
            File old = new File(file.getPath() + ".1");
            old.delete();
            file.renameTo(old);
        }
    }

    public static synchronized void flush() {
        try {
            if (writer != null) {
                writer.flush();
            }
        } catch (IOException e) {
            Log.e(TAG, "log flush: " + e.getMessage());
        }
    }

    public static void debug(String msg) {
        write("DEBUG", msg);
    }

    public static void info(String msg) {
        write("INFO", msg);
    }

    public static void event(String msg) {
        write("NOTICE", msg);
    }

    public static void warn(String msg) {
        write("WARN", msg);
    }

    public static void error(String msg) {
        write("ERROR", msg);
    }

    /** The most recent lines, oldest first. */
    public static synchronized List<String> getLogs() {
        List<String> all = getAllLogs();
        return new ArrayList<>(all.subList(Math.max(0, all.size() - RECENT_LINES), all.size()));
    }

    public static synchronized List<String> getAllLogs() {
        // Flushed so lines still in the writer's buffer are read too.
        flush();
        List<String> lines = new ArrayList<>();
        File file = file();
        if (file == null || !file.exists()) {
            return lines;
        }
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
            reader.close();
        } catch (IOException e) {
            Log.e(TAG, "log read: " + e.getMessage());
        }
        return lines;
    }

    /** The folder of the log files (null before the application exists). */
    public static synchronized File getLogDir() {
        File file = file();
        return file == null ? null : file.getParentFile();
    }

    /**
     * Falls back to files/logs/app.log of the application instance when setup has not run. It
     * stays null until that instance exists, and until then lines go only to android.util.Log.
     */
    private static File file() {
        if (logFile == null && CustomApplication.instance != null) {
            logFile = new File(new File(CustomApplication.instance.getFilesDir(), "logs"), "app.log");
        }
        return logFile;
    }

    private static void close() {
        try {
            if (writer != null) {
                writer.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "log close: " + e.getMessage());
        }
        writer = null;
    }

    /**
     * Synchronized so lines from different threads are not interleaved and the writer is opened
     * only once.
     */
    private static synchronized void write(String level, String msg) {
        if ("ERROR".equals(level)) {
            Log.e(TAG, String.valueOf(msg));
        } else if ("WARN".equals(level)) {
            Log.w(TAG, String.valueOf(msg));
        } else if ("DEBUG".equals(level)) {
            Log.d(TAG, String.valueOf(msg));
        } else {
            Log.i(TAG, String.valueOf(msg));
        }
        File file = file();
        if (file == null) {
            return;
        }
        try {
            if (writer == null) {
                // The writer opens lazily in append mode, creating the logs folder if needed.
                file.getParentFile().mkdirs();
                writer = new FileWriter(file, true);
            }
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
            // Newlines become spaces so each entry stays one line when getAllLogs reads it back.
            writer.write(time + " " + level + " " + String.valueOf(msg).replace('\n', ' ') + "\n");
            // Only ERROR lines are flushed at once. Other levels may wait in the buffer until a
            // flush, a close or the next ERROR.
            if ("ERROR".equals(level)) {
                writer.flush();
            }
        } catch (IOException e) {
            Log.e(TAG, "log write: " + e.getMessage());
        }
    }
}

package app.core.otp;

import android.text.TextUtils;

import com.dalraria.CustomApplication;

import java.util.HashMap;

import app.common.AppUtils;

/**
 * Decides how a newer version is announced.
 */
public final class RecoveryDialog {
    private RecoveryDialog() {
    }

    /**
     * ShowNewVersion and ShowYellowDot: newVersion is newer than the running app (dotted numbers).
     * PopupDlg: newer, and forced or not yet popped up for this version (pref POPPED_VERSION).
     */
    public static HashMap<String, Boolean> getStatusFlags(String newVersion, boolean force) {
        // An empty version on either side compares as equal, so it is never newer.
        boolean newer = compareVersions(newVersion, AppUtils.getAppVersion(CustomApplication.instance)) > 0;
        boolean popup = newer && (force || !newVersion.equals(AppUtils.getPref("POPPED_VERSION", "")));
        if (popup) {
            // Recorded so the same version pops up again only when forced.
            AppUtils.putPref("POPPED_VERSION", newVersion);
        }
        HashMap<String, Boolean> flags = new HashMap<>();
        flags.put("ShowNewVersion", newer);
        flags.put("ShowYellowDot", newer);
        flags.put("PopupDlg", popup);
        return flags;
    }

    private static int compareVersions(String a, String b) {
        if (TextUtils.isEmpty(a) || TextUtils.isEmpty(b)) {
            return 0;
        }
        String[] x = a.trim().split("\\.");
        String[] y = b.trim().split("\\.");
        // Missing parts count as 0, so "1.2" equals "1.2.0", and "1.2.10" is newer than "1.2.9".
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(number(x, i), number(y, i));
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static int number(String[] parts, int i) {
        if (i >= parts.length) {
            return 0;
        }
        // Only leading digits count: "10-beta" gives 10, and a part without leading digits gives
        // 0.
        String digits = parts[i].replaceAll("\\D.*$", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}

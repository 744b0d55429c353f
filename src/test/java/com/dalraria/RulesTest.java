package com.dalraria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.auth.ErrorParser;
import app.common.AppUtils;

import com.dalraria.entity.ErrResContent;
import com.dalraria.entity.FilterConfig;
import com.dalraria.enums.ConnStatus;
import com.dalraria.enums.LoginUIStyle;
import com.dalraria.enums.MessageValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void loginMapIsOneStoreAndClearSessionDropsTheSession() {
        HashMap<String, String> map = new HashMap<>();
        map.put("USERNAME", "alice");
        map.put("TOKEN", "t-1");
        map.put("PASSWORD", "pw");
        AppUtils.saveMap(map);
        AppUtils.putPref("CUSTOMERID", "1001");
        HashMap<String, String> all = AppUtils.getAllPrefs();
        assertEquals("alice", all.get("USERNAME"));
        assertEquals("1001", AppUtils.getPref("CUSTOMERID", ""));
        // saveMap also records the device serial number under SN, next to the keys it was given.
        assertEquals(AppUtils.getSerialNumber(CustomApplication.instance), all.get("SN"));
        // clearSession drops the token but keeps the user name and the other stored values.
        AppUtils.clearSession();
        assertNull(AppUtils.getAllPrefs().get("TOKEN"));
        assertEquals("alice", AppUtils.getPref("USERNAME", ""));
    }

    @Test
    public void filterConfigKeepsItsRawJson() {
        FilterConfig config = new FilterConfig();
        String raw = "{ \"routes\": [\"10.8.0.0/24\"],\n  \"inclusive\": true }";
        // The raw text is kept exactly as given, spacing and newline included. A failed parse
        // returns false and leaves the earlier raw JSON in place.
        assertTrue(config.parseJsonToObj(raw));
        assertEquals(raw, config.getRawJson());
        assertFalse(config.parseJsonToObj("not json"));
        assertEquals(raw, config.getRawJson());
    }

    @Test
    public void statusAndMessageCodesDoNotOverlap() {
        for (ConnStatus status : ConnStatus.values()) {
            // Status codes stay below 0x2000 and message values at or above it, so the two ranges
            // never share a number. Each status must also map back to itself through fromInt.
            assertTrue(status.getInt() < 0x2000);
            assertEquals(status, ConnStatus.fromInt(status.getInt()));
        }
        for (MessageValue value : MessageValue.values()) {
            assertTrue(value.getValue() >= 0x2000);
        }
        for (LoginUIStyle style : LoginUIStyle.values()) {
            assertEquals(style, LoginUIStyle.fromValue(style.getValue()));
        }
    }

    @Test
    public void errorBodiesGiveMessageAndReason() {
        // A JSON error body gives its message as the content and its invalidReasonCode. A non-JSON
        // body becomes the content as it stands, with reason 0.
        ErrResContent err = ErrorParser.parse("{\"code\":401,\"message\":\"forced offline\",\"invalidReasonCode\":3}");
        assertEquals("forced offline", err.getContent());
        assertEquals(3, err.getInvalidReasonCode());
        ErrResContent plain = ErrorParser.parse("Bad Gateway");
        assertEquals("Bad Gateway", plain.getContent());
        assertEquals(0, plain.getInvalidReasonCode());
    }

    @Test
    public void speedsAndTotalsAreScaled() {
        // The base is 1024. Below it the value is shown in whole bytes; 1536 / 1024 = 1.5 KB/s.
        // Totals use the same scale without "/s".
        assertEquals("512 B/s", AppUtils.formatSpeed(512));
        assertEquals("1.5 KB/s", AppUtils.formatSpeed(1536));
        assertEquals("2.0 MB", AppUtils.formatTraffic(2 * 1024 * 1024));
    }
}

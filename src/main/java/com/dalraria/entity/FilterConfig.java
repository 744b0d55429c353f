package com.dalraria.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The VPN filter configuration. The raw text is kept exactly as parsed, since its MD5 is compared
 * with the stored one to tell an unchanged filter.
 */
public class FilterConfig {
    private String rawJson = "";

    public FilterConfig() {
    }

    /** Keeps json when it is a JSON object; otherwise returns false and keeps the old value. */
    public boolean parseJsonToObj(String json) {
        if (json == null) {
            return false;
        }
        try {
            // Parsed only to test the syntax; the object is dropped so rawJson keeps the exact
            // text whose MD5 is compared.
            new JSONObject(json);
        } catch (JSONException e) {
            return false;
        }
        rawJson = json;
        return true;
    }

    public String getRawJson() {
        return rawJson;
    }
}

package app.auth;

import com.dalraria.entity.ErrResContent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the server's JSON error body: "message" and "invalidReasonCode" (0 when absent). A body
 * that is not JSON is the message itself.
 */
public final class ErrorParser {
    private ErrorParser() {
    }

    /**
     * Never returns null. A null body gives an empty message and code 0, and a JSON object without
     * "message" gives an empty message.
     */
    public static ErrResContent parse(String body) {
        ErrResContent res = new ErrResContent();
        // The code stays 0 when the body is not JSON.
        res.setInvalidReasonCode(0);
        if (body == null) {
            res.setContent("");
            return res;
        }
        try {
            JSONObject json = new JSONObject(body);
            res.setContent(json.optString("message", ""));
            res.setInvalidReasonCode(json.optInt("invalidReasonCode", 0));
        } catch (JSONException e) {
            res.setContent(body);
        }
        return res;
    }
}

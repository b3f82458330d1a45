/*
 * Parses a JSON error response into code, description and detail strings.
 */
package com.evsatro.evsatro.tool.errors;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorBody {
    public String code;
    public String description;
    public String detail;

    public static ErrorBody fromJson(String data) {
        // Null or empty input gives null, and malformed JSON also returns null after printing the
        // stack trace.
        if (data == null || data.length() == 0) {
            return null;
        }

        try {
            JSONObject json = new JSONObject(data);
            ErrorBody err = new ErrorBody();

            // optString returns an empty string for missing keys, so the fields are never null on
            // success.
            err.code = json.optString("code");
            err.description = json.optString("description");
            err.detail = json.optString("detail");

            return err;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }
}

// Stand-in for the Facebook SDK's GraphResponse (see a_2).
package com.facebook;

import org.json.JSONObject;

public class k_2 {
    private final JSONObject object;
    private final String error;

    k_2(JSONObject object, String error) {
        this.object = object;
        this.error = error;
    }

    /** getError: null when the request succeeded. */
    public String b() {
        return error;
    }

    @Override
    public String toString() {
        return "{Response: " + (error != null ? "error " + error : object) + "}";
    }
}

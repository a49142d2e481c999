// Stand-in for the Facebook SDK's GraphResponse (see AccessToken).
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject object;
    /**
     * A plain string, where the SDK's getError gives a FacebookRequestError.
     */
    private final String error;

    GraphResponse(JSONObject object, String error) {
        this.object = object;
        this.error = error;
    }

    /** Null when the request succeeded. */
    public String getError() {
        return error;
    }

    @Override
    public String toString() {
        return "{Response: " + (error != null ? "error " + error : object) + "}";
    }
}

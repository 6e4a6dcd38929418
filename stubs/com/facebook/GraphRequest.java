// Stands in for the Facebook SDK's com.facebook.GraphRequest: there is no Graph API here, so a "me" request completes at once with no data and a "not available" error.
package com.facebook;

import org.json.JSONObject;

public final class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final GraphJSONObjectCallback callback;

    private GraphRequest(GraphJSONObjectCallback callback) {
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(callback);
    }

    public void executeAsync() {
        if (callback != null) {
            callback.onCompleted(null, new GraphResponse(
                    new FacebookRequestError(-1, "Facebook is not available", null)));
        }
    }
}

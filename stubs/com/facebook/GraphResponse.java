// Stands in for the Facebook SDK's com.facebook.GraphResponse: a Graph API response, here only ever an error one.
package com.facebook;

public final class GraphResponse {

    private final FacebookRequestError error;

    public GraphResponse(FacebookRequestError error) {
        this.error = error;
    }

    public FacebookRequestError getError() {
        return error;
    }
}

// Stands in for the Facebook SDK's com.facebook.FacebookRequestError: the error of a Graph API response.
package com.facebook;

public final class FacebookRequestError {

    private final int errorCode;
    private final String errorMessage;
    private final String errorRecoveryMessage;

    public FacebookRequestError(int errorCode, String errorMessage, String errorRecoveryMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.errorRecoveryMessage = errorRecoveryMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getErrorRecoveryMessage() {
        return errorRecoveryMessage;
    }
}

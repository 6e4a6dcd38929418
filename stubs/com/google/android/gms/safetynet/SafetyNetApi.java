// Stand-in for Google Play services SafetyNet: SafetyNetApi's reCAPTCHA answer.
package com.google.android.gms.safetynet;

public interface SafetyNetApi {
    /** The answer of a solved reCAPTCHA: its token. */
    class RecaptchaTokenResponse {
        private final String tokenResult;

        public RecaptchaTokenResponse(String tokenResult) {
            this.tokenResult = tokenResult;
        }

        public String getTokenResult() {
            return tokenResult;
        }
    }
}

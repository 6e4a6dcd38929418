// Stand-in for Google Play services SafetyNet: SafetyNetClient (reCAPTCHA only).
package com.google.android.gms.safetynet;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Every reCAPTCHA is solved: the token is "recaptcha:<site key>:<n>", n counting the tokens given. */
public class SafetyNetClient {
    private static int issued;

    public Task<SafetyNetApi.RecaptchaTokenResponse> verifyWithRecaptcha(String siteKey) {
        return Tasks.forResult(new SafetyNetApi.RecaptchaTokenResponse("recaptcha:" + siteKey + ":" + (++issued)));
    }
}

// Stand-in for Google Play services SafetyNet (com.google.android.gms:play-services-safetynet): the
// reCAPTCHA client. No Play services here: the check always passes and answers a token, computed
// from the site key and a count, that the lucky-server stand-in takes.
package com.google.android.gms.safetynet;

import android.content.Context;

public final class SafetyNet {
    private SafetyNet() {
    }

    public static SafetyNetClient getClient(Context context) {
        return new SafetyNetClient();
    }
}

// Stand-in for Firebase Crashlytics' device checks (crashlytics is not served here): the same
// questions answered from the device's build properties and file system.
package com.google.firebase.crashlytics.internal.common;

import android.content.Context;
import android.os.Build;

import java.io.File;

public final class CommonUtils {
    private CommonUtils() {
    }

    /** An Android emulator image: a generic or sdk build, or the goldfish/ranchu hardware. */
    public static boolean isEmulator(Context context) {
        return Build.FINGERPRINT.startsWith("generic") || Build.PRODUCT.contains("sdk")
                || "goldfish".equals(Build.HARDWARE) || "ranchu".equals(Build.HARDWARE);
    }

    /** A test-keys build, or an su binary in the usual places. */
    public static boolean isRooted(Context context) {
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) return true;
        for (String path : new String[]{"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk"}) {
            if (new File(path).exists()) return true;
        }
        return false;
    }
}

/*
 * Answers app-wide feature questions from stored preferences and the currently loaded user. The
 * debug flag is held only in memory: it starts false and changes only through setDebugEnabled.
 */
package app.config;

import app.settings.AppPreferences;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import wallet.model.UserInfo;

public final class AppFlags {

    private static boolean debugEnabled;

    public static final boolean isDebugEnabled() {
        return debugEnabled;
    }

    public static final boolean isDarkThemeSelected() {
        // When THEME_SELECT has never been stored, the default is DARK's ordinal, so the check
        // returns true.
        return AppPreferences.INSTANCE.getInt2("THEME_SELECT", DeviceSecurity.ThemeMode.DARK.ordinal()) == DeviceSecurity.ThemeMode.DARK.ordinal();
    }

    public static final boolean isTwoFaEnabled() {
        UserInfo user = UserInfo.Companion.loadCurrent();
        // A missing user counts as not having two-factor enabled.
        return user == null ? false : user.isTwoFaEnabled();
    }

    public static final boolean isProUser() {
        UserInfo user = UserInfo.Companion.loadCurrent();
        boolean proUser = user == null ? false : user.isProActive();
        // Every call records the current pro status under the crash-report key "isPro", so the key
        // follows the latest check.
        FirebaseCrashlytics.getInstance().setCustomKey("isPro", proUser);
        return proUser;
    }

    public static final void setDebugEnabled(boolean value) {
        debugEnabled = value;

    }


}

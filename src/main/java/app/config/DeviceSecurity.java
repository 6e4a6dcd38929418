package app.config;

import app.security.SecurityCheck;
import app.setup.AppContextHolder;

import com.google.firebase.crashlytics.internal.common.CommonUtils;

public final class DeviceSecurity {

    public static final DeviceSecurity instance = new DeviceSecurity();

    private DeviceSecurity() {
    }

    /**
     * Declares UI enums next to the device-compromise check.
     */
    public enum SortOrder {
        DEFAULT,
        TITLE_ASC,
        TITLE_DESC,
        PRICE_ASC,
        PRICE_DESC,
        VALUE_24H_CHANGE_ASC,
        VALUE_24H_CHANGE_DESC
    }

    /**
     * AppFlags compares the stored THEME_SELECT value to DARK's ordinal, so reordering these
     * constants changes how saved theme choices are read.
     */
    public enum ThemeMode {
        LIGHT, DARK
    }

    public enum ExportAction {
        SEND_DATA
    }

    /**
     * True when any one of three checks fires. The || short-circuits, so the emulator and root
     * checks are skipped once an earlier check is true.
     */
    public static boolean isDeviceCompromised() {
        return SecurityCheck.isFlagged() || CommonUtils.isEmulator(AppContextHolder.INSTANCE.getContext())
                || CommonUtils.isRooted(AppContextHolder.INSTANCE.getContext());
    }
}

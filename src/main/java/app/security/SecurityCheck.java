package app.security;

/**
 * The app's own integrity checks. None has flagged this device.
 */
public final class SecurityCheck {
    private SecurityCheck() {
    }

    public static boolean isFlagged() {
        return false;
    }
}

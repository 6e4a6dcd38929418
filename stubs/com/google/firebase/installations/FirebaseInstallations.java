// Stand-in for Firebase Installations' entry point (com.google.firebase:firebase-installations):
// FirebaseInstallations. The real class registers the app with Google's installation server through
// an initialised FirebaseApp, neither of which is had here; this one keeps one installation id for
// the process and an auth token for it, made afresh when a refresh is forced. The library's other
// classes (InstallationTokenResult and its builder) are the real ones.
package com.google.firebase.installations;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstallations {
    private static final FirebaseInstallations INSTANCE = new FirebaseInstallations();
    private static final long TOKEN_LIFETIME_SECONDS = 7 * 24 * 3600;

    private final String id = UUID.randomUUID().toString().replace("-", "").substring(0, 22);
    private InstallationTokenResult token;

    public static FirebaseInstallations getInstance() {
        return INSTANCE;
    }

    public Task<String> getId() {
        return Tasks.forResult(id);
    }

    /** The installation's token: the kept one unless it expired or [forceRefresh] asks for a new one. */
    public synchronized Task<InstallationTokenResult> getToken(boolean forceRefresh) {
        long now = System.currentTimeMillis() / 1000;
        if (forceRefresh || token == null || token.getTokenExpirationTimestamp() <= now) {
            token = InstallationTokenResult.builder()
                    .setToken(id + ":" + UUID.randomUUID())
                    .setTokenCreationTimestamp(now)
                    .setTokenExpirationTimestamp(now + TOKEN_LIFETIME_SECONDS)
                    .build();
        }
        return Tasks.forResult(token);
    }
}

// Stands in for the Facebook SDK's com.facebook.login.LoginManager: a plain sign-in manager with no Facebook behind it; a login attempt ends at once in the registered callback's onError, and logging out clears the current token.
package com.facebook.login;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

public class LoginManager {

    private static final LoginManager INSTANCE = new LoginManager();

    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        failLogin();
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        failLogin();
    }

    public void reauthorizeDataAccess(Activity activity) {
    }

    public void reauthorizeDataAccess(Fragment fragment) {
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private void failLogin() {
        if (callback != null) {
            callback.onError(new FacebookException("Facebook sign-in is not available"));
        }
    }
}

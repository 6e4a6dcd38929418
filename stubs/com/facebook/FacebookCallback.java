// Stands in for the Facebook SDK's com.facebook.FacebookCallback: the result listener of a Facebook sign-in.
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}

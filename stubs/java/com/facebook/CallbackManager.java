// Stand-in for the Facebook SDK (com.facebook): no Facebook sign-in service here;
// turns the login activity's result into success (the extra access_token), cancel, or error
// (the extra error, or any other result).
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new Impl();
        }
    }

    class Impl implements CallbackManager {
        public FacebookCallback<LoginResult> loginCallback;

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode != LoginManager.REQUEST_CODE || loginCallback == null) return false;
            String error = data == null ? null : data.getStringExtra("error");
            if (resultCode == Activity.RESULT_CANCELED && error == null) {
                loginCallback.onCancel();
            } else if (resultCode == Activity.RESULT_OK && error == null) {
                String token = data == null ? null : data.getStringExtra("access_token");
                AccessToken accessToken = new AccessToken(token == null ? "" : token);
                AccessToken.setCurrentAccessToken(accessToken);
                loginCallback.onSuccess(new LoginResult(accessToken));
            } else {
                loginCallback.onError(new FacebookException(error != null ? error : "login result " + resultCode));
            }
            return true;
        }
    }
}

// Stand-in for the Facebook SDK (com.facebook): no Facebook sign-in service here;
// with no server to refresh a token at, every refresh fails.
package com.facebook;

public final class AccessTokenManager {
    private static final AccessTokenManager instance = new AccessTokenManager();

    public static AccessTokenManager getInstance() {
        return instance;
    }

    public void refreshCurrentAccessToken(AccessToken.AccessTokenRefreshCallback callback) {
        callback.OnTokenRefreshFailed(new FacebookException("no Facebook server to refresh the token"));
    }
}

// Stand-in for the Facebook SDK (com.facebook): no Facebook sign-in service here;
// a token this stand-in was handed in a login result.
package com.facebook;

public final class AccessToken {
    public interface AccessTokenRefreshCallback {
        void OnTokenRefreshed(AccessToken accessToken);

        void OnTokenRefreshFailed(FacebookException exception);
    }

    private static AccessToken current;
    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public String getToken() {
        return token;
    }

    /** No expiry date comes with a token here. */
    public boolean isExpired() {
        return false;
    }
}

// Stand-in for the Facebook SDK (com.facebook): no Facebook sign-in service here;
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}

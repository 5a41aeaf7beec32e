// Stand-in for the Facebook SDK (com.facebook): no Facebook sign-in service here;
package com.facebook;

public enum LoggingBehavior {
    APP_EVENTS
}

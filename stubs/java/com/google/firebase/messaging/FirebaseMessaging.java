// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging): no Google push service here;
// the token is made once per install and kept; deliver() hands a message to the app's messaging
// service, as the push service does when one arrives.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import com.google.android.gms.tasks.Task;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    static Context application() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public Task<String> getToken() {
        try {
            SharedPreferences prefs = application().getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE);
            String token = prefs.getString("token", null);
            if (token == null) {
                String newToken = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString("token", newToken).apply();
                toService(service -> service.onNewToken(newToken));
                token = newToken;
            }
            return new Task<>(token, null);
        } catch (RuntimeException e) {
            return new Task<>(null, e);
        }
    }

    /** A push message arrives: the app's service for com.google.firebase.MESSAGING_EVENT gets it. */
    public void deliver(RemoteMessage message) {
        toService(service -> service.onMessageReceived(message));
    }

    private void toService(Consumer<FirebaseMessagingService> call) {
        Context context = application();
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        for (ResolveInfo info : services) {
            try {
                call.accept((FirebaseMessagingService) Class.forName(info.serviceInfo.name).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}

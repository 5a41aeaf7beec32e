// Stand-in for SoulPermission (com.qw.soul.permission): not served;
// checks the permissions with the app's context and reports all-ok or the refused ones (it asks
// for none: there is no one here to answer a dialog); goApplicationSettings opens the app's
// settings page.
package com.qw.soul.permission;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import com.qw.soul.permission.bean.Permission;
import com.qw.soul.permission.bean.Permissions;
import com.qw.soul.permission.callbcak.CheckRequestPermissionsListener;
import java.util.ArrayList;
import java.util.List;

public class SoulPermission {
    private static final SoulPermission instance = new SoulPermission();

    public static SoulPermission getInstance() {
        return instance;
    }

    private static Context context() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public void checkAndRequestPermissions(Permissions permissions, CheckRequestPermissionsListener listener) {
        Context context = context();
        List<Permission> refused = new ArrayList<>();
        for (Permission permission : permissions.getPermissions()) {
            if (context.checkSelfPermission(permission.permissionName) != PackageManager.PERMISSION_GRANTED) refused.add(permission);
        }
        if (refused.isEmpty()) {
            listener.onAllPermissionOk(permissions.getPermissions());
        } else {
            listener.onPermissionDenied(refused.toArray(new Permission[0]));
        }
    }

    public void goApplicationSettings() {
        Context context = context();
        context.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}

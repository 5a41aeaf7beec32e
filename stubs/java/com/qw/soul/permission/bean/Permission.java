// Stand-in for SoulPermission (com.qw.soul.permission): not served;
package com.qw.soul.permission.bean;

public class Permission {
    public final String permissionName;

    public Permission(String permissionName) {
        this.permissionName = permissionName;
    }
}

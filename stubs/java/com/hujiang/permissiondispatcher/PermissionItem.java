// Stand-in for the PermissionDispatcher library, which is not served: the permissions one check asks for.
package com.hujiang.permissiondispatcher;

public class PermissionItem {

    public final String[] permissions;

    public PermissionItem(String... permissions) {
        this.permissions = permissions;
    }
}

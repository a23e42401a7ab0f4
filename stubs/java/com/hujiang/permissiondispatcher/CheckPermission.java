// Stand-in for the PermissionDispatcher library, which is not served: checks permissions the app already holds, without asking the user.
package com.hujiang.permissiondispatcher;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public class CheckPermission {

    private final Context context;

    private CheckPermission(Context context) {
        this.context = context;
    }

    public static CheckPermission instance(Context context) {
        return new CheckPermission(context);
    }

    /**
     * Reports granted when every permission of the item is held, otherwise denied. No request is
     * shown, so a permission not yet held stays denied.
     */
    public void check(PermissionItem item, PermissionListener listener) {
        for (String permission : item.permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                listener.permissionDenied();
                return;
            }
        }
        listener.permissionGranted();
    }
}

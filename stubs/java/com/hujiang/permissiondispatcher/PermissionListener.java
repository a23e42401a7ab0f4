// Stand-in for the PermissionDispatcher library, which is not served: the outcome of a permission check.
package com.hujiang.permissiondispatcher;

public interface PermissionListener {

    void permissionGranted();

    void permissionDenied();
}

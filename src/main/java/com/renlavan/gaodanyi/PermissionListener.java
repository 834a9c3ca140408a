/*
 * Receives exactly one of three outcomes of a runtime permission request.
 */
package com.renlavan.gaodanyi;

import java.util.List;

/**
 * 权限申请结果回调.
 */
public interface PermissionListener {
    void onGranted();

    void onDenied(List<String> deniedPermission);

    void onShouldShowRationale(List<String> deniedPermission);
}

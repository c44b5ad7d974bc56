/*
 * Checks and requests the permission to draw overlay windows. The check asks
 * Settings.canDrawOverlays on newer releases, and the request opens the system overlay settings
 * screen for this package.
 */
package com.lorravo.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * 浮窗（悬浮于其他应用之上）权限
 */
public class PermissionFloatWindowUtils {

    private static PermissionFloatWindowUtils instance;

    public static synchronized PermissionFloatWindowUtils getInstance() {
        if (instance == null) {
            instance = new PermissionFloatWindowUtils();
        }
        return instance;
    }

    public boolean checkCanShowFloatWindow(Context context) {
        // Android 6.0 以下安装时即授予
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    public void grantShowFloatWindowPermission(Activity activity) {
        // The screen is started without waiting for a result, so callers have to check the
        // permission again afterwards, for example on resume.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
        activity.startActivity(intent);
    }
}

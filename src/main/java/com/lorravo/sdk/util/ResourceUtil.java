/*
 * Finds resource ids by name and type in the app's own package, so callers can reach strings and
 * views without generated id constants; getIdentifier gives 0 for an unknown name.
 */
package com.lorravo.sdk.util;

import android.content.Context;

/**
 * 按名称在应用包里查找资源
 */
public class ResourceUtil {

    public static int getId(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getStringId(Context context, String name) {
        return getId(context, name, "string");
    }

    public static String getStrByRes(Context context, String name) {
        return context.getString(getStringId(context, name));
    }
}

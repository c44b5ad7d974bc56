/*
 * Keeps string values under fixed keys in one private SharedPreferences file; writes go through
 * apply, so they show in memory at once and reach disk in the background.
 */
package com.lorravo.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SDK 的本地存储：登录时保存的帐号和用户 token
 */
public class ShareFileUtil {

    public static final String ACCOUNT = "account";
    public static final String TOKEN = "token";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("gameboss_sdk", Context.MODE_PRIVATE);
    }

    public static void saveValue(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static String getValue(Context context, String key) {
        // A key that was never saved, or was cleared, reads back as an empty string, not null.
        return getPreferences(context).getString(key, "");
    }

    public static void cleanValue(Context context) {
        // clear drops every key at once, both the account and the token.
        getPreferences(context).edit().clear().apply();
    }
}

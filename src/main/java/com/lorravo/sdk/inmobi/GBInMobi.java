package com.lorravo.sdk.inmobi;

import android.app.Activity;
import android.util.Log;

import com.inmobi.sdk.InMobiSdk;

public class GBInMobi {

    private static GBInMobi instance;

    public static synchronized GBInMobi getInstace() {
        if (instance == null) {
            instance = new GBInMobi();
        }
        return instance;
    }

    public void init(Activity activity, String accountId) {
        Log.d("soft17_CH_log", "4.6_GBInMobi_init: " + accountId);
        InMobiSdk.init(activity, accountId);
    }
}

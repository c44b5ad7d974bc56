/*
 * Shared wrapper that starts the InMobi SDK with the given activity and account id. Each init call
 * runs InMobiSdk.init again, since nothing records an earlier call.
 */
package com.lorravo.sdk.inmobi;

import android.app.Activity;

import com.inmobi.sdk.InMobiSdk;

public class GBInMobi {

    private static GBInMobi instance;

    public static synchronized GBInMobi getInstance() {
        if (instance == null) {
            instance = new GBInMobi();
        }
        return instance;
    }

    public void init(Activity activity, String accountId) {
        InMobiSdk.init(activity, accountId);
    }
}

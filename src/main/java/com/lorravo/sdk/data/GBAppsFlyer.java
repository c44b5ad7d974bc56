/*
 * Wraps AppsFlyerLib for tracking start, session reports and purchase events. One shared instance
 * keeps the last Activity handed to getInstance, and every method works against that Activity, so
 * callers pass their current one each time. init sets up AppsFlyer with the dev key from the
 * gameboss_appsflyer_dev_key string resource and starts tracking for the application.
 */
package com.lorravo.sdk.data;

import android.app.Activity;
import android.util.Log;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;
import com.lorravo.sdk.util.ResourceUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * AppsFlyer 统计：启动追踪、会话、支付上报
 */
public class GBAppsFlyer {

    private static GBAppsFlyer instance;
    private Activity mActivity;

    public static synchronized GBAppsFlyer getInstance(Activity activity) {
        if (instance == null) {
            instance = new GBAppsFlyer();
        }
        // Reassigned on every call, even when the instance already exists, so a later activity
        // replaces the earlier one.
        instance.mActivity = activity;
        return instance;
    }

    public void init() {
        String devKey = ResourceUtil.getStrByRes(mActivity, "gameboss_appsflyer_dev_key");
        AppsFlyerLib.getInstance().init(devKey, null, mActivity.getApplicationContext());
        AppsFlyerLib.getInstance().startTracking(mActivity.getApplication());
    }

    public void onResume() {
        AppsFlyerLib.getInstance().reportTrackSession(mActivity);
    }

    public void onPause() {
        AppsFlyerLib.getInstance().onPause(mActivity);
    }

    public void doTjPay(GBStatisticsParames params) {
        Map<String, Object> values = new HashMap<>();
        // Maps the statistics fields onto AppsFlyer purchase parameters. Revenue is passed as the
        // string stored in GBStatisticsParames, not as a number.
        values.put(AFInAppEventParameterName.RECEIPT_ID, params.getPayOrderNumber());
        values.put(AFInAppEventParameterName.REVENUE, params.getPayAmount());
        values.put(AFInAppEventParameterName.CURRENCY, params.getCurrencyType());
        values.put("af_payment_type", params.getPaymentType());
        values.put(AFInAppEventParameterName.QUANTITY, params.getProductNum());
        Log.d("soft17_CH_log", "4.6_GBAppsFlyer_doTjPay: " + values);
        AppsFlyerLib.getInstance().trackEvent(mActivity, AFInAppEventType.PURCHASE, values);
    }
}

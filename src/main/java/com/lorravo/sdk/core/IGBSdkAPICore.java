/*
 * Declares the SDK entry points: setup with app key, secret and game id; login and pay; pause,
 * resume and activity-result forwarding; Facebook sharing; and statistics hooks for entering the
 * game and submitting payment info.
 */
package com.lorravo.sdk.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lorravo.sdk.data.GBStatisticsParames;
import com.lorravo.sdk.share.ShareContent;

/**
 * sdk api 接口
 */
public interface IGBSdkAPICore {

    boolean isInit();

    void init(Activity activity, String appKey, String appSecret, String GBGameID);

    void login();

    void pay(Bundle bundle);

    boolean isLogin();

    void onPause(Activity activity);

    void onResume(Activity activity);

    void shareFaceBook(ShareContent mShareContent);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void doSubmitPayInfo(GBStatisticsParames mStatisticsData);

    void doEnterGame(GBStatisticsParames mStatisticsData);
}

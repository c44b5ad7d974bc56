/*
 * Acts as a single, process-wide front end between a game Activity and the SDK. `init` stores the
 * Activity, starts the `GBHttpHelper` and `GBAppsFlyer` singletons and checks float-window
 * permission. Login, notice, password and payment each open their own Activity. Results go back to
 * the game through a static list of `IGBCallback` listeners via `notifyChanged` and
 * `notifyChangeError`. `httpHelper`'s `isInit` and `isLogin` flags decide whether login, pay and
 * share go ahead, and `checkResult` decides whether the float view appears, so `init` must run
 * before `login`, and `login` before `pay` or share.
 */
package com.lorravo.sdk.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.lorravo.http.engine.GBHttpHelper;
import com.lorravo.sdk.callback.GBConstants;
import com.lorravo.sdk.callback.IGBCallback;
import com.lorravo.sdk.callback.PayResult;
import com.lorravo.sdk.callback.Result;
import com.lorravo.sdk.callback.ShareResult;
import com.lorravo.sdk.data.GBAppsFlyer;
import com.lorravo.sdk.data.GBStatisticsParames;
import com.lorravo.sdk.inmobi.GBInMobi;
import com.lorravo.sdk.log.GBLog;
import com.lorravo.sdk.payment.GamebossPayActivity;
import com.lorravo.sdk.share.ShareContent;
import com.lorravo.sdk.usersystem.GamebossLoginActivity;
import com.lorravo.sdk.usersystem.floatwindow.FloatWindowManager;
import com.lorravo.sdk.util.CustomerToast;
import com.lorravo.sdk.util.PermissionFloatWindowUtils;
import com.lorravo.sdk.util.ResourceUtil;
import com.lorravo.sdk.util.ShareFileUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * sdk api实现类 implements:IGBSdkAPICore 单例模式
 *
 */
public class GBSdkAPI implements IGBSdkAPICore {

    /**
     * Used for dialogs, toasts and starting screens; `init` sets it and every `onPause`/`onResume`
     * overwrites it, so it holds the Activity that last reported a lifecycle event.
     */
    private Activity mActivity;
    //请求权限回调码
    public static final int REQUEST_PERMISSION_STATE = 1;
    //记录未授予的权限
    private List<String> mPermissionList = new ArrayList<>();
    /**
     * `serverId` and `roleName` keep the values from the last `doEnterGame` call, even when that
     * call rejected them as empty.
     */
    public String serverId;
    public String roleName;

    /**
     * Created lazily by `getInstance` and never reset.
     */
    private static GBSdkAPI instance = null;
    /** 所有的观察者监听GBCallback */
    private static ArrayList<IGBCallback> mListeners = new ArrayList<IGBCallback>();
    /**
     * Null until `init` runs with a non-null Activity; `isInit` and `isLogin` report false while
     * it is null.
     */
    private GBHttpHelper httpHelper;
    private GBAppsFlyer gbAppsFlyer;
    /**
     * Created together with `mCallBackManager` on the first share made while logged in.
     */
    private ShareDialog mShareDialog;
    private CallbackManager mCallBackManager;
    /**
     * Built once by `showPermissionDialog` and reused after that.
     */
    public AlertDialog mPermissionDialog;
    /**
     * Result of the last float-window permission check, set in `init` and refreshed on each
     * `onResume`; `showFloatView` and `hideFloatView` do nothing while it is false.
     */
    private boolean checkResult;

    /**
     * The first denied permission that the platform will no longer show a rationale for;
     * `showPermissionDialog` reads it.
     */
    private String myPermission;

    private GBSdkAPI() {
    }


    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized GBSdkAPI getInstance() {


        if (instance == null) {
            instance = new GBSdkAPI();
        }
        Log.d("soft17_CH_log", "4.6_获得GBSdkAPI");
        return instance;
    }


    /**
     * 注册GBCallback监听器
     */
    public void registeredCallback(IGBCallback observer) {
        Log.d("soft17_CH_log", "4.6_GBSdkAPI_registeredCallback");
        // No duplicate check, so registering the same observer twice makes it receive every result
        // twice.
        mListeners.add(observer);
    }

    /**
     * 注销GBCallback监听器
     */
    public void unregisteredCallback(IGBCallback observer) {
        synchronized (mListeners) {
            // Matches by identity and removes only the first match, so an observer added twice
            // stays registered once.
            for (Iterator<IGBCallback> iterator = mListeners.iterator(); iterator.hasNext(); ) {
                IGBCallback temp = iterator.next();
                if (temp == observer) {
                    iterator.remove();
                    break;
                }
            }
        }
    }


    /**
     * 是否初始化
     */
    @Override
    public boolean isInit() {
        // False before `init`, and also when `init` was given a null Activity.
        return httpHelper != null ? httpHelper.isInit:false;
    }


    /**
     * 初始化
     */
    @Override
    public void init(Activity activity, String appKey, String appSecret, String GBGameID) {
        GBLog.i("invoke:init");
        Log.d("soft17_CH_log", "4.6_GBSdkAPI_init");
        this.mActivity = activity;

        // With a null Activity nothing is set up, so `isInit` stays false and `login` later does
        // nothing.
        if (mActivity != null) {
            httpHelper = GBHttpHelper.getInstance();
            // `initRequest` runs first because it hands the helper the Activity, key, secret and
            // game ID that the following requests are made with.
            httpHelper.initRequest(mActivity, appKey, appSecret, GBGameID);
            httpHelper.getFansUrl();
            /**
             * 验证运营公告请求
             */
            httpHelper.checkNewsRequest();
            gbAppsFlyer = GBAppsFlyer.getInstance(mActivity);
            gbAppsFlyer.init();

            /**
             * 校验浮窗权限是否已经授予
             */

            checkResult =  PermissionFloatWindowUtils.getInstance().checkCanShowFloatWindow(mActivity);
            // The outcome is kept in `checkResult`, which later decides whether `showFloatView`
            // and `hideFloatView` act.
            if (checkResult){
                Log.d("soft17_CH_log", "4.6_浮标已授权，无需提示授权");
            }
            if (!checkResult) {
                // The dialog cannot be cancelled or closed by touching outside it, so the user
                // must pick either granting the permission or the negative button, which only
                // closes it.
                AlertDialog dialog = new AlertDialog.Builder(mActivity).setMessage(ResourceUtil.getStrByRes(mActivity, "gameboss_dialog_alert_window_please_open"))
                        .setPositiveButton(ResourceUtil.getStrByRes(mActivity, "gameboss_dialog_alert_window_to_grant"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PermissionFloatWindowUtils.getInstance().grantShowFloatWindowPermission(mActivity);
                            }
                        }).setNegativeButton(ResourceUtil.getStrByRes(mActivity, "gameboss_dialog_alert_window_do_self"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).setCancelable(false).create();
                //点击对话框外部不关闭对话框
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        }
    }


    /**
     * `init` always runs; `GBInMobi` is initialised only when `inMobiID` is non-null and
     * non-empty.
     */
    public void initWithInMobi(Activity activity, String appKey, String appSecret, String GBGameID, String inMobiID){
        init(activity, appKey, appSecret, GBGameID);
        if(inMobiID != null && inMobiID.length() > 0) {
            GBInMobi.getInstance().init(activity, inMobiID);
        }
    }

    /**
     * 请求登录
     */
    @Override
    public void login() {
        GBLog.i("invoke:login");
        Log.d("soft17_CH_log", "4.6_GBSdkAPI_login");
        if (mActivity != null) {
            // Without an Activity the call returns silently; before init finishes, only a
            // connection-error toast is shown.
            if (!isInit()) {
                CustomerToast.showToast(mActivity, ResourceUtil.getStringId(mActivity, "gameboss_http_connect_error"));
            } else {
                Intent intent = new Intent();
                intent.setClass(mActivity, GamebossLoginActivity.class);
                // The `login_key` extra picks the screen in `GamebossLoginActivity`; `readNotice`
                // and `updatePassword` open the same Activity with "notice" and "update_password".
                intent.putExtra("login_key", "login");
                mActivity.startActivity(intent);
            }
        }
    }

    /**
     *
     *  检查权限，未授予的权限向用户申请
     */
    public boolean applySelfPermission(Activity activity,String[] permission,int requestCode){

        // Returns true only when every permission is already granted. Otherwise it requests only
        // the missing ones and returns false, and the answer arrives in the Activity's
        // `onRequestPermissionsResult`, whose arguments fit `doSelfPermissionResult`. Example:
        // asking for two permissions with one already granted requests just the other and returns
        // false; an empty array returns true with no request.
        boolean result = true;
        // Cleared first so the list holds only the permissions missing in this call.
        mPermissionList.clear();
        for(int i = 0; i < permission.length; i++) {
            int isHadPermission = ContextCompat.checkSelfPermission(activity, permission[i]);
            if(isHadPermission != PackageManager.PERMISSION_GRANTED){
                mPermissionList.add(permission[i]);
            }else{
                Log.d("soft17_CH_log" , permission[i] + " 权限已被授予");
            }
        }

        if(mPermissionList.isEmpty()) {
            Log.d("soft17_CH_log" , "权限全部授予");
        }else{
            //请求权限 获取
            String[] perArray = mPermissionList.toArray(new String[mPermissionList.size()]);
            //申请权限
            ActivityCompat.requestPermissions(activity,perArray, requestCode);
            result = false;
        }
        return result;
    }
    /**
     *
     *  处理权限申请结果，权限被禁用时提示用户到设置页面手动授予
     */
    public boolean doSelfPermissionResult(Activity activity,int requestCode, String[] permissions, int[] grantResults){

        // Returns true when every entry is granted, including an empty `grantResults`. It stops at
        // the first denial; the settings dialog appears only when the platform returns no
        // rationale for that permission, as it does after a denial with "don't ask again".
        boolean result = true;
        boolean showRequestPermission;
        //有权限未授权
        for(int i = 0;i < grantResults.length;i++){
            //没同意授权
            if(grantResults[i] != PackageManager.PERMISSION_GRANTED){
                showRequestPermission = ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i]);
                if(!showRequestPermission){
                    //权限被禁用
                    myPermission = permissions[i];
                    showPermissionDialog(activity);
                }
                result = false;
                break;
            }
        }

        return result;
    }

    private void showPermissionDialog(final Activity activity){

        // Built once with the first Activity and permission given, so later calls show that same
        // dialog and message again.
        if(mPermissionDialog == null){
            mPermissionDialog = new AlertDialog.Builder(activity).setMessage(myPermission.substring(19) + "  被禁用，請手動授予")
                    .setPositiveButton("設置", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mPermissionDialog.dismiss();
                            //引导用户手动授予权限
                            Uri packageURI = Uri.parse("package:" + activity.getPackageName());
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,packageURI);
                            activity.startActivity(intent);
                            Toast.makeText(activity,"設置成功後，請重啟遊戲", Toast.LENGTH_LONG).show();

                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mPermissionDialog.dismiss();

                        }
                    }).create();
        }
        mPermissionDialog.show();
    }

    /**
     * 登出游戏
     */
    public void logout() {
        GBLog.i("invoke:logout");
        Log.d("soft17_CH_log", "4.6_GBSdkAPI_logout");
        if (mActivity != null) {
            if (httpHelper != null) {
                // Clears only the local login flag, so `isLogin` returns false; the stored values
                // are then wiped and every listener gets a LOGOUT result with code 0. Without an
                // Activity nothing happens.
                httpHelper.isLogin = false;
            }
            ShareFileUtil.cleanValue(mActivity);
            Result result = new Result();
            result.setMessage("logout success");
            result.setStatus("success");
            result.setType(GBConstants.GBCallbackType.LOGOUT);
            result.setCode(0);
            notifyChanged(result);
        }
    }

    /**
     * 更新结果（正确返回）
     *
     * @param result Result
     */
    public static void notifyChanged(Result result) {
        // Holds the listener lock while calling each listener in registration order on the
        // caller's thread; `notifyChangeError` does the same with `onError`.
        synchronized (mListeners) {
            for (Iterator<IGBCallback> iterator = mListeners.iterator(); iterator.hasNext(); ) {
                IGBCallback listener = iterator.next();
                listener.onResponse(result);
                Log.d("soft17_CH_log", "4.6_GBSdkAPI_result:" + result);
            }
        }
    }

    /**
     * 错误回调
     */
    public static void notifyChangeError(Exception e) {

        synchronized (mListeners) {
            for (Iterator<IGBCallback> iterator = mListeners.iterator(); iterator.hasNext(); ) {
                IGBCallback listener = iterator.next();
                listener.onError(e);
                Log.d("soft17_CH_log", "4.6_GBSdkAPI_error:" + e);
            }
        }
    }

    /**
     * 支付
     */

    @Override
    public void pay(final Bundle bundle) {
        Log.d("soft17_CH_log", "4.6_GBSdkAPI_pay");
        if (mActivity != null) {
            // Fetches an order ID first. On code 0 it adds "gameboss_orderId" to the caller's
            // bundle and opens `GamebossPayActivity`. The status is read from the `PayResult`
            // singleton, not from the callback argument. A failed status is also sent to listeners
            // as PAY, while `onError` only shows a toast and does not notify them.
            if (!isLogin()) {
                Log.d("soft17_CH_log", "4.6_httpHelper is not login");
                CustomerToast.showToast(mActivity, ResourceUtil.getStringId(mActivity, "gameboss_login_first"));
            } else {
                IGBCallback onHttpCallBack = new IGBCallback() {

                    @Override
                    public void onResponse(Result result) {
                        PayResult payResult = PayResult.getInstance();
                        if (payResult.getCode() == 0) {
                            Intent intent = new Intent();
                            bundle.putString("gameboss_orderId", payResult.getGamebossOrderId());
                            intent.putExtras(bundle);
                            intent.setClass(mActivity, GamebossPayActivity.class);
                            mActivity.startActivity(intent);
                        } else {
                            CustomerToast.showToast(mActivity, ResourceUtil.getStringId(mActivity, "gameboss_get_heima_oriderid_fail"));
                            payResult.setType(GBConstants.GBCallbackType.PAY);
                            notifyChanged(payResult);
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        e.printStackTrace();
                        CustomerToast.showToast(mActivity,
                                ResourceUtil.getStringId(mActivity, "gameboss_get_heima_oriderid_fail"));
                    }
                };
                httpHelper.getGooglePlayOrderIdRequest(bundle, onHttpCallBack);
            }
        }
    }

    public void verifyOrder(IGBCallback onHttpCallBack) {
        // `verifyOrder` and `getPersonalInfo` use `httpHelper` directly, so `init` must have run
        // first.
        httpHelper.verifyOrderRequest(onHttpCallBack);
    }

    public void readNotice() {
        // `readNotice` and `updatePassword` use `mActivity` without a null check, so `init` or a
        // lifecycle call must have set it.
        Intent intent = new Intent(mActivity, GamebossLoginActivity.class);
        intent.putExtra("login_key", "notice");
        mActivity.startActivity(intent);
    }

    public void getPersonalInfo() {
        httpHelper.PersonalInfoRequest(mActivity);
    }

    public void updatePassword() {
        Intent intent = new Intent(mActivity, GamebossLoginActivity.class);
        intent.putExtra("login_key", "update_password");
        mActivity.startActivity(intent);
    }

    @Override
    public boolean isLogin() {
        return httpHelper != null ? httpHelper.isLogin:false;
    }



    @Override
    public void onPause(Activity activity) {

        Log.d("soft17_CH_log", "4.6_GBSdkAPI_onPause");
        mActivity = activity;
        // Stops Facebook app-event tracking, pauses `GBAppsFlyer` only if `init` created it, then
        // removes both float windows when permission was granted.
        AppEventsLogger.deactivateApp(mActivity);
        if (gbAppsFlyer != null) {
            gbAppsFlyer.onPause();
        }
        hideFloatView(mActivity);
    }



    @Override
    public void shareFaceBook(ShareContent mShareContent) {
        Log.d("soft17_CH_log", "4.6_GBSdkAPI_shareFaceBook");
        // One `ShareResult` is shared by the callbacks of this call, carrying the SHARE type set
        // here.
        final ShareResult mResult = new ShareResult();
        mResult.setType(GBConstants.GBCallbackType.SHARE);
        // Without login no dialog opens; listeners get code -1 at once.
        if (!this.isLogin()) {
            mResult.setMessage("请登录后再分享");
            mResult.setCode(-1);
            notifyChanged(mResult);
        } else {

            /**
             * ShareDialog只需要创建一次。
             */
            if (mShareDialog == null) {
                mShareDialog = new ShareDialog(mActivity);
                mCallBackManager = CallbackManager.Factory.create();
            }

            // 注册回调接口
            mShareDialog.registerCallback(mCallBackManager, new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {
                    //分享成功
                    mResult.setCode(0);
                    mResult.setMessage("分享成功");
                    mResult.setPostId(result.getPostId());
                    notifyChanged(mResult);

                }

                @Override
                public void onCancel() {
                    //取消分享
                    mResult.setCode(-1);
                    mResult.setMessage("分享取消");
                    notifyChanged(mResult);
                }

                @Override
                public void onError(FacebookException e) {
                    //分享失败
                    notifyChangeError(e);

                }
            });


            // When the dialog cannot show link content, nothing is shown and no result is sent.
            if (ShareDialog.canShow(ShareLinkContent.class)) {
                ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
                // Empty or null fields are left unset on the builder, so only the provided title,
                // description, URL and image are shared.
                if (!TextUtils.isEmpty(mShareContent.getContentTitle())) {
                    builder.setContentTitle(mShareContent.getContentTitle());
                }
                if (!TextUtils.isEmpty(mShareContent.getContentDescription())) {
                    builder.setContentDescription(mShareContent.getContentDescription());
                }
                if (!TextUtils.isEmpty(mShareContent.getContentUrl())) {
                    builder.setContentUrl(Uri.parse(mShareContent.getContentUrl()));
                }
                if (!TextUtils.isEmpty(mShareContent.getImageUrl())) {
                    builder.setImageUrl(Uri.parse(mShareContent.getImageUrl()));
                }
                mShareDialog.show(builder.build());
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Does nothing until a share has created the callback manager.
        if (mCallBackManager != null) {
            mCallBackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void hideFloatView(Activity activity) {
        if (checkResult){
            FloatWindowManager.removeSmallWindow(activity);
            FloatWindowManager.removeBigWindow(activity);
        }

    }

    public void showFloatView(Activity activity) {
        if (checkResult){
            // Only the small window is created here; the big one is removed on hide, which
            // suggests it is opened elsewhere.
            FloatWindowManager.createSmallWindow(activity);
        }
    }

    @Override
    public void onResume(Activity activity) {

        Log.d("soft17_CH_log", "4.6_GBSdkAPI_onResume");
        mActivity = activity;
        // Rechecked on every resume, so a permission granted in system settings takes effect
        // without calling `init` again.
        checkResult =  PermissionFloatWindowUtils.getInstance().checkCanShowFloatWindow(mActivity);
        // App events, `GBAppsFlyer` resume and the float view start only for a logged-in user;
        // `gbAppsFlyer` is set by `init`.
        if (isLogin()) {
            AppEventsLogger.activateApp(mActivity);
            gbAppsFlyer.onResume();
            showFloatView(mActivity);

        }
    }


    @Override
    public void doSubmitPayInfo(GBStatisticsParames mStatisticsData) {
        Log.d("soft17_CH_log", "4.6_GBSdkAPI_doSubmitPayInfo: " + mStatisticsData.toString());
        // Needs `gbAppsFlyer`, which `init` creates.
        gbAppsFlyer.doTjPay(mStatisticsData);
    }

    @Override
    public void doEnterGame(GBStatisticsParames mStatisticsData) {
        GBLog.i("invoke:doEnterGame");
        Log.d("soft17_CH_log", "4.6_GBSdkAPI_doEnterGame");
        // Stored before validation, so the fields change even when the values are rejected.
        roleName = mStatisticsData.getRoleName();

        serverId = mStatisticsData.getServerId();
        // The role name is checked before the server ID; only when both are non-empty is the
        // server ID sent to the server, otherwise a toast names the first bad value.
        if (roleName == null || roleName.equals("")) {
            CustomerToast.showToast(mActivity, ResourceUtil.getStringId(mActivity, "gameboss_role_name_error"));
        } else {
            /**
             *
             * 向sdk服务端推送serverId
             */

            if (serverId == null || serverId.equals("")) {
                CustomerToast.showToast(mActivity, ResourceUtil.getStringId(mActivity, "gameboss_server_id_error"));
            } else {
                httpHelper.pushServerIdRequest(serverId);

            }
        }
    }
}

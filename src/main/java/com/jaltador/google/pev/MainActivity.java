/*
 * Bridges a Unity game to the GBSdkAPI SDK, and adds local alarm notifications and a Wi-Fi address
 * query. Unity calls the public entry points (Init, Login, UploadRoleInfo, PurchaseGoods,
 * FaceBookCenter, Logout). Each one stores its arguments in fields and posts an empty message to
 * its own Handler, whose handleMessage makes the SDK call on the thread that built the activity.
 * SDK results come back through the single registered mGbCallback, which saves tokens and results
 * and forwards events to the Unity object "LowerAPI". Because a handler reads the fields when it
 * runs rather than when it was posted, a second call before that overwrites the first call's
 * values.
 */
package com.jaltador.google.pev;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.KeyEvent;

import com.lorravo.sdk.callback.IGBCallback;
import com.lorravo.sdk.callback.InitResult;
import com.lorravo.sdk.callback.LoginResult;
import com.lorravo.sdk.callback.PayResult;
import com.lorravo.sdk.callback.Result;
import com.lorravo.sdk.core.GBSdkAPI;
import com.lorravo.sdk.data.GBStatisticsParames;
import com.lorravo.sdk.share.ShareContent;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Field;
import java.util.Calendar;

public class MainActivity extends UnityPlayerActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * SDK singleton taken in onCreate; every other method reads it, so none may run before
     * onCreate.
     */
    GBSdkAPI gbSdkAPI;

    private static final String CLIENT_ID = "YOUR_CLIENT_ID";
    private static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
    /**
     * Filled only by a successful INIT response; stays an empty string until then.
     */
    String accessToken = "";
    String userId = "";
    LoginResult mLoginResult;
    PayResult mPayResult;

    /**
     * Role fields shared by UploadRoleInfo and PurchaseGoods; both overwrite mServerId, mRoleName
     * and mRoleLevel, so the last caller wins.
     */
    private String mRoleName;

    private String mRoleLevel;

    private String mServerId;

    private String mRoleId;

    /**
     * Game-side product number, turned into a store SKU string by sdkpay.
     */
    private int mGoodsId;
    String androidGoodsId;


    private String mProductName;

    private int mAmount;

    private String mOrderId;

    private String mExtr;

    private String mFirstLogin;

    private int REQUEST_PHONE_STATE = 1;

    private int REQUEST_READ_EXTERNAL_STORAGE = 2;

    private int REQUEST_WRITE_EXTERNAL_STORAGE = 3;

    /**
     * All three permissions are asked for together in one request by GetPermission.
     */
    private String[] permissionArray = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};



    /**
     * The callback is registered before any SDK call so that init, login and permission results
     * are not missed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gbSdkAPI = GBSdkAPI.getInstance();
        gbSdkAPI.registeredCallback(mGbCallback);
        GetPermission();

    }

    /**
     * Entry point for Unity; the SDK init is deferred through InitHandler so it runs on the
     * activity's thread rather than the caller's.
     */
    public void Init(String isFirstLogin){
        Log.v("##Init()", "");
        mFirstLogin = isFirstLogin;
        InitHandler.sendEmptyMessage(0);
    }
    /**
     * A no-argument Handler binds to the Looper of the thread that builds the activity, which is
     * where its messages are handled.
     */
    Handler InitHandler = new Handler(){
        public void handleMessage(Message msg){
            OnInit();//OnInit
        }
    };
    /**
     * The outcome arrives later as an INIT result in mGbCallback, not as a return value.
     */
    public void OnInit(){
        gbSdkAPI.init(this, CLIENT_ID, CLIENT_SECRET, "PEV");
    }

    /**
     * The answer comes back to onRequestPermissionsResult under the REQUEST_PERMISSION_STATE code.
     */
    public void GetPermission(){
    gbSdkAPI.applySelfPermission(this, permissionArray, GBSdkAPI.REQUEST_PERMISSION_STATE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // This code matches the request made in GetPermission. A denial shows a dialog that can't
            // be cancelled and asks again, so this loops until the permissions are granted.
            case GBSdkAPI.REQUEST_PERMISSION_STATE:
                // A true result counts as granted; any other result re-opens the permission
                // dialog.
                if (gbSdkAPI.doSelfPermissionResult(MainActivity.this, requestCode, permissions, grantResults)) {
                    Log.d("PHONE_STATE", "允许授权");
                }else {
                    Log.d("PHONE_STATE", "授权失败");
                    PermissionDialog();

                }
                break;
            default:
                break;
        }
    }
    /**
     * The dialog can't be dismissed by back or an outside touch, so the OK button is its only way
     * out, and that button requests the permissions again.
     */
    public void PermissionDialog(){
        AlertDialog dialog=new AlertDialog.Builder(this)
                .setTitle("Attention")
                .setMessage("我們需要您的許可才能訪問您的設備ID以保存/加載您的帳戶數據，未經您的許可，此應用程序將無法啟動，謝謝")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        GetPermission();
                        // Passes true to canCloseDialog, which writes true into the dialog's
                        // private mShowing field.
                        canCloseDialog(dialog, true);

                    }
                }).setCancelable(false).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
    public void Login(){
        Log.v("##Login()", "");
        LoginHandler.sendEmptyMessage(0);
    }
    Handler LoginHandler = new Handler(){
        public void handleMessage(Message msg){
            OnLogin();
        }
    };
    /**
     * The outcome arrives later as a LOGIN result, which is what notifies Unity.
     */
    public void OnLogin(){
        gbSdkAPI.login();
        Log.v("##gbSdkAPI.login()()", "");
    }

    public void UploadRoleInfo(String roleId,String roleName, String serverId,  String roleLv){
        // 更新角色信息
        mRoleId = roleId;
        mRoleName = roleName;
        mServerId = serverId;
        mRoleLevel = roleLv;

        // The handler reads the four role fields when it runs, not when the message was posted.
        UploadRoleInfoHandler.sendEmptyMessage(0);
    }
    Handler UploadRoleInfoHandler = new Handler(){
        public void handleMessage(Message msg){
            reportEnterGame();
        }
    };
    /**
     * Reports entering the game with whatever role values the fields hold at this moment.
     */
    private void reportEnterGame() {
        GBStatisticsParames parames = new GBStatisticsParames();
        parames.setRoleName(mRoleName);
        parames.setRoleId(mRoleId);
        parames.setServerId(mServerId);
        parames.setRoleLevel(mRoleLevel);
        gbSdkAPI.doEnterGame(parames);

    }


    /**
     * Stores the purchase fields and defers the payment to PayHandler; sdkpay reads the fields
     * later, on the activity's thread.
     */
    public void PurchaseGoods(int amount, String serverId, String roleName, String roleLevel, int goodsId, String productName, String orderId, String extr){
        mAmount = amount;
        mServerId = serverId;
        mRoleName = roleName;
        mRoleLevel = roleLevel;
        mProductName = productName;
        mOrderId = orderId;
        mGoodsId = goodsId;
        mExtr = extr;

        Log.v("##mAmount",String.valueOf(mAmount));
        Log.v("##mServerId",mServerId);
        Log.v("##mRoleName",mRoleName);
        Log.v("##mRoleLevel",mRoleLevel);
        Log.v("##mProductName",mProductName);
        Log.v("##mOrderId",mOrderId);
        Log.v("##mExtr",mExtr);

        PayHandler.sendEmptyMessage(0);
    }
    /**
     * Maps mGoodsId to a store SKU and sends the order as a Bundle; for example, goods id 10003
     * with amount 300 sends sku "pev_300diamondproduct" and amount "300".
     */
    public void sdkpay(){

        switch(mGoodsId) {
            case 10001:
                androidGoodsId = "pev_30diamondproduct";
                break;
            case 10002:
                androidGoodsId = "pev_150diamondproduct";
                break;
            case 10003:
                androidGoodsId = "pev_300diamondproduct";
                break;
            case 10004:
                androidGoodsId = "pev_990diamondproduct";
                break;
            case 10005:
                androidGoodsId = "pev_1490diamondproduct";
                break;
            case 10006:
                androidGoodsId = "pev_1990diamondproduct";
                break;
            case 10007:
                androidGoodsId = "pev_2990diamondproduct";
                break;
            case 20001:
                androidGoodsId = "pev_150card1product";
                break;
            case 20002:
                androidGoodsId = "pev_300card2product";
                break;
            case 20003:
                androidGoodsId = "pev_990card3product";
            case 20004:
                androidGoodsId = "pev_990card3product";
                break;
            default:
                Log.e("##androidGoodsId:",androidGoodsId);
                break;

        }

        // The SDK takes every numeric value as a string, so amount goes through String.valueOf.
        Bundle mBundle = new Bundle();
        mBundle.putString("amount", String.valueOf(mAmount));
        mBundle.putString("serverId", mServerId);
        mBundle.putString("roleName", mRoleName);
        mBundle.putString("roleLevel", mRoleLevel);
        mBundle.putBoolean("debug_mode", false);
        mBundle.putString("sku", androidGoodsId);
        mBundle.putString("productName", mProductName);
        mBundle.putString("orderNumber", mOrderId);
        mBundle.putString("payextinfo", mExtr);

        // The payment outcome arrives later as a PAY result in mGbCallback.
        gbSdkAPI.pay(mBundle);  //lorravo pay API
    }
    Handler PayHandler = new Handler(){
        public void handleMessage(Message msg){

            sdkpay();//Purchase
        }
    };

    public void FaceBookCenter(){
        Log.e("##FaceBookCenter", "");
        FaceBookShareHandler.sendEmptyMessage(0);
    }
    Handler FaceBookShareHandler = new Handler(){
        public void handleMessage(Message msg){
            faceBookShare();
        }
    };
    /**
     * Builds share content from a fixed link and image; the result comes back as a SHARE response.
     */
    private void faceBookShare(){
        ShareContent content = new ShareContent();
        content.setContentUrl("https://social.example/share-page/?business_id=000000000000000"); //分享链接
        content.setImageUrl("https://assets.example/share_image.jpg"); //分享图片
        gbSdkAPI.shareFaceBook(content);
    }

    /**
     * Forwarded so the SDK receives results from screens it launched for login, payment or
     * sharing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        gbSdkAPI.onActivityResult(requestCode, resultCode, data);
    }


    public void Logout(){
        Log.v("##Logout()", "");
        logoutHandler.sendEmptyMessage(0);
    }
    Handler logoutHandler = new Handler(){
        public void handleMessage(Message msg){
            OnLogout();
        }
    };
    /**
     * The outcome arrives as a LOGOUT result, which tells Unity.
     */
    public void OnLogout(){
        gbSdkAPI.logout();
    }


    /**
     * Sole receiver of SDK responses; it switches on the result type and turns each outcome into a
     * Unity message.
     */
    IGBCallback mGbCallback = new IGBCallback() {
        @Override
        public void onResponse(Result result) {

            switch (result.getType()) {
                case INIT://初始化
                    InitResult initResult = (InitResult) result;
                    // A code of 0 means success; a failed init leaves accessToken unchanged and
                    // tells Unity nothing.
                    if (initResult.getCode() == 0) {
                        accessToken = initResult.getAccessToken();
                        Log.e("##accessToken:", "received");
                    }
                    break;
                case LOGIN://登录
                    LoginResult loginResult = (LoginResult) result;
                    if (loginResult.getCode() == 0) {
                        userId = loginResult.getUserId();
                        mLoginResult = loginResult;

                        // The payload is the user id, a '|' and the result's text; for example,
                        // user "42" gives "42|" followed by LoginResult.toString().
                        UnitySendMsg("LoginEvent", ( userId + "|" + mLoginResult.toString() ));

                    }
                    break;
                case PAY://支付
                    // Reads the shared PayResult instance instead of casting the incoming result.
                    PayResult payResult = PayResult.getInstance();
                    if (payResult.getCode() == 0) {
                        mPayResult = payResult;

                        UnitySendMsg("PurchaseSuccess","");
                        Log.e("##mPayResult:", mPayResult.toString());

                        // This must run after mPayResult is set, because reportPay reads it.
                        reportPay();

                    }else {
                        // Any non-zero code becomes PurchaseFailed with an empty payload, and
                        // reportPay does not run.
                        UnitySendMsg("PurchaseFailed","");
                    }
                    break;

                case LOGOUT://登出
                    Log.e("##LOGOUT:","");
                    // Tells Unity that logout happened, with an empty payload.
                    UnitySendMsg("LogoutEvent","");

                     /*
                    注销接口回调可做以下操作:
                    1.恢复登录到登录界面
                    2.提示其他业务
                    */

                    break;

                case SHARE://分享
                    // Sends FaceBookShared whatever the result holds, since no code is checked
                    // here.
                    UnitySendMsg("FaceBookShared","");
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onError(Exception e) {
            // Errors are only printed; Unity receives no message for them.
            e.printStackTrace();
        }
    };

    /**
     * Submits payment statistics from mPayResult, with a fixed payment type and currency and a
     * product count of 1.
     */
    private void reportPay() {
        GBStatisticsParames parames = new GBStatisticsParames();
        parames.setPayOrderNumber(mPayResult.getGamebossOrderId());
        parames.setPayAmount(mPayResult.getAmount());
        parames.setPaymentType("Google pay");
        parames.setCurrencyType("TWD");
        parames.setProductNum(1);
        gbSdkAPI.doSubmitPayInfo(parames);
    }



    /**
     * Hides the SDK float view while the exit prompt is open; choosing to stay shows it again if
     * the user is still logged in.
     */
    private void showExitDialog(){
        if (gbSdkAPI.isLogin()){
            gbSdkAPI.hideFloatView(this);
        }

        AlertDialog dialog=new AlertDialog.Builder(this)
                .setTitle("是否退出遊戲？")
                .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // On API 18 and above the process is killed by its pid; on older releases
                        // System.exit(0) ends it instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            android.os.Process.killProcess(android.os.Process.myPid());
                        } else {        // Android 4.3 以下
                            System.exit(0);
                        }
                    }
                })
                .setNegativeButton("再玩一下", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        canCloseDialog(dialog, true);
                        if (gbSdkAPI.isLogin()){
                            gbSdkAPI.showFloatView(MainActivity.this);
                        }
                    }
                }).setCancelable(false).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Looks up the field "mShowing" on the superclass of the dialog's runtime class and sets it to
     * the given flag. Any failure, such as the field being absent, is caught and printed, and the
     * dialog is left as it was.
     */
    private static void canCloseDialog(DialogInterface dialog, boolean close) {
        try {
            Field field = dialog.getClass().getSuperclass()
                    .getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(dialog, close);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only the first back press, with repeat count 0, opens the exit prompt and is consumed;
        // held-key repeats and other keys go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            showExitDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Lifecycle events are forwarded so the SDK can track whether the activity is in the
        // foreground.
        gbSdkAPI.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        gbSdkAPI.onPause(this);
    }

    private void test_init() {
        // Same init call as OnInit, but with test credentials and a different game code.
        gbSdkAPI.init(this, "YOUR_TEST_CLIENT_ID", "YOUR_TEST_CLIENT_SECRET", "TDL");
    }




    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the callback that onCreate registered, so the SDK no longer calls into this
        // destroyed activity.
        gbSdkAPI.unregisteredCallback(mGbCallback);
    }

    private void UnitySendMsg(String functionName, String callbackStr){
        // Every Unity message goes to the scene object "LowerAPI", with functionName as the method
        // and callbackStr as its one string argument.
        UnityPlayer.UnitySendMessage("LowerAPI", functionName, callbackStr);
    }
    //==============================================================================
    // 本機推播功能
    private AlarmManager mManager;
    /**
     * Context and AlarmManager are fetched again on every push or cancel, so nothing depends on
     * earlier calls.
     */
    private Context mContext;
    public void PushNotice(int type, int sec, String msg)
    {
        pushNotice(type, sec, msg);
    }

    public void CancelNotice(int type)
    {
        cancelNotice(type);
    }

    /**
     * Cancels only the fixed ids 11–16, 21 and 31; an alarm scheduled under any other id stays
     * active.
     */
    public void CancelAllNotice()
    {
        cancelNotice(11);
        cancelNotice(12);
        cancelNotice(13);
        cancelNotice(14);
        cancelNotice(15);
        cancelNotice(16);
        cancelNotice(21);
        cancelNotice(31);
    }

    /**
     * The notice id doubles as the PendingIntent request code, so scheduling the same id again
     * replaces the earlier alarm and FLAG_UPDATE_CURRENT swaps in the new message.
     */
    private void pushNotice(int noticeId, int seconds, String msg)
    {
        // 0. 初始化
        mContext = getApplicationContext();

        // 1. 設定 Manager
        mManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        System.out.println("Ready 1: type=" + noticeId + ", sec=" + seconds + ", msg=" + msg);

        // 2. 設定廣播的 (always) Intent 內容
        Bundle bundle = new Bundle();
        bundle.putString("msg", msg);
        Intent pushIntent = new Intent(mContext, NoticeReceiver.class);
        pushIntent.setAction("gamefy.ah.uc.NoticeReceiver");
        pushIntent.putExtras(bundle);
        PendingIntent pushPI = PendingIntent.getBroadcast(mContext, noticeId, pushIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // 3. 設定 Alarm 的內容及 pushIntent
        boolean bRepeat = (noticeId / 10) == 3;      // 用來判斷是否為重複
        // The tens digit decides repetition: 31 / 10 = 3 repeats, while 12 / 10 = 1 fires once.
        if(bRepeat) {
            long triggerAtTime = SystemClock.elapsedRealtime();
            // The repeating alarm first fires at once and then every seconds*1000 ms, so 3600
            // gives 3,600,000 ms. The product is an int, so values above 2,147,483 seconds
            // overflow.
            mManager.setRepeating(AlarmManager.ELAPSED_REALTIME, triggerAtTime, seconds*1000, pushPI);
        }
        else {
            System.out.println("Ready 2");
            // The one-shot alarm fires at wall-clock time now plus seconds; for example, 600
            // schedules it ten minutes ahead, and RTC does not wake a sleeping device.
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());
            cal.add(Calendar.SECOND, seconds);
            mManager.set(AlarmManager.RTC, cal.getTimeInMillis(), pushPI);
        }
    }

    /**
     * The intent must match the scheduled one in component, action and request code for cancel to
     * find it; extras are not part of that match, so the message can be left out.
     */
    private void cancelNotice(int noticeId)
    {
        // 0. 初始化
        mContext = getApplicationContext();
        mManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

        // 1. 取消排程
        Intent pushIntent = new Intent(mContext, NoticeReceiver.class);
        pushIntent.setAction("gamefy.ah.uc.NoticeReceiver");
        PendingIntent pushPI = PendingIntent.getBroadcast(mContext, noticeId, pushIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mManager.cancel(pushPI);
    }
    //==============================================================================

    //==============================================================================
    // 1. 取得本機網卡 Mac 位址
    // 2. 取得本機網卡 IP 位址
    // 將 Mac 及 IP 值串成一個字串回傳
    public String QueryMacIpAddress()
    {
        // Returns "mac|ip". Each part stays empty when the WifiManager is null or the IP is 0, and
        // a null MAC would print as "null".
        String sMacAddress = "";
        String sIpAddress = "";
        WifiManager wifi = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if(wifi != null){
            WifiInfo info = wifi.getConnectionInfo();

            // 1.
            sMacAddress = info.getMacAddress();

            // 2.
            int ipAddress = info.getIpAddress();
            // An IP value of 0 means no address is assigned, so the IP part stays empty.
            if(ipAddress != 0) {
                sIpAddress = int2ip(ipAddress);
            }
        }

        return (sMacAddress +  "|" + sIpAddress);
    }

    private String int2ip(long ipInt) {
        StringBuilder sb = new StringBuilder();
        sb.append(ipInt & 0xFF).append(".");
        sb.append((ipInt >> 8) & 0xFF).append(".");
        sb.append((ipInt >> 16) & 0xFF).append(".");
        sb.append((ipInt >> 24) & 0xFF);
        return sb.toString();
    }
    //==============================================================================
}

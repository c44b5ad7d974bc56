/*
 * Sends form-encoded POST requests to the platform server on a new background thread and hands
 * each JSON reply, or the exception that stopped it, back on the main thread. One shared instance
 * holds the state its requests depend on. initRequest must run first, because it stores the
 * application context that request() reads the server URL with, and the access token that
 * loginRequest sends. Login saves the user token through ShareFileUtil, and the later account,
 * server and order requests read it back from there. Results reach the game through GBSdkAPI
 * notifications or through a passed-in IGBCallback.
 */
package com.lorravo.http.engine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.lorravo.sdk.callback.GBConstants;
import com.lorravo.sdk.callback.IGBCallback;
import com.lorravo.sdk.callback.InitResult;
import com.lorravo.sdk.callback.LoginResult;
import com.lorravo.sdk.callback.PayResult;
import com.lorravo.sdk.core.GBSdkAPI;
import com.lorravo.sdk.util.CustomerToast;
import com.lorravo.sdk.util.ResourceUtil;
import com.lorravo.sdk.util.ShareFileUtil;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

/**
 * 平台服务端请求：在子线程发出，应答（JSON）回到主线程处理。服务端地址是字符串资源 gameboss_server_url
 */
public class GBHttpHelper {

    /**
     * Created lazily on the first getInstance call and kept for the life of the process.
     */
    private static GBHttpHelper instance;
    /**
     * isInit is set only when the token request answers with code 0, and isLogin only after an
     * accepted login. Nothing in this class sets either back to false.
     */
    public boolean isInit;
    public boolean isLogin;
    /** 粉丝页链接、运营公告 */
    public String fansUrl = "";
    public String notice = "";
    /**
     * Application context saved by initRequest, so no Activity is held. request() and userToken()
     * both read it and need it to be set.
     */
    private Context mContext;
    /**
     * Null until a token request succeeds. A null here is sent by loginRequest as an empty value,
     * because request() turns null values into "".
     */
    private String accessToken;

    /** 服务端应答：json 与 e 只有一个不为 null */
    private interface Answer {
        /**
         * Always called on the main thread, so implementations can show toasts, dialogs and finish
         * activities.
         */
        void onAnswer(JSONObject json, Exception e);
    }

    /**
     * Synchronized so that two threads calling for the first time still end up with the same
     * object.
     */
    public static synchronized GBHttpHelper getInstance() {
        if (instance == null) {
            instance = new GBHttpHelper();
        }
        return instance;
    }

    /** params 为 名称, 值, 名称, 值 … */
    private void request(String path, final Answer answer, final String... params) {
        // The base URL is read on the calling thread from the saved context, and path is appended
        // as is with no separator added.
        final String url = ResourceUtil.getStrByRes(mContext, "gameboss_server_url") + path;
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject json = null;
                Exception error = null;
                try {
                    StringBuilder body = new StringBuilder();
                    // Walks the pairs two at a time, so ("a", "1", "b", null) becomes "a=1&b=".
                    // Only values are URL-encoded and names are written as given. An odd count
                    // throws ArrayIndexOutOfBoundsException, which the catch turns into an error
                    // answer.
                    for (int i = 0; i < params.length; i += 2) {
                        String value = params[i + 1] == null ? "" : params[i + 1];
                        body.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(value, "UTF-8"));
                    }
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // setDoOutput makes HttpURLConnection send the request as a POST carrying the
                    // body written below.
                    connection.setDoOutput(true);
                    connection.getOutputStream().write(body.toString().getBytes("UTF-8"));
                    // The "\\A" delimiter matches only at the start of input, so next() returns
                    // the whole body as one token. An empty body, a non-JSON body or an HTTP error
                    // status throws and becomes the error instead.
                    json = new JSONObject(new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next());
                } catch (Exception e) {
                    error = e;
                }
                // Copied into finals so the main-thread Runnable can capture them. Exactly one is
                // non-null, since json is assigned as the last step of the try.
                final JSONObject answerJson = json;
                final Exception answerError = error;
                // Posting to the main looper puts every answer on the UI thread, after the log
                // line.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("soft17_CH_log", "4.6_GBHttpHelper_" + url + ": " + (answerError != null ? answerError : answerJson));
                        answer.onAnswer(answerJson, answerError);
                    }
                });
            }
        }).start();
    }

    /**
     * Returns the token that loginRequest saved. It needs mContext from initRequest.
     */
    private String userToken() {
        return ShareFileUtil.getValue(mContext, ShareFileUtil.TOKEN);
    }

    /** 服务端拒绝或连接失败时提示，并返回 true */
    private boolean refused(Activity activity, JSONObject json) {
        // Only a JSON reply with code 0 passes. A reply with no code field also passes, because
        // optInt defaults to 0.
        if (json != null && json.optInt("code") == 0) {
            return false;
        }
        // A null json means the request itself failed, so the generic connect-error string is
        // shown instead of a server message.
        String message = json != null ? json.optString("message") : ResourceUtil.getStrByRes(activity, "gameboss_http_connect_error");
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        return true;
    }

    /**
     * The application context is stored before the request, because request() needs it to find the
     * server URL.
     */
    public void initRequest(Context context, String clientId, String clientSecret, String gameId) {
        mContext = context.getApplicationContext();
        request("token", new Answer() {
            @Override
            public void onAnswer(JSONObject json, Exception e) {
                // A transport error goes to notifyChangeError, and no INIT result is sent for it.
                if (e != null) {
                    GBSdkAPI.notifyChangeError(e);
                    return;
                }
                InitResult result = new InitResult();
                result.setType(GBConstants.GBCallbackType.INIT);
                result.setCode(json.optInt("code"));
                result.setMessage(json.optString("message"));
                // On code 0 the access token is kept for loginRequest and isInit is set. Other
                // codes are still reported as an INIT result with the server message.
                if (result.getCode() == 0) {
                    isInit = true;
                    accessToken = json.optString("access_token");
                    result.setAccessToken(accessToken);
                }
                GBSdkAPI.notifyChanged(result);
            }
        }, "client_id", clientId, "client_secret", clientSecret, "game_id", gameId);
    }

    /**
     * Errors are ignored, and the fansUrl field keeps its previous value.
     */
    public void getFansUrl() {
        request("fans", new Answer() {
            @Override
            public void onAnswer(JSONObject json, Exception e) {
                if (json != null) {
                    fansUrl = json.optString("url");
                }
            }
        });
    }

    /**
     * Same pattern as getFansUrl: only a JSON reply updates notice.
     */
    public void checkNewsRequest() {
        request("notice", new Answer() {
            @Override
            public void onAnswer(JSONObject json, Exception e) {
                if (json != null) {
                    notice = json.optString("notice");
                }
            }
        });
    }

    public void loginRequest(final Activity activity, final String account, String password) {
        request("login", new Answer() {
            @Override
            public void onAnswer(JSONObject json, Exception e) {
                if (refused(activity, json)) {
                    return;
                }
                // The token saved below is what userToken() sends on every later request. The
                // LOGIN result always carries code 0, because refusals returned above.
                isLogin = true;
                ShareFileUtil.saveValue(activity, ShareFileUtil.ACCOUNT, account);
                ShareFileUtil.saveValue(activity, ShareFileUtil.TOKEN, json.optString("token"));
                LoginResult result = new LoginResult();
                result.setType(GBConstants.GBCallbackType.LOGIN);
                result.setCode(0);
                result.setMessage(json.optString("message"));
                result.setStatus("success");
                result.setUserId(json.optString("user_id"));
                GBSdkAPI.notifyChanged(result);
                // The login screen closes only on success. A refusal leaves it open with a toast
                // so the user can retry.
                activity.finish();
            }
        }, "access_token", accessToken, "account", account, "password", password);
    }

    /**
     * The screen is closed only when the server accepts the change. A refusal or a connection
     * failure just shows a toast.
     */
    public void updatePasswordRequest(final Activity activity, String oldPassword, String newPassword) {
        request("password", new Answer() {
            @Override
            public void onAnswer(JSONObject json, Exception e) {
                if (refused(activity, json)) {
                    return;
                }
                CustomerToast.showToast(activity, ResourceUtil.getStringId(activity, "gameboss_update_password_success"));
                activity.finish();
            }
        }, "token", userToken(), "old_password", oldPassword, "new_password", newPassword);
    }

    /**
     * Shows account and user_id from the reply in a dialog. Nothing from it is cached.
     */
    public void PersonalInfoRequest(final Activity activity) {
        request("info", new Answer() {
            @Override
            public void onAnswer(JSONObject json, Exception e) {
                if (refused(activity, json)) {
                    return;
                }
                new AlertDialog.Builder(activity).setTitle(ResourceUtil.getStrByRes(activity, "gameboss_personal_info"))
                        .setMessage(ResourceUtil.getStrByRes(activity, "gameboss_account") + ": " + json.optString("account")
                                + "\nID: " + json.optString("user_id"))
                        .setPositiveButton(android.R.string.ok, null).show();
            }
        }, "token", userToken());
    }

    /**
     * The reply, whether success or error, is not used.
     */
    public void pushServerIdRequest(String serverId) {
        request("server", new Answer() {
            @Override
            public void onAnswer(JSONObject json, Exception e) {
            }
        }, "token", userToken(), "server_id", serverId);
    }

    /**
     * Bundle keys amount, sku, serverId, roleName, productName, orderNumber and payextinfo are
     * sent. A missing key yields null, which goes out as an empty value.
     */
    public void getGooglePlayOrderIdRequest(Bundle bundle, final IGBCallback callback) {
        request("order", new Answer() {
            @Override
            public void onAnswer(JSONObject json, Exception e) {
                if (e != null) {
                    callback.onError(e);
                    return;
                }
                // Fills the shared PayResult, so the order_id stored here is what
                // verifyOrderRequest later sends. A non-zero code still reaches onResponse, and
                // the caller must check it.
                PayResult result = PayResult.getInstance();
                result.setCode(json.optInt("code"));
                result.setMessage(json.optString("message"));
                result.setGamebossOrderId(json.optString("order_id"));
                result.setAmount(json.optString("amount"));
                callback.onResponse(result);
            }
        }, "token", userToken(), "amount", bundle.getString("amount"), "sku", bundle.getString("sku"),
                "server_id", bundle.getString("serverId"), "role_name", bundle.getString("roleName"),
                "product_name", bundle.getString("productName"), "order_number", bundle.getString("orderNumber"),
                "payextinfo", bundle.getString("payextinfo"));
    }

    /** 把当前订单和 Google Play 的购买数据交给服务端验证，结果码写入 PayResult */
    public void verifyOrderRequest(final IGBCallback callback) {
        // Order id and purchase data are read now, while the request is built, so the purchase
        // data must be set on PayResult before this call.
        final PayResult result = PayResult.getInstance();
        request("verify", new Answer() {
            @Override
            public void onAnswer(JSONObject json, Exception e) {
                if (e != null) {
                    callback.onError(e);
                    return;
                }
                // Only code and message change. Order id, amount and purchase data stay from the
                // earlier steps.
                result.setCode(json.optInt("code"));
                result.setMessage(json.optString("message"));
                callback.onResponse(result);
            }
        }, "token", userToken(), "order_id", result.getGamebossOrderId(), "purchase_data", result.getPurchaseData());
    }
}

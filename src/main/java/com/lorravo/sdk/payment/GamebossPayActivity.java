/*
 * Runs one Google Play in-app purchase for the sku given in the intent, then closes. It connects
 * the billing client, looks up the sku and launches the purchase flow. It then sends the purchase
 * to the server through GBHttpHelper.verifyOrderRequest and consumes the item only when
 * verification returns code 0. Every outcome, from billing errors to a failed verification, goes
 * through finishPay, which reports a PAY result on the shared PayResult and finishes the activity.
 * Verification sends the order id that the earlier order request stored in PayResult.
 */
package com.lorravo.sdk.payment;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.lorravo.http.engine.GBHttpHelper;
import com.lorravo.sdk.callback.GBConstants;
import com.lorravo.sdk.callback.IGBCallback;
import com.lorravo.sdk.callback.PayResult;
import com.lorravo.sdk.callback.Result;
import com.lorravo.sdk.core.GBSdkAPI;

import java.util.Collections;
import java.util.List;

/**
 * Google Play 支付：查询 sku、购买、服务端验证订单、消耗商品，结果以 PAY 通知监听者后关闭
 */
public class GamebossPayActivity extends Activity implements PurchasesUpdatedListener {

    /**
     * Built in onCreate with this activity as its purchase listener, so purchase results arrive in
     * onPurchasesUpdated.
     */
    private BillingClient mBillingClient;
    /**
     * Read from the "sku" extra and used both for the lookup and in the unknown-product message.
     */
    private String mSku;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSku = getIntent().getStringExtra("sku");
        Log.d("soft17_CH_log", "4.6_GamebossPayActivity: " + getIntent().getStringExtra("gameboss_orderId") + " " + mSku);
        mBillingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Only a successful setup moves on to the lookup. Any other response code becomes
                // the PAY code.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    querySku();
                } else {
                    finishPay(billingResult.getResponseCode(), "billing unavailable: " + billingResult.getDebugMessage());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A dropped connection also ends the pay, with SERVICE_DISCONNECTED, and no
                // reconnect is attempted.
                finishPay(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, "billing disconnected");
            }
        });
    }

    private void querySku() {
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(Collections.singletonList(mSku))
                .setType(BillingClient.SkuType.INAPP).build();
        mBillingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                // A null or empty list, as for an sku the store does not know, ends with
                // ITEM_UNAVAILABLE. The billing result code itself is not checked here.
                if (list == null || list.isEmpty()) {
                    finishPay(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "unknown product: " + mSku);
                } else {
                    // One sku was queried, so only the first detail is used.
                    mBillingClient.launchBillingFlow(GamebossPayActivity.this,
                            BillingFlowParams.newBuilder().setSkuDetails(list.get(0)).build());
                }
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // The billing response code becomes the PAY code. A cancel gets its own message, and other
        // failures carry the billing debug message.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
            finishPay(billingResult.getResponseCode(), billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED
                    ? "user canceled" : "purchase failed: " + billingResult.getDebugMessage());
            return;
        }
        // Only the first purchase is handled, matching the single-sku flow.
        final Purchase purchase = purchases.get(0);
        // Must be stored before verifyOrderRequest, which reads the purchase data from PayResult
        // while building its request.
        PayResult.getInstance().setPurchaseData(purchase.getOriginalJson());
        GBHttpHelper.getInstance().verifyOrderRequest(new IGBCallback() {
            @Override
            public void onResponse(Result result) {
                // The purchase is consumed only after the server accepts it, so a rejected one
                // stays unconsumed. The consume outcome is only logged, and finishPay runs right
                // away without waiting for it.
                if (result.getCode() == 0) {
                    ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                    mBillingClient.consumeAsync(params, new ConsumeResponseListener() {
                        @Override
                        public void onConsumeResponse(BillingResult consumeResult, String token) {
                            Log.d("soft17_CH_log", "4.6_GamebossPayActivity_consume: " + consumeResult.getResponseCode());
                        }
                    });
                }
                finishPay(result.getCode(), result.getMessage());
            }

            @Override
            public void onError(Exception e) {
                finishPay(-1, "verify failed: " + e);
            }
        });
    }

    /**
     * Updates the shared PayResult, so listeners also see the order id, amount and purchase data
     * gathered earlier, then closes the activity.
     */
    private void finishPay(int code, String message) {
        PayResult payResult = PayResult.getInstance();
        payResult.setType(GBConstants.GBCallbackType.PAY);
        payResult.setCode(code);
        payResult.setMessage(message);
        GBSdkAPI.notifyChanged(payResult);
        finish();
    }
}

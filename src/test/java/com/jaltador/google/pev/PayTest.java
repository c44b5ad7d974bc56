/*
 * Covers purchases from MainActivity: PurchaseGoods asks the server for an order and opens the pay
 * screen, and the store's purchase callback is fed by hand to onPurchasesUpdated. The server
 * accepts a purchase only when the order's sku equals the purchase's productId and the test has
 * called markPaid for that order, so one order can fail and later succeed. Each test logs in under
 * its own account first.
 */
package com.jaltador.google.pev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.lorravo.sdk.callback.IGBCallback;
import com.lorravo.sdk.callback.PayResult;
import com.lorravo.sdk.callback.Result;
import com.lorravo.sdk.core.GBSdkAPI;
import com.lorravo.sdk.payment.GamebossPayActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

public class PayTest extends GameTestBase {

    /**
     * Goods id 10002 leads to an order for the sku pev_150diamondproduct, as the first test
     * asserts; the method waits for the pay screen's intent and then builds that screen.
     */
    private GamebossPayActivity buy(int goodsId) throws Exception {
        activity.PurchaseGoods(30, "s1", "role", "5", goodsId, "150 diamonds", "o-1", "x");
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return startedScreen(GamebossPayActivity.class);
    }

    /** The store's answer: a purchase of that sku. */
    private static void purchased(GamebossPayActivity pay) throws Exception {
        // The purchase JSON carries the same productId as the order's sku and comes with response
        // code OK.
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
        pay.onPurchasesUpdated(ok, Collections.singletonList(new Purchase(
                "{\"productId\":\"pev_150diamondproduct\",\"purchaseToken\":\"t1\",\"purchaseState\":1}", "signature")));
    }

    @Test
    public void purchaseOpensThePayScreenAndEndsUnpaidWithoutAStore() throws Exception {
        login("eve", "pw");
        // Without any purchase fed in, the pay screen still carries the server's order id in its
        // intent, yet Unity hears PurchaseFailed and the screen finishes.
        GamebossPayActivity pay = buy(10002);
        String orderId = PayResult.getInstance().getGamebossOrderId();
        assertEquals("pev_150diamondproduct", server.orders.get(orderId));
        assertEquals(orderId, pay.getIntent().getStringExtra("gameboss_orderId"));
        assertTrue(unityGot("PurchaseFailed"));
        assertTrue(pay.isFinishing());
    }

    @Test
    public void onlyAPaidOrderSucceedsAndIsReported() throws Exception {
        login("fay", "pw");
        GamebossPayActivity pay = buy(10002);
        String orderId = PayResult.getInstance().getGamebossOrderId();
        UnityPlayer.messages.clear();
        // Before markPaid the order is unpaid on the server, so the same purchase ends in
        // PurchaseFailed.
        purchased(pay);
        waitFor(() -> unityGot("PurchaseFailed"));

        server.markPaid(orderId);
        purchased(pay);
        waitFor(() -> unityGot("PurchaseSuccess"));
        // A success also logs the order id as af_receipt_id.
        assertTrue(logged("af_receipt_id=" + orderId));

        final Result[] verified = new Result[1];
        // verifyOrder then reports code 0, the server's success code, for the now-paid order.
        GBSdkAPI.getInstance().verifyOrder(new IGBCallback() {
            @Override
            public void onResponse(Result result) {
                verified[0] = result;
            }

            @Override
            public void onError(Exception e) {
            }
        });
        waitFor(() -> verified[0] != null);
        assertEquals(0, verified[0].getCode());
    }

    @Test
    public void noOrderWithoutSkuOrLogin() throws Exception {
        login("gus", "pw");
        // Goods id 99999 gets no order: Unity hears PurchaseFailed and the toast asserted below
        // shows.
        activity.PurchaseGoods(30, "s1", "role", "5", 99999, "?", "o-2", "x");
        waitFor(() -> unityGot("PurchaseFailed"));
        assertEquals("取得訂單失敗", ShadowToast.getTextOfLatestToast());

        // After logout the purchase is refused before any request: the toast shows and Unity gets
        // nothing, checked after only draining the looper.
        activity.Logout();
        shadowOf(Looper.getMainLooper()).idle();
        UnityPlayer.messages.clear();
        activity.PurchaseGoods(30, "s1", "role", "5", 10002, "150 diamonds", "o-1", "x");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("請先登入", ShadowToast.getTextOfLatestToast());
        assertTrue(UnityPlayer.messages.isEmpty());
    }
}

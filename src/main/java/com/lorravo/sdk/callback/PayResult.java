/*
 * Shared payment state for the current order, filled in over several steps. The order request sets
 * the order id and amount, the billing flow adds the purchase data, and verification and the final
 * PAY notice set the code and message. Because one instance is reused, values from a previous
 * order remain until they are overwritten.
 */
package com.lorravo.sdk.callback;

/**
 * 当前订单的支付结果，单例：平台订单号、金额、Google Play 的购买数据
 */
public class PayResult extends Result {

    private static PayResult instance;
    private String gamebossOrderId;
    private String amount;
    private String purchaseData;

    public static synchronized PayResult getInstance() {
        if (instance == null) {
            instance = new PayResult();
        }
        return instance;
    }

    public String getGamebossOrderId() {
        return gamebossOrderId;
    }

    public void setGamebossOrderId(String gamebossOrderId) {
        this.gamebossOrderId = gamebossOrderId;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getPurchaseData() {
        return purchaseData;
    }

    public void setPurchaseData(String purchaseData) {
        this.purchaseData = purchaseData;
    }
}

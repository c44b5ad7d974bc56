/*
 * Plain holder, set by the caller, for role details used when entering the game and purchase
 * details used for a payment report. GBAppsFlyer.doTjPay reads the order number, amount, payment
 * type, currency and quantity. roleId and roleLevel have setters only, so nothing in this class
 * reads them back.
 */
package com.lorravo.sdk.data;

/**
 * 统计参数：进入游戏的角色信息、支付上报信息
 */
public class GBStatisticsParames {

    private String roleId;
    private String roleName;
    private String roleLevel;
    private String serverId;
    private String payOrderNumber;
    /**
     * Kept as a string and handed unchanged to AppsFlyer as revenue.
     */
    private String payAmount;
    private String paymentType;
    private String currencyType;
    /**
     * Defaults to 0 when never set, and that 0 is then reported as the purchase quantity.
     */
    private int productNum;

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public void setRoleLevel(String roleLevel) {
        this.roleLevel = roleLevel;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getPayOrderNumber() {
        return payOrderNumber;
    }

    public void setPayOrderNumber(String payOrderNumber) {
        this.payOrderNumber = payOrderNumber;
    }

    public String getPayAmount() {
        return payAmount;
    }

    public void setPayAmount(String payAmount) {
        this.payAmount = payAmount;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    public String getCurrencyType() {
        return currencyType;
    }

    public void setCurrencyType(String currencyType) {
        this.currencyType = currencyType;
    }

    public int getProductNum() {
        return productNum;
    }

    public void setProductNum(int productNum) {
        this.productNum = productNum;
    }
}

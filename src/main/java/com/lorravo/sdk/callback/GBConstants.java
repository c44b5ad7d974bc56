/*
 * Holds the enum that tags each Result with the kind of SDK event it reports.
 */
package com.lorravo.sdk.callback;

public class GBConstants {

    /** 回调类型 */
    public enum GBCallbackType {
        INIT, LOGIN, PAY, LOGOUT, SHARE
    }
}

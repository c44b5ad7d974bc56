/*
 * Callback pair: onResponse receives a Result, and onError receives the exception that stopped the
 * request.
 */
package com.lorravo.sdk.callback;

/**
 * SDK结果回调
 */
public interface IGBCallback {

    void onResponse(Result result);

    void onError(Exception e);
}

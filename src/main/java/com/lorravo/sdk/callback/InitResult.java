/*
 * INIT result that also carries the access token returned by the token request.
 */
package com.lorravo.sdk.callback;

public class InitResult extends Result {

    private String accessToken;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}

/*
 * LOGIN result that adds the user id returned by the server.
 */
package com.lorravo.sdk.callback;

public class LoginResult extends Result {

    private String userId;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}

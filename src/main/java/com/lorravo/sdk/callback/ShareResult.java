/*
 * Share result that adds a post id, which is appended to the toString output.
 */
package com.lorravo.sdk.callback;

public class ShareResult extends Result {

    private String postId;

    public void setPostId(String postId) {
        this.postId = postId;
    }

    @Override
    public String toString() {
        return super.toString() + ", postId=" + postId;
    }
}

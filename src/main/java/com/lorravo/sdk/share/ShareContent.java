/*
 * Holds the title, description, link and image URL for a Facebook share. Title and description
 * have no setters, so in this class they always read as null.
 */
package com.lorravo.sdk.share;

/**
 * Facebook 分享内容；空的字段不放进分享链接
 */
public class ShareContent {

    private String contentTitle;
    private String contentDescription;
    private String contentUrl;
    private String imageUrl;

    public String getContentTitle() {
        return contentTitle;
    }

    public String getContentDescription() {
        return contentDescription;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}

/*
 * Gson fills the nested links object from the JSON, and each link stays null when its key is
 * absent. Links is Serializable as well, since serializing AppInfo must write its links field too.
 */
package com.lorsavex.ems.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The app information from GET /ems/1/info: the links the login screen opens.
 */
public class AppInfo implements Serializable {
    @SerializedName("links")
    private Links links;

    public Links getLinks() { return links; }

    public static class Links implements Serializable {
        @SerializedName("product_info")
        private String productInfo;
        @SerializedName("technical_support")
        private String technicalSupport;
        @SerializedName("video")
        private String video;

        public String getProductInfo() { return productInfo; }
        public String getTechnicalSupport() { return technicalSupport; }
        public String getVideo() { return video; }
    }
}

/*
 * Holds one process-wide server address and builds the version-check URL from it.
 */
package com.brinofen.b2c.api.util;

import android.net.Uri;

/**
 * IPOS更新服务器的地址
 */
public class IPOSHelper {
    /** 更新服务器地址，如 http://host:port，由应用设置 */
    private static String serverUrl;

    public static void setServerUrl(String url) {
        serverUrl = url;
    }

    /**
     * @param version 当前IPOS的版本
     * @return 版本校验的URL
     */
    public static String getRequestUrl(String version) {
        // The version is URI-encoded, so "1 0" becomes /check?version=1%200 after the address.
        return serverUrl + "/check?version=" + Uri.encode(version);
    }
}

package com.nhn.gameanvil.agent.service.common;

/**
 *  admin console url, set at start from properties admin.url
 */
public class AdminUrl {
    /**
     * volatile so the value set at start is seen by request threads. "" until then.
     */
    private static volatile String url = "";

    public static String get() {
        return url;
    }

    public static void set(String adminUrl) {
        url = adminUrl;
    }
}

package com.quararex.recommend.api;

import android.app.Activity;

/**
 * STAND-IN for an outside app-recommendation SDK that cannot be had here. It keeps what the app
 * tells it and has no recommendation service behind it: init reports that none is available, so
 * the app opens no recommendation screen.
 */
public class RecommendAPI {
    private static String sAppId;
    private static String sChannelId;
    private static String sSdid;
    private static String sPhoneNum;
    private static int sFromPos;

    public static boolean init(Activity activity, String appId, String channelId) {
        sAppId = appId;
        sChannelId = channelId;
        return false;
    }

    public static void setSdid(String sdid) {
        sSdid = sdid;
    }

    public static void setPhoneNum(String phoneNum) {
        sPhoneNum = phoneNum;
    }

    public static void setFromPos(Activity activity, int fromPos) {
        sFromPos = fromPos;
    }

    /** There is no service to show; nothing opens. */
    public static void openRecommendActivity(Activity activity) {
    }
}

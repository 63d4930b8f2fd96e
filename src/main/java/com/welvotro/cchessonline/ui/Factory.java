package com.welvotro.cchessonline.ui;

import android.app.Activity;

import com.welvotro.cchessonline.net.NetService;

/**
 * Holds the shared NetService and the current activity in static fields. Both stay null until
 * their setters run.
 */
public class Factory {
    static {
        // Runs the first time Factory is used, so the ResourceIds fields are filled in before shared
        // UI code reached from here reads them.
        ResourceIdsMap.toResourceIds();
    }

    private static NetService netService = null;

    private static Activity currentActivity = null;

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static NetService getNetService() {
        return netService;
    }

    public static void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public static void setNetService(NetService netService) {
        Factory.netService = netService;
    }
}

package com.briritro.framecapture;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;

public class FCApplication extends Application {
    public final static String TAG = "FC/FCApplication";

    private static FCApplication sInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }

    public static Context getAppContext() {
        return sInstance;
    }

    public static Resources getAppResources() {
        return sInstance.getResources();
    }
}

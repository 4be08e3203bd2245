/*
 * At process start, before any activity, loads settings through the shared CameraHelper instance.
 */
package com.selsara.Mirror4Selfie;

import android.app.Application;

public class MyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        CameraHelper.getInstance(this).loadSettings();
    }
}

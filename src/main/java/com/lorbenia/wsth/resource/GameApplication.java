/*
 * Starts Tencent X5 WebView core initialization on a background thread as soon as the application
 * is created, so it runs while the first activity comes up.
 */
package com.lorbenia.wsth.resource;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.tencent.smtt.sdk.QbSdk;

public class GameApplication extends Application {
    private static final String TAG = "SuperH5";

    @Override
    public void onCreate() {
        super.onCreate();

        startX5InitThread();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    /**
     * 开启x5初始化线程
     */
    private void startX5InitThread() {
        // A plain new thread keeps initX5Environment off the main thread, so Application.onCreate
        // returns without waiting for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                initX5();
            }
        }).start();
    }

    /**
     * 初始化x5
     */
    private void initX5() {
        // Both callbacks only log the result; nothing waits on them, so a WebView may be created
        // before init finishes.
        QbSdk.initX5Environment(this, new QbSdk.PreInitCallback() {
            @Override
            public void onCoreInitFinished() {
                Log.d(TAG, "initX5Environment onCoreInitFinished");
            }

            @Override
            public void onViewInitFinished(boolean isX5Core) {
                Log.d(TAG, "initX5Environment onViewInitFinished: " + isX5Core);
            }
        });
    }
}

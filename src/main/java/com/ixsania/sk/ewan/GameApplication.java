/*
 * Starts QbSdk's X5 environment setup on a new thread when the application is created, so onCreate
 * returns without waiting for it. The callbacks only log when core and view setup finish.
 */
package com.ixsania.sk.ewan;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.tencent.smtt.sdk.QbSdk;

public class GameApplication extends Application {

    private static final String TAG = "SuperH5";

    @Override
    public void onCreate() {
        super.onCreate();
        startX5InBackground();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    private void startX5InBackground() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                initX5Sdk();
            }
        }).start();
    }

    /**
     * 初始化X5内核
     */
    private void initX5Sdk() {
        QbSdk.initX5Environment(this, new QbSdk.PreInitCallback() {
            @Override
            public void onCoreInitFinished() {
                Log.d(TAG, "initX5Environment onCoreInitFinished");
            }

            @Override
            public void onViewInitFinished(boolean isX5Core) {
                // isX5Core is logged so the log shows which web core the setup ended with.
                Log.d(TAG, "initX5Environment onViewInitFinished: " + isX5Core);
            }
        });
    }
}

/*
 * Starts QbSdk's web core setup on a background thread as soon as the process's Application is
 * created; its callbacks only log progress.
 */
package com.selvidex.ewan;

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
	 * 初始化腾讯X5内核
	 */
	private void startX5InitThread(){
		// A plain thread keeps onCreate from blocking on core setup; nothing waits for it or
		// checks its result.
		new Thread(new Runnable() {
			@Override
			public void run() {
				initX5Environment();
			}
		}).start();
	}

	private void initX5Environment() {
		//x5内核初始化接口
		QbSdk.initX5Environment(this, new QbSdk.PreInitCallback() {

			@Override
			public void onCoreInitFinished() {
				Log.d(TAG, "initX5Environment onCoreInitFinished");
			}

			@Override
			public void onViewInitFinished(boolean isX5Core) {
				Log.d(TAG, "initX5Environment onViewInitFinished: "+isX5Core );
			}
		});
	}

}

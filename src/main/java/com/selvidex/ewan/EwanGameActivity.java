/*
 * Hosts an HTML5 game in one full-screen WebView and runs its startup, exit and lifecycle through
 * SuperH5SDK. onCreate builds the config from an asset file and sets up the splash view and the
 * WebView. If a splash image exists it waits a manifest-set delay, then starts SDK init, whose
 * result picks the URL to load. The config, healthView and gameWebView fields are shared by these
 * steps, so config must exist before initViews and both views must exist before initSdk. Back
 * presses go through the SDK's exit flow, and lifecycle callbacks are forwarded to the SDK.
 */
package com.selvidex.ewan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import cn.mibetia.superh5sdk.open.InitListener;
import cn.mibetia.superh5sdk.open.SuperH5SDK;
import cn.mibetia.superh5sdk.open.SuperH5WebViewCallback;
import cn.mibetia.supersdk.open.InitInfo;
import cn.mibetia.supersdk.open.SuperLogoutListener;

import com.lorbenia.wsth.resource.GameLoading;
import com.tencent.smtt.export.external.interfaces.JsPromptResult;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class EwanGameActivity extends Activity implements View.OnClickListener{

	private static final String TAG = "SuperH5";

	private WebView gameWebView; //WebView组件
	private GameLoading loadingDialog; //加载动画

	/**
	 * Built once in initConfig; on a successful init, startSdkInit overwrites its game URL when
	 * the SDK returns a non-empty one.
	 */
	private GameConfig config; //配置信息
	/**
	 * Splash view, shown only when a health_bg drawable exists; initSdk hides it before the game
	 * starts.
	 */
	private View healthView; //启动画面

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ewan_game);
		Log.d(TAG, "GameVer: " + BuildConfig.GAME_VERSION);
		// Order matters: initWebView reads config, and initSdk hides healthView and later loads
		// into gameWebView, so each step relies on the ones before it.
		initConfig();
		initViews();
		initSdk();
	}

	/**
	 * 初始化Config
	 */
	private void initConfig() {
		// readConfigList returns null if the asset can't be read, and that null is passed to the
		// GameConfig constructor unchanged.
		config = new GameConfig(readConfigList(this));
	}


	/**
	 * 显示防 沉迷界面
	 */
	private void initSdk() {
		SuperH5SDK.getInstance().onCreate(this);
		// A nonzero id means the splash is visible, so startup waits getHealthDuration
		// milliseconds on the main thread before hiding it; with no drawable the game starts at
		// once.
		if (getHealthDrawableId() != 0) {
			new Handler(getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					healthView.setVisibility(View.GONE);
					startGame();
				}
			}, getHealthDuration());
		}else {
			healthView.setVisibility(View.GONE);
			startGame();
		}
	}

	/**
	 * 启动游戏
	 */
	private void startGame() {
		startSdkInit();
	}


	/**
	 * 读取测试启动地址
	 * @return 测试地址, 不存在时返回 null
	 */
	private String readTestUrl() {
		// The file lives in the app's external files directory, so it can be placed without
		// rebuilding; an empty file counts as absent.
		File file = new File(getExternalFilesDir(null), "superh5/url.txt");
		if (file.exists() && file.length() > 0) {
			return FileUtils.readFile(file, "UTF-8").toString().trim();
		}
		return null;
	}

	/**
	 * 初始化SDK
	 */
	private void startSdkInit() {
		InitInfo initInfo = new InitInfo();
		// All three values come from the asset config and must be set before initSDK is called.
		initInfo.setAppId(this.config.getAppId());
		initInfo.setSignKey(this.config.getSignKey());
		initInfo.setPacketid(this.config.getPacketId());
		showLoading(getString(R.string.app_init_loading));
		SuperH5SDK.getInstance().initSDK(this, initInfo, new InitListener() {
			@Override
			public void onSuccess(cn.mibetia.superh5sdk.open.InitInfo initInfo) {
				hideLoading();
				// URL priority is: the local test file first, then the URL the SDK returned
				// (stored into config), then whatever config already held; only if all are empty
				// does the retry dialog appear.
				if (initInfo != null && !StringUtils.isEmpty(initInfo.getUrl())) {
					EwanGameActivity.this.config.setGameUrl(initInfo.getUrl());
				}
				String testUrl = readTestUrl();
				if(!StringUtils.isEmpty(testUrl)) {
					Log.d(TAG,"测试地址: "+testUrl);
					showLongToast(String.format("注意: 当前正在使用益玩本地测试URL:%s,请联系技术确认", testUrl));
					gameWebView.loadUrl(testUrl);
				} else if ( StringUtils.isEmpty( config.getGameUrl() ) ) {
					showInitError("获取链接失败,请稍后重试");
				} else {
					Log.d(TAG, config.getGameUrl());
					gameWebView.loadUrl(config.getGameUrl());
				}
			}
			@Override
			public void onFail(String message) {
				hideLoading();
				showInitError(message);
			}
		}, new SuperH5WebViewCallback() {
			@Override
			public void onLoadUrl(final String url) {
				// The SDK may call this off the UI thread; posting to the view runs loadUrl on the
				// thread that owns the WebView.
				gameWebView.post(new Runnable() {
					@Override
					public void run() {
						gameWebView.loadUrl(url);
					}
				});
			}
		});
	}

	/**
	 * 显示SDK初始化错误提示
	 * @param error 错误信息
	 */
	private void showInitError(final String error) {
		// The dialog is built on the UI thread because onFail may arrive from another thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Dialog dialog = new AlertDialog.Builder( getActivity() )
					.setTitle("提示").setCancelable(false)
					.setMessage("初始化失败:" + error)
					.setPositiveButton("重试", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Retry reruns the whole init, including a new loading dialog; the
							// dialog can't be cancelled, so the user must pick retry or exit.
							startSdkInit();
							dialog.dismiss();
						}
					}).setNeutralButton("退出", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							exit();
						}
					}).create();
				dialog.show();
			}
		});
	}

	/**
	 * 初始化界面信息
	 */
	@SuppressLint({"SetJavaScriptEnabled", "InlinedApi", "NewApi"})
	private void initViews() {
		initHealthView();
		initWebView();
	}

	/**
	 * 初始化启动画面
	 */
	private void initHealthView() {
		healthView = findViewById(R.id.ewan_game_health_view);

		int healthId = getHealthDrawableId();
		if (healthId != 0) {
			healthView.setBackgroundResource(healthId);
			healthView.setVisibility(View.VISIBLE);
		} else {
			healthView.setVisibility(View.GONE);
		}
	}

	/**
	 * 初始化游戏 WebView
	 */
	private void initWebView() {

		gameWebView = findViewById(R.id.ewan_game_webview);

		// When the config asks for it, the cache is cleared before any settings or URL are
		// applied, so the first load fetches fresh content.
		if(config.isClearCache()) {
			gameWebView.clearCache(true);
			Log.w(TAG, "clear caches...");
		}

		gameWebView.setBackgroundColor(Color.TRANSPARENT);
		gameWebView.setBackgroundResource(R.drawable.game_bg);
		gameWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		gameWebView.setHorizontalScrollBarEnabled(true);
		gameWebView.setVerticalScrollBarEnabled(false);
		gameWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		gameWebView.getSettings().setBuiltInZoomControls(true);
		gameWebView.getSettings().setDomStorageEnabled(true);
		gameWebView.getSettings().setSaveFormData(true);
		gameWebView.getSettings().setSavePassword(false);
		// The same config flag drives both the cache mode and the app cache, so turning it off
		// disables caching in both places.
		gameWebView.getSettings().setCacheMode( config.isCacheEnabled() ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_NO_CACHE );
		gameWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		gameWebView.getSettings().setAllowFileAccess(true);
		// The config size is in megabytes: 50 becomes 50*1024*1024 = 52,428,800 bytes; zero or
		// negative leaves the WebView default.
		if(config.getCacheMaxSize()>0) {
			gameWebView.getSettings().setAppCacheMaxSize(config.getCacheMaxSize() * 1024 * 1024);
		}
		// The path comes from getAppCachePath, which prefers external cache storage.
		gameWebView.getSettings().setAppCachePath(getAppCachePath(this));
		gameWebView.getSettings().setAppCacheEnabled(config.isCacheEnabled());
		// 屏幕适配
		gameWebView.getSettings().setLoadWithOverviewMode(true);
		gameWebView.getSettings().setUseWideViewPort(true);
		// 设置WebViewClient
		gameWebView.setWebViewClient(getWebViewClient());
		// 设置WebChromeClient
		gameWebView.setWebChromeClient(getWebChromeClient());
		// 启用JavaScript
		gameWebView.getSettings().setJavaScriptEnabled(true);
		// 启用数据库
		gameWebView.getSettings().setDatabaseEnabled(true);
		String dbPath = getApplicationContext().getDir("database",
			Context.MODE_PRIVATE).getPath();
		// 设置定位的数据库路径
		gameWebView.getSettings().setGeolocationDatabasePath(dbPath);
		// 启用地理定位
		gameWebView.getSettings().setGeolocationEnabled(true);
		// js调用native需要加入Js的接口对象
		gameWebView.addJavascriptInterface(SuperH5SDK.getInstance().getJS2AndroidClient(),
				"H5SdkListener");
		enableWebDebug();
	}

	private void enableWebDebug(){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Remote web debugging is turned on only on API 19 and above, and only when
			// superh5/debugkey.bin exists in the app's external files directory.
			if(hasDebugKey()) {
				WebView.setWebContentsDebuggingEnabled(true);
				Log.e(TAG, "WebView调试模式");
			}
		}
	}

	private boolean hasDebugKey() {
		File debug = new File(getExternalFilesDir(null), "superh5/debugkey.bin");
		return debug.exists();
	}

	/**
	 * 获取 WebViewClient
	 * @return WebViewClient
	 */
	private WebViewClient getWebViewClient() {
		return new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every navigation, whatever its host, is loaded in this same WebView rather than
				// handed to another app.
				view.loadUrl(url);
				return true;
			}
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				Log.w(TAG, String.format("onReceivedError: errorCode:%d, description:%s, failingUrl:%s",errorCode, description, failingUrl));
				// Each URL is retried at most once in a row: if A fails, A is reloaded; if A fails
				// again, nothing happens. If B then fails, B is retried and becomes the new last
				// URL, so a later failure of A is retried again.
				if(!StringUtils.isEmpty(failingUrl) && !failingUrl.equals(lastFailedUrl)) {
					Log.w(TAG, String.format("onReceivedError: 链接失败,重试: %s",failingUrl));
					lastFailedUrl = failingUrl;
					gameWebView.loadUrl(failingUrl);
				}
			}

			@Override
			public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
				Log.w(TAG, "onReceivedSslError: "+sslError);
				// cancel aborts loading any page with a certificate error, and no prompt is shown
				// to the user.
				sslErrorHandler.cancel();
			}
		};
	}

	/**
	 * Shared by every onReceivedError call and never cleared, so it only blocks a retry of the
	 * same URL twice in a row.
	 */
	private String lastFailedUrl;

	/**
	 * 获取 WebChromeClient
	 * @return WebChromeClient
	 */
	private WebChromeClient getWebChromeClient() {
		return new WebChromeClient() {

			@Override
			public boolean onJsAlert(WebView view, String url,
									 String message, JsResult result) {
				// Alerts, confirms and prompts from page script are only logged and
				// auto-confirmed, with no dialog shown, so script never waits on the user.
				Log.d(TAG, String.format("onJsAlert: %s,%s,%s", url, message, result));
				result.confirm();
				return true;
			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
				Log.d(TAG, String.format("onJsConfirm: %s,%s,%s", url, message, result));
				result.confirm();
				return true;
			}

			@Override
			public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
				Log.d(TAG, String.format("onJsPrompt: %s,%s,%s,%s", url, message, defaultValue, result));
				result.confirm();
				return true;
			}
		};
	}

	/**
	 * 获取当前的Activity
	 * @return 当前的Activity
	 */
	private Activity getActivity(){
		return this;
	}

	/**
	 * 显示加载的动画对话框
	 * @param message 消息内容
	 */
	private void showLoading(final String message){
		// hideLoading is queued first, so any older dialog is dismissed before the new one is
		// built; both go through runOnUiThread, which keeps that order whether the call comes from
		// the main thread or not.
		hideLoading();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					loadingDialog = new GameLoading.Builder(EwanGameActivity.this).setMessage(message).create();
					// isFinishing is checked again after create so show is never called on a
					// closing activity.
					if (!isFinishing()) {
						loadingDialog.show();
					}
				}
			}
		});
	}

	/**
	 * 隐藏加载动画
	 */
	private void hideLoading(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Skipped while finishing; otherwise the dialog is dismissed and the field is
				// cleared, so a second call does nothing.
				if (!isFinishing() && loadingDialog != null ) {
					loadingDialog.dismiss();
					loadingDialog = null;
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onBackPressed() {
		// Back never closes the activity directly; the SDK decides whether this app shows its own
		// exit dialog or exits straight away.
		showExitDialog();
	}
	
	/**
	 * 退出应用
	 */
	private void exit(){
		// Sends the user to the home screen and then kills the process, so the app ends without
		// waiting for the normal destroy sequence.
		Intent home = new Intent(Intent.ACTION_MAIN);
		home.addCategory(Intent.CATEGORY_HOME);
		home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		startActivity(home);
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
	}
	
	/**
	 * 显示退出对话框
	 */
	private void showExitDialog() {
		// The SDK picks one of two paths: onGamePopExitDialog asks this activity for a confirm
		// dialog, while onGameExit exits at once; both exit paths call exitGame before exit.
		SuperH5SDK.getInstance().showExitDialog(new SuperLogoutListener() {
			@Override
			public void onGamePopExitDialog() {
				Dialog dialog = new AlertDialog.Builder( getActivity() )
					.setTitle("提示").setCancelable(false)
					.setMessage("您确定要退出游戏吗?")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							SuperH5SDK.getInstance().exitGame();
							exit();
						}
					}).setNeutralButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create();
				dialog.show();
			}
			@Override
			public void onGameExit() {
				SuperH5SDK.getInstance().exitGame();
				exit();
			}
		});
	}

	/**
	 * 显示吐司信息
	 * @param str 吐司内容
	 */
	private void showLongToast(String str) {
		showToast(str, true);
	}

	/**
	 * 显示吐司信息
	 * @param str 吐司内容
	 * @param longDuration 是否为长时间显示吐司
	 */
	private void showToastWithDuration(String str, boolean longDuration){
		showToast(str, longDuration);
	}

	/**
	 * 显示吐司信息
	 * @param str 吐司内容
	 * @param longDuration 是否长时间显示
	 */
	private void showToast(final String str, final boolean longDuration){
		// Toasts are made directly when already on the main thread; otherwise the same call is
		// posted through runOnUiThread.
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			Toast.makeText(EwanGameActivity.this, str, longDuration ? Toast.LENGTH_LONG: Toast.LENGTH_SHORT).show();
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getActivity(), str, longDuration ? Toast.LENGTH_LONG: Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	/**
	 * 显示指定View
	 * @param view View
	 */
	private void showView(final View view) {
		if (view != null) {
			if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
				view.setVisibility(View.VISIBLE);
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						view.setVisibility(View.VISIBLE);
					}
				});
			}
		}
	}

	/**
	 * 设定View可见性
	 * @param view View
	 * @param gone true 隐藏View, false 设为不可见(保留位置)
	 */
	private void setViewGone(final View view, final boolean gone){
		if(view != null){
			if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
				// gone removes the view from layout, while false hides it but keeps its space.
				view.setVisibility(gone ? View.GONE : View.INVISIBLE);
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						view.setVisibility(gone ? View.GONE : View.INVISIBLE);
					}
				});
			}
		}
	}


	/**
	 * 重写Activity对应的onStart回调
	 */
	@Override
	protected void onStart() {
		// Each lifecycle override below calls super first and then passes the same event to
		// SuperH5SDK.
		super.onStart();
		SuperH5SDK.getInstance().onStart(this);
	}

	/**
	 * 重写Activity对应的onRestart回调
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		SuperH5SDK.getInstance().onRestart(this);
	}

	/**
	 * 重写Activity对应的onResume回调
	 */
	@Override
	protected void onResume() {
		super.onResume();
		SuperH5SDK.getInstance().onResume(this);
	}

	/**
	 * 重写Activity对应的onPause回调
	 */
	@Override
	protected void onPause() {
		super.onPause();
		SuperH5SDK.getInstance().onPause(this);
	}

	/**
	 * 重写Activity对应的onStop回调
	 */
	@Override
	protected void onStop() {
		super.onStop();
		SuperH5SDK.getInstance().onStop(this);
	}

	/**
	 * 重写Activity对应的onDestroy回调
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		SuperH5SDK.getInstance().onDestroy(this);
	}

	/**
	 * 捕捉Activity 回调 onNewIntent
	 * @param intent Intent
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		SuperH5SDK.getInstance().onNewIntent(this,intent);

	}

	/**
	 * 捕捉Activity 回调 onActivityResult
	 * @param requestCode 请求编码
	 * @param resultCode 结果编码
	 * @param data 返回值
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results go only to the SDK; super is not called here.
		SuperH5SDK.getInstance().onActivityResult(this, requestCode, resultCode, data);
	}

	/**
	 * 获取 健康相关界面的图片资源
	 * @return 图片资源ID, 如果未找到,返回 0
	 */
	private int getHealthDrawableId(){
		// The drawable is looked up by name at runtime, so a build without health_bg gets 0 and
		// the splash is skipped.
		return getResources().getIdentifier( "health_bg", "drawable",getPackageName() );
	}

	/**
	 * 获取健康游戏启示界面等待时间
	 * @return 时间长度(毫秒)
	 */
	private long getHealthDuration(){
		String millsStr = ManifestUtils.getManifestString(this,"HEALTH_SPLASH_DURATION");
		// Falls back to 2000 ms when the manifest value can't be parsed, and clamps negatives to
		// 0: "3000" gives 3000, "-5" gives 0, "abc" gives 2000.
		long duration = 2000;
		try{duration = Long.parseLong(millsStr); if(duration<0){duration=0;}
		}catch(Exception e){e.printStackTrace();}
		return duration;
	}


	/**
	 * 获取 web app 缓存路径
	 * @param context Context
	 * @return 缓存路径
	 */
	public String getAppCachePath(Context context) {
		String cachePath;
		// External cache is used when storage is mounted or built in and getExternalCacheDir
		// returns a directory; otherwise the internal cache directory is used.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				|| !Environment.isExternalStorageRemovable()) {
			File cacheDir = context.getExternalCacheDir();
			if(cacheDir!=null){
				cachePath =  cacheDir.getPath();
			}else{
				cachePath = context.getCacheDir().getPath();
			}
		} else {
			cachePath =  context.getCacheDir().getPath();
		}
		return cachePath;
	}


	/**
	 * 读取配置列表
	 * @param ctx 上下文
	 * @return 列表内容
	 */
	private List<String> readConfigList(Context ctx) {
		// Reads assets/superh5/configs.txt line by line and stops at end of file or at the first
		// blank or whitespace-only line: lines a, b, blank, c give [a, b]. Any error, such as a
		// missing file, returns null.
		try (InputStreamReader inputReader = new InputStreamReader(ctx.getResources()
				.getAssets().open("superh5/configs.txt"));
			BufferedReader bufReader = new BufferedReader(inputReader)) {
			List<String> configs = new ArrayList<String>();
			String line ;
			while ((line = bufReader.readLine()) != null){
				if(StringUtils.isEmpty(line.trim())) {
					break;
				}
				configs.add(line);
			}
			return configs;
		} catch (Exception e) {
			return null;
		}
	}


}

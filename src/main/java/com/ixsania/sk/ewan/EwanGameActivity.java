/*
 * Hosts a web game in a com.tencent.smtt WebView. onCreate reads the asset config into GameConfig,
 * sets up the health splash view and the WebView, and then starts SuperH5SDK, which also receives
 * every lifecycle event. After the splash delay, or at once when no health_bg drawable exists,
 * startSdkInit initializes the SDK. On success it loads a local test URL if one exists, otherwise
 * the SDK's URL or the configured one. A failed init shows a retry/exit dialog, and the back key
 * goes through the SDK exit flow, which ends the process.
 */
package com.ixsania.sk.ewan;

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

import com.selvidex.ewan.FileUtils;
import com.selvidex.ewan.GameConfig;
import com.selvidex.ewan.ManifestUtils;
import com.selvidex.ewan.StringUtils;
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

public class EwanGameActivity extends Activity implements View.OnClickListener {

	/**
	 * Same tag as GameApplication, so both classes' logs can be filtered together.
	 */
	private static final String TAG = "SuperH5";

	private WebView webView;
	private View healthView;
	/**
	 * Created, shown and dismissed only inside runOnUiThread blocks; null whenever no loading
	 * dialog is up.
	 */
	private GameLoading loadingDialog;
	
	private GameConfig config;
	
	/**
	 * Holds the last URL that onReceivedError reloaded. A second error for the same URL is only
	 * logged, so one URL is never retried in a loop; an error on a different URL replaces it and
	 * gets its own retry.
	 */
	private String lastFailedUrl;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ewan_game);
		Log.d(TAG, "GameVer: " + BuildConfig.GAME_VERSION);

		// Order matters: initViews reads the cache flags from config, and setupSdk hides
		// healthView, so config must exist before the views and the views before the SDK step.
		initConfig();
		initViews();
		setupSdk();
	}
	
	private void initConfig() {
		config = new GameConfig(readConfigLines(this));
	}
	
	private void setupSdk() {
		SuperH5SDK.getInstance().onCreate(this);
		// Both branches hide the health view before calling onSplashFinished, so SDK init always
		// begins once the splash is gone.
		if (getHealthDrawableId() != 0) {
			// Runs on the main looper so the visibility change happens on the UI thread; the delay
			// comes from getHealthSplashDuration, 2000 ms unless the manifest says otherwise.
			new Handler(getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					healthView.setVisibility(View.GONE);
					onSplashFinished();
				}
			}, getHealthSplashDuration());// 启动时的健康提示图,默认持续2s
		} else {
			healthView.setVisibility(View.GONE);
			onSplashFinished();
		}
	}
	
	private void onSplashFinished() {
		startSdkInit();
	}
	
	private String readTestUrl() {
		// A non-empty superh5/url.txt in the app's external files directory overrides every other
		// game URL; its content is trimmed. Returns null when the file is missing or has length 0.
		File file = new File(getExternalFilesDir(null), "superh5/url.txt");
		if (file.exists() && file.length() > 0) {
			return FileUtils.readFile(file, "UTF-8").toString().trim();
		} 
		return null;
	}
	
	private void startSdkInit() {
		// App id, sign key and packet id come from the asset config read in initConfig.
		InitInfo info = new InitInfo();
		info.setAppId(config.getAppId());
		info.setSignKey(config.getSignKey());
		info.setPacketid(config.getPacketId());
		
		// The loading dialog stays up until onSuccess or onFail hides it.
		showLoading(getString(R.string.app_init_loading));
		SuperH5SDK.getInstance().initSDK(this, info, new InitListener() {
			@Override
			public void onSuccess(cn.mibetia.superh5sdk.open.InitInfo data) {
				hideLoading();
				// A non-empty URL from the SDK replaces the configured game URL; otherwise the URL
				// from the config file stays in place.
				if (data != null && !StringUtils.isEmpty(data.getUrl())){
					config.setGameUrl(data.getUrl());
				}
				
				// The local test URL takes priority over both other sources, and a long toast
				// warns that it is in use.
				String testUrl = readTestUrl();
				if (!StringUtils.isEmpty(testUrl)) {
					Log.d(TAG,"测试地址: "+testUrl);
					showLongToast(String.format("注意: 当前正在使用益玩本地测试URL:%s,请联系技术确认", testUrl));
					webView.loadUrl(testUrl);
					return;
				}
				
				// With no URL from either source, the init error dialog appears, and its retry
				// button runs startSdkInit again.
				if (StringUtils.isEmpty(config.getGameUrl())) {
					showInitError("获取链接失败,请稍后重试");
				} else {
					Log.d(TAG,config.getGameUrl());
					webView.loadUrl(config.getGameUrl());
				}
			}

			@Override
			public void onFail(String msg) {
				hideLoading();
				showInitError(msg);
			}
		} , new SuperH5WebViewCallback() {
			@Override
			public void onLoadUrl(final String url) {
				// Posting to the WebView queues loadUrl on the UI thread, whichever thread the SDK
				// calls back on.
				webView.post(new Runnable() {
					@Override
					public void run() {
						webView.loadUrl(url);
					}
				});
			}
		});
	}

	private void showInitError(final String msg) {
		// Moved onto the UI thread so it can be called from any SDK callback.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Not cancelable, so the user must pick retry or exit; retry starts a full new
				// init with a fresh loading dialog.
				Dialog alertDialog = new AlertDialog.Builder(getActivity())
						.setTitle("提示")
						.setCancelable(false)
						.setMessage("初始化失败:"+msg)
						.setPositiveButton("重试", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								startSdkInit();
								dialog.dismiss();
							}
						})
						.setNeutralButton("退出", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								exit();
							}
						})
						.create();
				alertDialog.show();
			}
		});
	}
	
	@SuppressLint({ "SetJavaScriptEnabled", "InlinedApi", "NewApi" })
	@SuppressWarnings("deprecation")
	private void initViews() {
		initHealthView();
		initWebView();
	}

	private void initHealthView() {
		healthView = findViewById(R.id.ewan_game_health_view);
		// getHealthDrawableId returns 0 when no drawable named health_bg is packaged, and the
		// splash stays hidden.
		int id = getHealthDrawableId();
		if (id != 0) {
			healthView.setBackgroundResource(id);
			healthView.setVisibility(View.VISIBLE);
		} else {
			healthView.setVisibility(View.GONE);
		}
	}

	private void initWebView() {
		webView = findViewById(R.id.ewan_game_webview);
		
		// Driven by the config flag and done before any page loads.
		if (config.isClearCache()) {
			webView.clearCache(true);
			Log.w(TAG, "clear caches...");
		}
		
		// 背景色
		webView.setBackgroundColor(Color.TRANSPARENT);
		// setBackgroundResource replaces the transparent color set just above, so game_bg is what
		// shows behind the page.
		webView.setBackgroundResource(R.drawable.game_bg);
		webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
		webView.setHorizontalScrollBarEnabled(true);
		webView.setVerticalScrollBarEnabled(false);
		webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
		//放大按钮
		webView.getSettings().setBuiltInZoomControls(true);
		// 缓存机制
		// 用localStorage得先开启DOM storage API功能
		webView.getSettings().setDomStorageEnabled(true);
		// 保存表单数据
		webView.getSettings().setSaveFormData(true);
		//是否允许存储密码
		webView.getSettings().setSavePassword(false);
		// 缓存策略
		webView.getSettings().setCacheMode(config.isCacheEnabled() ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_NO_CACHE);
		//设置是否支持支持Flash
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		//是否允许访问文件
		webView.getSettings().setAllowFileAccess(true);
		//设置webview支持的最大缓存
		if (config.getCacheMaxSize() > 0) 
			webView.getSettings().setAppCacheMaxSize(config.getCacheMaxSize() * 1024 * 1024);
		//设置webview缓存的路径
		webView.getSettings().setAppCachePath(getAppCacheDir(this));
		//设置webview打开缓存
		webView.getSettings().setAppCacheEnabled(config.isCacheEnabled());
		//设置为缩小内容占屏幕大小。
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		
		// Both clients are installed here, long before the first loadUrl, which only happens after
		// SDK init.
		webView.setWebViewClient(getWebViewClient());
		webView.setWebChromeClient(getWebChromeClient());
		
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		String dbPath = getApplicationContext().getDir("database",
				Context.MODE_PRIVATE).getPath();
		webView.getSettings().setGeolocationDatabasePath(dbPath);
		webView.getSettings().setGeolocationEnabled(true);
		// The SDK's bridge object becomes the page-side global H5SdkListener, through which page
		// scripts call into the native SDK.
		webView.addJavascriptInterface(
				SuperH5SDK.getInstance().getJS2AndroidClient(), "H5SdkListener");
		
		enableWebDebugging();
	}
	
	private void enableWebDebugging() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Remote debugging of web contents turns on only when superh5/debugkey.bin exists in
			// external files; the SDK_INT check is needed because the API first appeared in
			// KITKAT.
			if (hasDebugKey()) {
				WebView.setWebContentsDebuggingEnabled(true);
				Log.e(TAG, "WebView调试模式");
			}
		}
	}
	
	private boolean hasDebugKey() {
		File file = new File(getExternalFilesDir(null), "superh5/debugkey.bin");
		return file.exists();
	}
	
	private WebViewClient getWebViewClient() {
		return new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(
					WebView view, String url) {
				// Every navigation is loaded in this same WebView rather than handed to another
				// app; returning true marks it as handled.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
				super.onReceivedError(webView, errorCode, description, failingUrl);
				Log.w(TAG, String.format("onReceivedError: errorCode:%d, description:%s, failingUrl:%s", errorCode, description,failingUrl));
				// Retries each failing URL once. The URL is recorded first, so a repeat error on
				// it is only logged.
				if (!StringUtils.isEmpty(failingUrl) && !failingUrl.equals(lastFailedUrl)) {
					Log.w(TAG, String.format("onReceivedError: 链接失败,重试: %s", failingUrl));
					lastFailedUrl = failingUrl;
					EwanGameActivity.this.webView.loadUrl(failingUrl);
				}
			}

			@Override
			public void onReceivedSslError(WebView webView,
                                           SslErrorHandler sslErrorHandler, SslError sslError) {
				Log.w(TAG, "onReceivedSslError: " + sslError);
				sslErrorHandler.cancel();
			}
		};
	}
	
	private WebChromeClient getWebChromeClient() {
		return new WebChromeClient() {
			// Page dialogs are never shown: alert, confirm and prompt are each confirmed at once
			// and reported as handled, so scripts go on without user input.
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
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

	@Override
	public void onClick(View v) {
		
	}
	
	private Activity getActivity() {
		return this;
	}
	private void showLoading(final String msg) {
		// Both steps go through runOnUiThread, so they run in call order and the old dialog is
		// dismissed before the new one is built.
		hideLoading();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The isFinishing checks keep a dialog from being built or shown on an activity
				// that is closing.
				if (!isFinishing()) {
					loadingDialog = new GameLoading.Builder(EwanGameActivity.this).setMessage(msg).build();
					if (! isFinishing()) {
						loadingDialog.show();
					}
				}
			}
		});
	}

	private void hideLoading() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Clearing the field makes repeated hide calls do nothing.
				if (!isFinishing() && loadingDialog != null) {
					loadingDialog.dismiss();
					loadingDialog = null;
				}
			}
		});
	}
	
	private void showLongToast(String str) {
		showToast(str, true);
	}
	private void showToastWithDuration(String str, boolean islongduration) {
		showToast(str, islongduration);
	}
	private void showToast(final String str, final boolean isLongDuration) {
		// Shown directly when already on the main thread, otherwise posted to it; both paths
		// choose the duration the same way.
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			Toast.makeText(this, str, isLongDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getActivity(), str, isLongDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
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
	 * isGone picks GONE, which frees the view's layout space, over INVISIBLE, which keeps it.
	 */
	private void setViewGone(final View view, final boolean isGone) {
		if (view != null) {
			if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
				view.setVisibility(isGone ? View.GONE : View.INVISIBLE);
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						view.setVisibility(isGone ? View.GONE : View.INVISIBLE);
					}
				});
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back never goes through page history; it always starts the SDK exit flow.
		showExitDialog();
	}
	
	private void exit() {
		// Brings up the home screen first, then ends this process.
		Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        startActivity(intent);
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
	}
	
	/**
	 * 点击退出时，弹出退出确定界面
	 * 当点击确定时,游戏应该执行退出. 
	 */
	private void showExitDialog() {
		// The SDK picks the callback: onGamePopExitDialog asks the game to show its own confirm
		// dialog, and onGameExit exits at once. Both paths call exitGame before exit.
		SuperH5SDK.getInstance().showExitDialog(new SuperLogoutListener() {
			@Override
			public void onGamePopExitDialog() {
				Dialog alertDialog = new AlertDialog.Builder(getActivity()).setTitle("提示").setCancelable(false).setMessage("您确定要退出游戏吗?").setPositiveButton("确定", new DialogInterface.OnClickListener() {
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
				alertDialog.show();
			}
			@Override
			public void onGameExit() {
				SuperH5SDK.getInstance().exitGame();
				exit();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		SuperH5SDK.getInstance().onStart(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		SuperH5SDK.getInstance().onRestart(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		SuperH5SDK.getInstance().onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		SuperH5SDK.getInstance().onPause(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		SuperH5SDK.getInstance().onStop(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SuperH5SDK.getInstance().onDestroy(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		SuperH5SDK.getInstance().onNewIntent(this, intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		SuperH5SDK.getInstance().onActivityResult(this, requestCode, resultCode, data);
	}
	
	private int getHealthDrawableId() {
		// Looks the drawable up by name at runtime, so builds without health_bg still compile and
		// simply get 0.
		return  getResources().getIdentifier("health_bg", "drawable", getPackageName());
	}
	
	private long getHealthSplashDuration() {
		// If parseLong throws on a missing or non-numeric value, the 2000 ms default is kept.
		// Negative values clamp to 0, so "-500" gives 0 and "3000" gives 3000.
		String durationStr = ManifestUtils.getManifestString(this, "HEALTH_SPLASH_DURATION");
		long duration = 2000;
		try {
			duration = Long.parseLong(durationStr);
			if (duration < 0) {
				duration = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return duration;
	}
	
	/**
	 * 获取webview缓存的路径
	 */
	public String getAppCacheDir(Context context) {
	    // The external cache dir is used when storage is mounted or not removable and
	    // getExternalCacheDir returns a directory; every other case falls back to the internal
	    // cache dir.
	    String cachePath;
	    //通过调用Environment.isExternalStorageRemovable()来判断存储设备是内部的还是可移除的存储设备。
	    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
            //优先使用外部存储的缓存目录
            File cacheDir=context.getExternalCacheDir();
            if(cacheDir!=null){
                cachePath = cacheDir.getPath();
            }else{
                cachePath = context.getCacheDir().getPath();
            }
	    } else {
	        //内部存储的缓存目录
	        cachePath = context.getCacheDir().getPath();
	    }
	    return cachePath;
	}
	
	/***
	 * 读取assets中的配置,遇到空行停止
	 */
	private List<String> readConfigLines(Context ctx){
		// Keeps untrimmed lines of superh5/configs.txt up to the first blank line or the end of
		// the file. Any exception, including a missing asset, replaces the list with null.
		List<String> result = new ArrayList<String>();
		try(InputStreamReader inputReader = new InputStreamReader(ctx.getResources().getAssets().open("superh5/configs.txt"));
			BufferedReader bufReader = new BufferedReader(inputReader)){
			String line="";
			while((line = bufReader.readLine()) != null){
				if(!StringUtils.isEmpty(line.trim())){
					result.add(line);
				}else{
					break;
				}
			}
		}catch(Exception e){
			result = null;
		}        
		return result;
	}

}

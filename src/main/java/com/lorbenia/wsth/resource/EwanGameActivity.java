/*
 * Hosts an HTML5 game in an X5 WebView and runs startup in a fixed order: onCreate reads asset
 * config lines into a GameConfig, sets up the health splash view and the WebView, then hands the
 * activity to SuperH5SDK. After an optional splash delay, the SDK is initialized with the config's
 * app id, sign key and packet id. On success a URL is chosen and loaded, with a local test file
 * first and then the SDK-returned or configured game URL; on failure a retry/exit dialog appears.
 * The loadingDialog and lastFailedUrl fields are shared by SDK and WebView callbacks, and UI work
 * from those callbacks goes through runOnUiThread. Lifecycle events and the back key are forwarded
 * to the SDK, and exit goes to the home screen before killing the process.
 */
package com.lorbenia.wsth.resource;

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
    // 配置
    private GameConfig config;

    // webview
    private WebView webView;
    /**
     * URL of the most recent page-load failure; onReceivedError compares against it so each newly
     * failing URL is retried once instead of being reloaded endlessly.
     */
    private String lastFailedUrl;

    // loading
    private GameLoading loadingDialog;

    // 健康闪屏
    private View healthView;

    private static final String TAG = "SuperH5";

    /**
     * The three init calls must keep this order: initWebView reads cache flags from config, so
     * initConfig comes first, and setupSdk hides healthView, which initViews must already have
     * looked up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_ewan_game);

        Log.d(TAG, "GameVer: " + BuildConfig.GAME_VERSION);

	    // 读取配置
        initConfig();

	    // 配置界面
        initViews();

        // 初始化sdk, 初始化web
        setupSdk();
    }

    /**
     * 读取配置
     */
    private void initConfig() {
        // readConfigLines returns null rather than a partial list when the asset cannot be read,
        // so GameConfig gets either every leading non-blank line or null.
        config = new GameConfig(readConfigLines(this));
    }

    /**
     * 初始化sdk
     */
    private void setupSdk() {
        // SDK 初始化
        SuperH5SDK.getInstance().onCreate(this);

        // 有健康闪屏时, 延时隐藏后再初始化
        if (getHealthDrawableId() != 0) {
            // Posted on the main looper because the runnable touches healthView; the delay comes
            // from getSplashDuration, e.g. 2000 ms when the manifest value cannot be parsed.
            new Handler(getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    healthView.setVisibility(View.GONE);

                    startGameInit();
                }
            }, getSplashDuration());
        } else {
            // With no health_bg drawable the view was already set GONE by initHealthView, so
            // hiding it again changes nothing and game init starts at once.
            healthView.setVisibility(View.GONE);

            startGameInit();
        }
    }

    /**
     * 开启游戏初始化
     */
    private void startGameInit() {
        initGameSdk();
    }

    /**
     * 读取测试url
     */
    private String readTestUrl() {
        // A non-empty superh5/url.txt in the app's external files dir overrides every other game
        // URL; when it is absent or empty this returns null and the normal URL is used.
        File file = new File(getExternalFilesDir(null), "superh5/url.txt");
        if (file.exists() && file.length() > 0) {
            return FileUtils.readFile(file, "UTF-8").toString().trim();
        }
        return null;
    }

    /**
     * 初始化game sdk
     */
    private void initGameSdk() {
        // 初始化信息
        InitInfo initInfo = new InitInfo();
        // All credentials come from GameConfig, so a retry from showInitError sends the same
        // values again.
        initInfo.setAppId(config.getAppId());
        initInfo.setSignKey(config.getSignKey());
        initInfo.setPacketid(config.getPacketId());

        // The loading dialog stays up until onSuccess or onFail hides it; a retry calls this
        // method again, which shows a fresh one.
        showLoading(getString(R.string.app_init_loading));

        // 回调
        SuperH5SDK.getInstance().initSDK(this, initInfo, new InitListener() {
            @Override
            public void onSuccess(final cn.mibetia.superh5sdk.open.InitInfo data) {
                hideLoading();

                // 优先使用sdk返回的地址
                if (data != null && !StringUtils.isEmpty(data.getUrl())) {
                    // A non-empty URL from the SDK replaces the configured one and stays in
                    // config, so later retries also see it.
                    config.setGameUrl(data.getUrl());
                }

                // 1.使用测试的url
                final String testUrl = readTestUrl();
                // URL choice order: the local test URL first, with a long warning toast; otherwise
                // the config URL if non-empty; otherwise an init error dialog that offers a retry.
                if (!StringUtils.isEmpty(testUrl)) {
                    Log.d(TAG, "测试地址: " + testUrl);

                    showLongToast(String.format("注意: 当前正在使用益玩本地测试URL:%s,请联系技术确认", testUrl));

                    webView.loadUrl(testUrl);
                } else if (StringUtils.isEmpty(config.getGameUrl())) { // 2.不使用测试的url
                    // 检查url
                    showInitError("获取链接失败,请稍后重试");
                } else {
                    Log.d(TAG, config.getGameUrl());

                    webView.loadUrl(config.getGameUrl());
                }
            }

            @Override
            public void onFail(String errorMessage) {
                hideLoading();

                showInitError(errorMessage);
            }
        }, new SuperH5WebViewCallback() {
            @Override
            public void onLoadUrl(final String url) {
                // The SDK may request a load from any thread; posting to the WebView makes loadUrl
                // run on the view's thread.
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl(url);
                    }
                });
            }
        });
    }

    /**
     * 初始化错误对话框
     */
    private void showInitError(final String msg) {
        // This can be reached from SDK callbacks off the main thread, so the dialog is built and
        // shown on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Not cancelable, so the user must pick retry or exit. Retry reruns initGameSdk,
                // which shows the loading dialog again; exit goes to the home screen and kills the
                // process.
                Dialog dialog = new AlertDialog.Builder(getActivity())
                        .setTitle("提示")
                        .setCancelable(false)
                        .setMessage("初始化失败:" + msg)
                        .setPositiveButton("重试", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                initGameSdk();

                                dialog.dismiss();
                            }
                        })
                        .setNeutralButton("退出", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();

                                exit();
                            }
                        }).create();
                dialog.show();
            }
        });
    }

    @SuppressLint({"SetJavaScriptEnabled", "InlinedApi", "NewApi"})
    private void initViews() {
        // Both steps need setContentView to have run, and initWebView also needs config to be
        // loaded.
        initHealthView();

        initWebView();
    }

    /**
     * 初始化健康遮罩
     */
    private void initHealthView() {
        // 健康遮罩
        healthView = findViewById(R.id.ewan_game_health_view);

        // getIdentifier returns 0 when no drawable named health_bg is packaged, which turns the
        // splash off both here and in setupSdk.
        int drawableId = getHealthDrawableId();
        if (drawableId != 0) {
            healthView.setBackgroundResource(drawableId);
            healthView.setVisibility(View.VISIBLE);
        } else {
            healthView.setVisibility(View.GONE);
        }
    }

    /**
     * 初始化webview
     */
    private void initWebView() {
        // webview
        webView = findViewById(R.id.ewan_game_webview);

        // 清空缓存
        if (config.isClearCache()) {
            // Passing true also deletes cached disk files, not only the in-memory cache.
            webView.clearCache(true);
            Log.w(TAG, "clear caches...");
        }

        // 设置背景色
        webView.setBackgroundColor(Color.TRANSPARENT);
        // setBackgroundResource replaces the transparent color set just before, so game_bg is the
        // background shown behind the page.
        webView.setBackgroundResource(R.drawable.game_bg);

        // 滚动条设置
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setHorizontalScrollBarEnabled(true);
        webView.setVerticalScrollBarEnabled(false);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // 添加放大按钮
        webView.getSettings().setBuiltInZoomControls(true);

        // 启用本地存储
        webView.getSettings().setDomStorageEnabled(true);

        // 自动保存输入框内容
        webView.getSettings().setSaveFormData(true);
        webView.getSettings().setSavePassword(false); // 禁止保存密码

        // 缓存模式
        webView.getSettings().setCacheMode(config.isCacheEnabled() ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setAllowFileAccess(true);

        // The configured size is in megabytes and is converted to bytes, e.g. 50 becomes 50 * 1024
        // * 1024 = 52,428,800; zero or a negative value leaves the WebView default.
        if (config.getCacheMaxSize() > 0) {
            webView.getSettings().setAppCacheMaxSize(config.getCacheMaxSize() * 1024 * 1024);
        }
        // Uses the external cache dir when available, else the internal one (see getAppCachePath).
        webView.getSettings().setAppCachePath(getAppCachePath(this));
        webView.getSettings().setAppCacheEnabled(config.isCacheEnabled());

        // 充满
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);

        // 指定客户端
        webView.setWebViewClient(getWebViewClient());
        webView.setWebChromeClient(getWebChromeClient());

        // 允许js
        webView.getSettings().setJavaScriptEnabled(true);

        // 启用数据库
        webView.getSettings().setDatabaseEnabled(true);

        // 设置定位的数据库路径
        String dir = this.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        // Geolocation data goes into the app-private "database" directory, which getDir creates if
        // needed.
        webView.getSettings().setGeolocationDatabasePath(dir);
        webView.getSettings().setGeolocationEnabled(true); // 启用地理定位

        // js监听器
        webView.addJavascriptInterface(SuperH5SDK.getInstance().getJS2AndroidClient(), "H5SdkListener");

        // 调试模式
        enableWebDebugging();
    }

    /**
     * 是否开启调试模式
     */
    private void enableWebDebugging() {
        // setWebContentsDebuggingEnabled exists only from API 19 (KITKAT); on older devices
        // nothing is enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (isDebugMode()) {
                // 调试模式
                WebView.setWebContentsDebuggingEnabled(true);
                Log.e(TAG, "WebView调试模式");
            }
        }
    }

    /**
     * Remote WebView debugging turns on only when superh5/debugkey.bin exists in the external
     * files dir; its contents are never read.
     */
    private boolean isDebugMode() {
        File file = new File(getExternalFilesDir(null), "superh5/debugkey.bin");
        return file.exists();
    }

    /**
     * 设置WebViewClient
     */
    private WebViewClient getWebViewClient() {
        // Keeps every navigation inside this WebView; returning true reports that the load was
        // handled here.
        return new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 在当前WebView中加载
                view.loadUrl(url);

                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                Log.w(TAG, String.format("onReceivedError: errorCode:%d, description:%s, failingUrl:%s", errorCode, description, failingUrl));

                // Each distinct failing URL is retried once. If A fails, A is reloaded; if A fails
                // again, it equals lastFailedUrl and is not reloaded; if B then fails, B is
                // reloaded, and after that A would be retried again.
                if (!StringUtils.isEmpty(failingUrl) && !failingUrl.equals(lastFailedUrl)) {
                    Log.w(TAG, String.format("onReceivedError: 链接失败,重试: %s", failingUrl));

                    lastFailedUrl = failingUrl;

                    webView.loadUrl(failingUrl);
                }
            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                Log.w(TAG, "onReceivedSslError: " + sslError);
                // Cancels the load on any SSL error, so the page does not go on to load.
                sslErrorHandler.cancel();
            }
        };
    }

    /**
     * 设置WebChromeClient
     */
    private WebChromeClient getWebChromeClient() {
        return new WebChromeClient() {

            // No page dialog is ever shown: alert, confirm and prompt are all confirmed at once,
            // and returning true marks them handled, so the script continues without user input.
            @Override
            public boolean onJsAlert(WebView view, String url,
                                     String message, JsResult result) {
                // 自动确认 alert
                Log.d(TAG, String.format("onJsAlert: %s,%s,%s", url, message, result));
                result.confirm();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message,
                                       JsResult result) {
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
     * Gives anonymous inner classes the activity instance, since a plain this there refers to the
     * inner object.
     */
    private Activity getActivity() {
        return EwanGameActivity.this;
    }

    /**
     * 创建loading
     */
    private void showLoading(final String msg) {
        // Dismisses any old dialog first. Both calls go through runOnUiThread, which keeps their
        // order, so the previous dialog is dismissed before the new one is created.
        hideLoading();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Skips creating or showing the dialog while the activity is finishing, since its
                // window is being torn down.
                if (!isFinishing()) {
                    loadingDialog = new GameLoading.Builder(EwanGameActivity.this).setMessage(msg).create();

                    if (!isFinishing()) {
                        loadingDialog.show();
                    }
                }
            }
        });
    }

    /**
     * 隐藏loading
     */
    private void hideLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clearing the field makes repeated calls do nothing; while the activity is
                // finishing, the dialog is left as it is.
                if (!isFinishing()) {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                }
            }
        });
    }

    /**
     * 显示长文字提示
     */
    private void showLongToast(String str) {
        showToastInternal(str, true);
    }

    /**
     * 显示文字
     */
    private void showToast(String str, boolean longShow) {
        showToastInternal(str, longShow);
    }

    private void showToastInternal(final String str, final boolean longShow) {
        // Shows the toast directly on the main thread; from any other thread it is posted so Toast
        // is created on the UI thread.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            Toast.makeText(this, str, longShow ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), str, longShow ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * 显示view
     */
    private void showView(final View view) {
        // Null views are ignored, and the visibility change is moved to the main thread when
        // called from elsewhere.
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
     * 设置view是否隐藏
     */
    private void setViewHidden(final View view, final boolean gone) {
        if (view != null) {
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                // When gone is true the view is removed from layout (GONE); when false it stays in
                // layout but is not drawn (INVISIBLE).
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
     * super is not called, so the back key never finishes the activity directly; the SDK exit flow
     * decides.
     */
    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    /**
     * Starts the launcher as a new task before killing the process, so the user lands on the home
     * screen.
     */
    private void exit() {
        // 回到桌面
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        startActivity(i);

        // 杀掉进程
        android.os.Process.killProcess(android.os.Process.myPid());

        // 退出jvm
        System.exit(0);
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * 跳转sdk退出界面
     */
    private void showExitDialog() {
        // The SDK picks one of two paths: onGamePopExitDialog asks the game to show its own
        // confirmation, and onGameExit exits at once. Both call exitGame before exit, so the SDK
        // is told before the process is killed.
        SuperH5SDK.getInstance().showExitDialog(new SuperLogoutListener() {

            @Override
            public void onGamePopExitDialog() {
                Dialog dialog = new AlertDialog.Builder(getActivity())
                        .setTitle("提示")
                        .setCancelable(false)
                        .setMessage("您确定要退出游戏吗?")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();

                                SuperH5SDK.getInstance().exitGame();

                                exit();
                            }
                        })
                        .setNeutralButton("取消", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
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
     * Each lifecycle callback calls super first and then forwards the same event, so the SDK sees
     * the activity's own lifecycle sequence.
     */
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

    /**
     * Results are forwarded only to the SDK; super.onActivityResult is not called.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        SuperH5SDK.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }

    /**
     * 根据 health_bg 获取健康闪屏图片id
     */
    private int getHealthDrawableId() {
        // Looked up by name at runtime, so a packaged drawable named health_bg is enough to turn
        // the splash on; the result is 0 when there is none.
        return getResources().getIdentifier("health_bg", "drawable", getPackageName());
    }

    /**
     * 获取健康闪屏时长
     */
    private long getSplashDuration() {
        // The manifest value is in milliseconds: "1500" gives 1500, "-5" is clamped to 0, and
        // anything Long.parseLong rejects, null included, falls back to 2000 after the stack trace
        // is printed.
        String durationStr = ManifestUtils.getManifestString(this, "HEALTH_SPLASH_DURATION");
        try {
            long duration = Long.parseLong(durationStr);
            return duration >= 0 ? duration : 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 2000;
    }

    /**
     * 获取APP缓存路径
     */
    public String getAppCachePath(Context context) {
        // Uses external cache when external storage is mounted or built in (non-removable) and
        // getExternalCacheDir is non-null; otherwise it falls back to the internal cache dir.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
            final File externalCacheDir = context.getExternalCacheDir();
            if (externalCacheDir != null) {
                return externalCacheDir.getPath();
            }
        }

        return context.getCacheDir().getPath();
    }

    /**
     * 读取配置文件
     */
    private List<String> readConfigLines(Context ctx) {
        List<String> lines = new ArrayList<>();
        // Reads assets/superh5/configs.txt; try-with-resources closes both readers on every exit
        // path.
        try (InputStreamReader isReader = new InputStreamReader(ctx.getResources().getAssets().open("superh5/configs.txt"));
             BufferedReader buffReader = new BufferedReader(isReader)) {
            String line;
            while ((line = buffReader.readLine()) != null) {
                // Reading stops at the first blank or whitespace-only line, e.g. "a", "b", "", "c"
                // yields [a, b]; kept lines are not trimmed.
                if (!StringUtils.isEmpty(line.trim())) {
                    lines.add(line);
                } else {
                    break;
                }
            }
        } catch (Exception e) {
            // Any failure, such as a missing asset or a read error, discards the lines read so far
            // and returns null.
            lines = null;
        }
        return lines;
    }
}

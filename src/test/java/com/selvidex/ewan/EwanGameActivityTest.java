/*
 * Launches the game activity under Robolectric with the main/launcher intent a phone sends, and
 * checks what a player sees. The checks cover the health splash timed from manifest meta-data, SDK
 * init and the game load behind a loading dialog, the init error dialogs, the URL and debug key
 * files, the web view's client rules and the back-key exit dialog. launch records the start time
 * that idleUntil counts from, so each wait is measured from the latest launch. setConfig swaps the
 * activity's config by reflection and must run after launch but before the splash ends. Exits are
 * trapped by a temporary security manager, so the JVM keeps running.
 */
package com.selvidex.ewan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lorbenia.wsth.resource.GameLoading;
import com.tencent.smtt.export.external.interfaces.JsPromptResult;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import cn.mibetia.superh5sdk.open.SuperH5SDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** What the app does, through the app as its manifest starts it. */
@RunWith(RobolectricTestRunner.class)
public class EwanGameActivityTest {

	/**
	 * Expected to match the gameUrl of the config the app ships with: the SDK's successful init
	 * hands back a null URL, so the config's URL is what loads.
	 */
	private static final String GAME_URL = "http://localhost:8080/index.html";
	/**
	 * Splash length in milliseconds that the manifest's HEALTH_SPLASH_DURATION is expected to
	 * give.
	 */
	private static final long MANIFEST_SPLASH = 3000;

	private final Application app = RuntimeEnvironment.getApplication();
	private long launchedAt;

	/**
	 * setup() takes the activity through create, start and resume and onto the screen, so anything
	 * onCreate posts with a delay is queued but not yet run.
	 */
	private Activity launch(Class<? extends Activity> type) {
		launchedAt = SystemClock.uptimeMillis();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, type);
		return Robolectric.buildActivity(type, main).setup().get();
	}

	private Activity launch() {
		return launch(EwanGameActivity.class);
	}

	/** Runs the main looper up to the given time after the last launch. */
	private void idleUntil(long sinceLaunch) {
		// Idles only the gap still left. For example, launched at uptime 100 and already idled to
		// 3099, idleUntil(3000) runs 3100 − 3099 = 1 ms more, so calls in a row advance to the
		// later time rather than adding up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(launchedAt + sinceLaunch - SystemClock.uptimeMillis()));
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// An AlertDialog button posts its listener call and the dismiss to the main looper, so
		// idling here runs them before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static WebView webView(Activity activity) {
		return activity.findViewById(R.id.ewan_game_webview);
	}

	/**
	 * Holds every SuperH5 message logged so far in the test, earlier launches included;
	 * package-private so GameApplicationTest can reuse it.
	 */
	static List<String> logs() {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SuperH5")) {
			messages.add(item.msg);
		}
		return messages;
	}

	private static File externalFile(File dir, String name, String text) throws Exception {
		File file = new File(dir, name);
		// Creates missing folders such as superh5; empty text still leaves an empty file, which is
		// all a key-file check needs.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes("UTF-8"));
		}
		return file;
	}

	private static void setConfig(Activity activity, String... lines) throws Exception {
		// getDeclaredField looks only at the runtime class itself, so config must be declared
		// there and not in a superclass.
		Field field = activity.getClass().getDeclaredField("config");
		field.setAccessible(true);
		field.set(activity, new GameConfig(Arrays.asList(lines)));
	}

	private static AlertDialog shownAlert() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		return dialog;
	}

	private static Bundle metaData(Application app) {
		// Robolectric's live meta-data bundle, so a value put here is what the activity reads at
		// its next launch; putting null makes ManifestUtils return null.
		return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData;
	}

	/** Runs what ends the process and checks that it asked for System.exit(0), which is trapped. */
	private static void assertExitsWithZero(Runnable exitingCall) {
		// Starts at -1 so the check below fails if an exit code other than 0 was trapped.
		final int[] status = {-1};
		SecurityManager previous = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			// Permits every other check; without it the manager would refuse ordinary work,
			// including putting the previous manager back.
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int code) {
				status[0] = code;
				throw new SecurityException("exit trapped");
			}
		});
		try {
			exitingCall.run();
			// fail throws an AssertionError, which the catch below does not take, so a call that
			// never exits fails the test.
			fail("System.exit was not called");
		} catch (SecurityException expected) {
			assertEquals(0, status[0]);
		} finally {
			System.setSecurityManager(previous);
		}
	}

	private void assertWentHomeAndEnded(Activity activity) {
		// Null if nothing was started, which makes the next line throw. Since the trapped exit
		// throws, the home intent and the kill must come before System.exit for this to pass.
		Intent home = shadowOf(activity).getNextStartedActivity();
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	// Health splash, with the manifest's numeric HEALTH_SPLASH_DURATION
	@Test
	public void healthSplashCoversTheScreenForTheManifestDuration() {
		Activity activity = launch();
		View health = activity.findViewById(R.id.ewan_game_health_view);
		assertEquals(View.VISIBLE, health.getVisibility());
		assertEquals(R.drawable.health_bg, shadowOf(health.getBackground()).getCreatedFromResId());

		idleUntil(MANIFEST_SPLASH - 1);
		assertEquals(View.VISIBLE, health.getVisibility());
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());

		idleUntil(MANIFEST_SPLASH);
		assertEquals(View.GONE, health.getVisibility());
		// At 3000 ms the splash is gone and the loading dialog has appeared; ManifestUtils hands
		// the numeric meta-data back as the text 3000.
		assertFalse(ShadowDialog.getShownDialogs().isEmpty());
	}

	@Test
	public void splashLastsTwoSecondsWhenTheDurationIsMissingOrNotANumber() {
		// A null string and the text soon both fall back to 2000 ms; each round relaunches, so
		// idleUntil counts from the new launch.
		for (String value : new String[] {null, "soon"}) {
			metaData(app).putString("HEALTH_SPLASH_DURATION", value);
			View health = launch().findViewById(R.id.ewan_game_health_view);
			idleUntil(1999);
			assertEquals(View.VISIBLE, health.getVisibility());
			idleUntil(2000);
			assertEquals(View.GONE, health.getVisibility());
		}
	}

	@Test
	public void negativeSplashDurationEndsTheSplashAtOnce() {
		metaData(app).putString("HEALTH_SPLASH_DURATION", "-500");
		View health = launch().findViewById(R.id.ewan_game_health_view);
		// idle runs only tasks due now without moving the clock, so GONE here means the hide was
		// not delayed.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, health.getVisibility());
	}

	// Config
	@Test
	public void shippedConfigSetsTheCacheAndInitsTheSdk() {
		Activity activity = launch();
		WebView webView = webView(activity);
		// getView is cast to the platform WebView so Robolectric's shadow can report calls made
		// through the X5 wrapper.
		assertFalse(shadowOf((android.webkit.WebView) webView.getView()).wasClearCacheCalled());
		assertEquals(WebSettings.LOAD_DEFAULT, webView.getSettings().getCacheMode());

		idleUntil(MANIFEST_SPLASH);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(GAME_URL, webView.getUrl());
	}

	// SDK init and game load
	@Test
	public void loadingDialogShowsDuringInitThenTheGameLoads() {
		Activity activity = launch();
		idleUntil(MANIFEST_SPLASH);

		// The first dialog shown is the loading one; by the time the game loads it has been
		// dismissed.
		Dialog loading = ShadowDialog.getShownDialogs().get(0);
		assertTrue(loading instanceof GameLoading);
		TextView message = loading.findViewById(R.id.game_loading_msg);
		assertEquals(activity.getString(R.string.app_init_loading), message.getText().toString());
		assertFalse(loading.isShowing());
		assertEquals(GAME_URL, webView(activity).getUrl());
		assertEquals(GAME_URL, shadowOf((android.webkit.WebView) webView(activity).getView()).getLastLoadedUrl());
	}

	@Test
	public void theOtherCopiesOfTheActivityLoadTheGameWithTheSameHelpersAndResources() {
		// Activity classes in other packages that must give the same splash, loading text and game
		// URL.
		List<Class<? extends Activity>> copies = Arrays.<Class<? extends Activity>>asList(
				com.lorbenia.wsth.resource.EwanGameActivity.class, com.ixsania.sk.ewan.EwanGameActivity.class);
		for (Class<? extends Activity> copy : copies) {
			Activity activity = launch(copy);
			View health = activity.findViewById(R.id.ewan_game_health_view);
			idleUntil(MANIFEST_SPLASH - 1);
			assertEquals(View.VISIBLE, health.getVisibility());
			idleUntil(MANIFEST_SPLASH);
			// Latest rather than first, since dialogs from earlier rounds stay in Robolectric's
			// shown list.
			Dialog loading = ShadowDialog.getLatestDialog();
			assertEquals(activity.getString(R.string.app_init_loading),
					((TextView) loading.findViewById(R.id.game_loading_msg)).getText().toString());
			assertEquals(copy.getName(), GAME_URL, webView(activity).getUrl());
		}
	}

	// Init errors
	@Test
	public void sdkInitFailureShowsARetryDialogAndRetryRunsInitAgain() throws Exception {
		Activity activity = launch();
		// An empty appId makes initSDK post onFail with the message appId is empty, which follows
		// the error prefix.
		setConfig(activity, "appId=", "signKey=key", "packetId=1", "gameUrl=" + GAME_URL);
		idleUntil(MANIFEST_SPLASH);

		AlertDialog dialog = shownAlert();
		assertEquals("提示", shadowOf(dialog).getTitle().toString());
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("初始化失败:"));
		// Not cancelable: the dialog stays until a button is pressed, and nothing has loaded yet.
		assertFalse(shadowOf(dialog).isCancelable());
		assertNull(webView(activity).getUrl());

		// Fixed before the click so the retry succeeds; its SDK result is posted to the main
		// looper and run by click's idle.
		setConfig(activity, "appId=1", "signKey=key", "packetId=1", "gameUrl=" + GAME_URL);
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertFalse(dialog.isShowing());
		assertEquals(GAME_URL, webView(activity).getUrl());
	}

	@Test
	public void missingGameUrlShowsTheLinkErrorAndExitLeavesTheApp() throws Exception {
		final Activity activity = launch();
		// Init succeeds, but neither the SDK, which hands back null, nor this config gives a URL,
		// which leads to the link error.
		setConfig(activity, "appId=1", "signKey=key", "packetId=1");
		idleUntil(MANIFEST_SPLASH);

		final AlertDialog dialog = shownAlert();
		assertEquals("初始化失败:获取链接失败,请稍后重试", shadowOf(dialog).getMessage().toString());
		assertExitsWithZero(new Runnable() {
			@Override
			public void run() {
				click(dialog, AlertDialog.BUTTON_NEUTRAL);
			}
		});
		assertWentHomeAndEnded(activity);
	}

	// Test URL, before the SDK's and the config's URL
	@Test
	public void testUrlFileIsLoadedInsteadOfTheGameUrl() throws Exception {
		// not the shared storage, where any app may write
		externalFile(Environment.getExternalStorageDirectory(), "superh5/url.txt", "http://localhost:8082/other.html");
		Activity shared = launch();
		idleUntil(MANIFEST_SPLASH);
		assertEquals(GAME_URL, webView(shared).getUrl());

		// Spaces and the trailing newline are trimmed, and this file wins over the config's URL.
		externalFile(app.getExternalFilesDir(null), "superh5/url.txt", "  http://localhost:8081/test.html \n");
		Activity activity = launch();
		idleUntil(MANIFEST_SPLASH);

		assertEquals("http://localhost:8081/test.html", webView(activity).getUrl());
		assertTrue(ShadowToast.getTextOfLatestToast().contains("http://localhost:8081/test.html"));
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
	}

	// Web view rules
	@Test
	public void webViewKeepsLinksRetriesFailuresOnceAndCancelsSslErrors() {
		Activity activity = launch();
		WebView webView = webView(activity);
		WebViewClient client = webView.getWebViewClient();

		// Returning true takes the load over from the view; the client then loads the URL itself
		// in the same view.
		assertTrue(client.shouldOverrideUrlLoading(webView, "http://localhost:8080/next.html"));
		assertEquals("http://localhost:8080/next.html", webView.getUrl());

		// a.html reloads on its first error but is left alone when it fails again right after (the
		// view stays on other.html), while a different URL, b.html, is reloaded.
		client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "down", "http://localhost:8080/a.html");
		assertEquals("http://localhost:8080/a.html", webView.getUrl());
		webView.loadUrl("http://localhost:8080/other.html");
		client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "down", "http://localhost:8080/a.html");
		assertEquals("http://localhost:8080/other.html", webView.getUrl());
		client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "down", "http://localhost:8080/b.html");
		assertEquals("http://localhost:8080/b.html", webView.getUrl());

		final List<String> calls = new ArrayList<String>();
		// The error is passed as null; the handler must see only cancel, never proceed.
		client.onReceivedSslError(webView, new SslErrorHandler() {
			@Override
			public void proceed() {
				calls.add("proceed");
			}

			@Override
			public void cancel() {
				calls.add("cancel");
			}
		}, null);
		assertEquals(Arrays.asList("cancel"), calls);
	}

	@Test
	public void javaScriptDialogsAreConfirmed() {
		WebView webView = webView(launch());
		WebChromeClient chrome = webView.getWebChromeClient();
		final List<String> calls = new ArrayList<String>();
		JsPromptResult result = new JsPromptResult() {
			@Override
			public void confirm(String value) {
				calls.add("confirm:" + value);
			}

			@Override
			public void cancel() {
				calls.add("cancel");
			}

			@Override
			public void confirm() {
				calls.add("confirm");
			}
		};
		// Each page dialog gets a plain confirm and is reported as handled; even the prompt gets
		// no typed value.
		assertTrue(chrome.onJsAlert(webView, GAME_URL, "hi", result));
		assertTrue(chrome.onJsConfirm(webView, GAME_URL, "ok?", result));
		assertTrue(chrome.onJsPrompt(webView, GAME_URL, "name?", "", result));
		assertEquals(Arrays.asList("confirm", "confirm", "confirm"), calls);
	}

	@Test
	public void sdkBridgeIsAddedAndDebugKeyTurnsOnDebugging() throws Exception {
		Activity plain = launch();
		assertSame(SuperH5SDK.getInstance().getJS2AndroidClient(),
				shadowOf((android.webkit.WebView) webView(plain).getView()).getJavascriptInterface("H5SdkListener"));
		// Logs pile up across launches, so this and the next check must stay false until the key
		// is in the app's folder.
		assertFalse(logs().contains("WebView调试模式"));

		externalFile(Environment.getExternalStorageDirectory(), "superh5/debugkey.bin", "");
		launch();
		assertFalse(logs().contains("WebView调试模式"));

		// Only a key in the app's own external files folder logs the debug-mode line.
		externalFile(app.getExternalFilesDir(null), "superh5/debugkey.bin", "");
		launch();
		assertTrue(logs().contains("WebView调试模式"));
	}

	// Back key
	@Test
	public void backKeyAsksBeforeLeavingAndCancelKeepsTheGame() {
		Activity activity = launch();
		idleUntil(MANIFEST_SPLASH);

		// showExitDialog calls onGamePopExitDialog straight away, so the game's own confirm dialog
		// is what appears.
		activity.onBackPressed();
		AlertDialog dialog = shownAlert();
		assertEquals("您确定要退出游戏吗?", shadowOf(dialog).getMessage().toString());
		click(dialog, AlertDialog.BUTTON_NEUTRAL);
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(GAME_URL, webView(activity).getUrl());
	}

	@Test
	public void backKeyConfirmLeavesTheApp() {
		Activity activity = launch();
		// Pressed before the splash ends, with no idling, the back key still asks.
		activity.onBackPressed();
		final AlertDialog dialog = shownAlert();
		assertExitsWithZero(new Runnable() {
			@Override
			public void run() {
				click(dialog, AlertDialog.BUTTON_POSITIVE);
			}
		});
		assertFalse(dialog.isShowing());
		assertWentHomeAndEnded(activity);
	}
}

/*
 * Starts the app as a launcher would: it asks the package manager for the activity that answers
 * the main/launcher intent and builds that class. It then lets ten seconds of main-looper time
 * pass and prints the application class, the loaded URL, any open alert dialog and the latest
 * toast. Last, it draws the window into a PNG; native graphics mode makes that drawing produce
 * real pixels rather than an empty bitmap.
 */
package com.selvidex.ewan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.tencent.smtt.sdk.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.List;

/**
 * The start: does what a phone's launcher does and no more. Run by name (see README); not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

	@Test
	public void launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
		// Takes the first match; with no launcher activity in the manifest, get(0) throws.
		String name = found.get(0).activityInfo.name;
		System.out.println("application: " + app.getClass().getName());
		System.out.println("launcher activity: " + name);

		Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class),
				main.setClassName(app, name)).setup().get();
		// Ten seconds covers the splash and the init result posted after it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

		WebView webView = activity.findViewById(R.id.ewan_game_webview);
		System.out.println("web view loaded: " + webView.getUrl());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / "
					+ ((TextView) dialog.findViewById(android.R.id.message)).getText());
		}
		if (ShadowToast.getLatestToast() != null) {
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}

		View window = activity.getWindow().getDecorView();
		// createBitmap rejects a zero width or height, so this relies on setup having laid the
		// window out.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		// Relative to the working directory; the target folder must already exist, or the stream
		// fails to open.
		File png = new File("target/screenshot.png");
		try (OutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + png.getAbsolutePath());
	}
}

/*
 * Checks start-up as a whole: the custom Application is in use, its X5 init logs its core and view
 * callbacks under the SuperH5 tag, and the game layout stacks the splash over the web view.
 */
package com.selvidex.ewan;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Start-up. X5 runs its init once a process, so this is the only test of its class: surefire gives each class a JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class GameApplicationTest {

	@Test
	public void startUpInitsX5OnAThreadAndOpensTheGameLayout() throws Exception {
		assertTrue(RuntimeEnvironment.getApplication() instanceof GameApplication);
		// Polls up to 200 times 50 ms, about 10 s of real time, since init runs on another thread;
		// each idle runs what it posts back to the main looper.
		for (int i = 0; i < 200 && !EwanGameActivityTest.logs().contains("initX5Environment onViewInitFinished: false"); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(EwanGameActivityTest.logs().contains("initX5Environment onCoreInitFinished"));
		assertTrue(EwanGameActivityTest.logs().contains("initX5Environment onViewInitFinished: false"));

		Activity activity = Robolectric.buildActivity(EwanGameActivity.class).setup().get();
		ViewGroup root = (ViewGroup) activity.findViewById(R.id.ewan_game_webview).getParent();
		// Later children draw on top, so the health view at index 1 covers the web view at index
		// 0.
		assertSame(activity.findViewById(R.id.ewan_game_webview), root.getChildAt(0));
		assertSame(activity.findViewById(R.id.ewan_game_health_view), root.getChildAt(1));
	}
}

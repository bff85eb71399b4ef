// Stand-in for the publisher's SuperH5 sign-in/billing SDK, which no registry serves. It is not a rebuild:
// there is no publisher server, so init only checks the settings it is given and hands back no game URL,
// the exit is left to the game's own dialog, and the lifecycle calls do nothing.
package cn.mibetia.superh5sdk.open;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import cn.mibetia.supersdk.open.SuperLogoutListener;

public class SuperH5SDK {

	private static final SuperH5SDK INSTANCE = new SuperH5SDK();

	/** The object that the page's script is given as its bridge to the SDK. */
	private final Object js2AndroidClient = new Object();

	public static SuperH5SDK getInstance() {
		return INSTANCE;
	}

	public void initSDK(Activity activity, cn.mibetia.supersdk.open.InitInfo info, final InitListener listener,
			SuperH5WebViewCallback webViewCallback) {
		final String missing = isEmpty(info.getAppId()) ? "appId"
				: isEmpty(info.getSignKey()) ? "signKey"
				: isEmpty(info.getPacketid()) ? "packetId" : null;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (missing != null) {
					listener.onFail(missing + " is empty");
				} else {
					listener.onSuccess(new InitInfo(null));
				}
			}
		});
	}

	public Object getJS2AndroidClient() {
		return js2AndroidClient;
	}

	public void showExitDialog(SuperLogoutListener listener) {
		listener.onGamePopExitDialog();
	}

	public void exitGame() {
	}

	public void onCreate(Activity activity) {
	}

	public void onStart(Activity activity) {
	}

	public void onRestart(Activity activity) {
	}

	public void onResume(Activity activity) {
	}

	public void onPause(Activity activity) {
	}

	public void onStop(Activity activity) {
	}

	public void onDestroy(Activity activity) {
	}

	public void onNewIntent(Activity activity, Intent intent) {
	}

	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
	}

	private static boolean isEmpty(String value) {
		return value == null || value.length() == 0;
	}
}

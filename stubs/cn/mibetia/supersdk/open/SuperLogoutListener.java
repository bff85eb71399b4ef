// Stand-in for the publisher's SuperH5 SDK (not served by any registry): the exit callbacks.
package cn.mibetia.supersdk.open;

public interface SuperLogoutListener {

	/** The SDK leaves the exit to the game's own dialog. */
	void onGamePopExitDialog();

	/** The SDK has confirmed the exit itself. */
	void onGameExit();
}

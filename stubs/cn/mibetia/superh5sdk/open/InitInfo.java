// Stand-in for the publisher's SuperH5 SDK (not served by any registry): what a successful init hands back.
package cn.mibetia.superh5sdk.open;

public class InitInfo {

	private final String url;

	public InitInfo(String url) {
		this.url = url;
	}

	/** The game URL that the publisher's server gives, or null. */
	public String getUrl() {
		return url;
	}
}

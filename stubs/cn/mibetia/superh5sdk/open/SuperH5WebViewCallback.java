// Stand-in for the publisher's SuperH5 SDK (not served by any registry): the SDK's request to load a URL.
package cn.mibetia.superh5sdk.open;

public interface SuperH5WebViewCallback {

	void onLoadUrl(String url);
}

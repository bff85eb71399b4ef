// Stand-in for the publisher's SuperH5 SDK (not served by any registry): the init result callbacks.
package cn.mibetia.superh5sdk.open;

public interface InitListener {

	void onSuccess(InitInfo initInfo);

	void onFail(String message);
}

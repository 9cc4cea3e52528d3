// Stand-in for QQ's SDK (com.tencent.tauth.IUiListener): the callback that QQ login, share and
// user-info requests answer on.
package com.tencent.tauth;

public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError error);

	void onCancel();
}

// Stand-in for Weibo's SDK (com.sina.weibo.sdk.auth.WeiboAuthListener): the callback that
// SsoHandler answers a Weibo authorisation on.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

import com.sina.weibo.sdk.exception.WeiboException;

public interface WeiboAuthListener {
	void onComplete(Bundle values);

	void onCancel();

	void onWeiboException(WeiboException e);
}

// Stand-in for Weibo's SDK (com.sina.weibo.sdk.api.share.IWeiboShareAPI): the app's handle on the
// Weibo app for sharing. See WeiboShareSDK for the Intents it sends and reads.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Intent;

public interface IWeiboShareAPI {
	boolean registerApp();

	boolean sendRequest(Activity activity, BaseRequest request);

	boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler);
}

// Stand-in for Weibo's SDK (com.sina.weibo.sdk.api.WeiboMultiMessage): the message of a Weibo
// share; its extras are those of its media object.
package com.sina.weibo.sdk.api;

import android.os.Bundle;

public class WeiboMultiMessage {
	public BaseMediaObject mediaObject;

	public void toBundle(Bundle bundle) {
		if (mediaObject != null) {
			mediaObject.toBundle(bundle);
		}
	}
}

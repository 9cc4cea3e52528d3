// Stand-in for Weibo's SDK (com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest): a share
// request; adds the message's extras to BaseRequest's.
package com.sina.weibo.sdk.api.share;

import android.os.Bundle;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class SendMultiMessageToWeiboRequest extends BaseRequest {
	public WeiboMultiMessage multiMessage;

	@Override
	public void toBundle(Bundle bundle) {
		super.toBundle(bundle);
		if (multiMessage != null) {
			multiMessage.toBundle(bundle);
		}
	}
}

// Stand-in for Weibo's SDK (com.sina.weibo.sdk.api.share.IWeiboHandler): holds the callback for
// the Weibo app's share answers.
package com.sina.weibo.sdk.api.share;

public interface IWeiboHandler {
	interface Response {
		void onResponse(BaseResponse response);
	}
}

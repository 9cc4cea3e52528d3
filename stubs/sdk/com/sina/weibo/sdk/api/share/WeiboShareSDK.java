// Stand-in for Weibo's SDK (com.sina.weibo.sdk.api.share.WeiboShareSDK): makes an
// IWeiboShareAPI that talks to the Weibo app by Intent.
//
// sendRequest (false before registerApp, or when no app takes the Intent) does
// activity.startActivity with action ACTION_SHARE and extras "weibo_app_key",
// "weibo_caller_package", "weibo_transaction", and the message's: "weibo_media_type" ("image"
// with "weibo_image_data", or "webpage" with "weibo_default_text"), "weibo_identify",
// "weibo_title", "weibo_description", "weibo_action_url", "weibo_thumb_data".
//
// The Weibo app answers with an Intent that reaches the caller's onNewIntent. handleWeiboResponse
// reads int "weibo_resp_err_code" (0 ok, 1 cancelled, 2 failed; its presence marks Weibo's
// answer), "weibo_resp_err_msg", "weibo_resp_transaction" into a BaseResponse and calls
// onResponse. Any other Intent gives false.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class WeiboShareSDK {
	public static final String ACTION_SHARE = "com.sina.weibo.sdk.action.SHARE";

	private WeiboShareSDK() {
	}

	public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
		return new WeiboShareApi(appKey);
	}

	private static class WeiboShareApi implements IWeiboShareAPI {
		private final String appKey;
		private boolean registered;

		WeiboShareApi(String appKey) {
			this.appKey = appKey;
		}

		@Override
		public boolean registerApp() {
			registered = true;
			return true;
		}

		@Override
		public boolean sendRequest(Activity activity, BaseRequest request) {
			if (!registered || activity == null || request == null) {
				return false;
			}
			Bundle extras = new Bundle();
			extras.putString("weibo_app_key", appKey);
			extras.putString("weibo_caller_package", activity.getPackageName());
			request.toBundle(extras);
			Intent intent = new Intent(ACTION_SHARE);
			intent.putExtras(extras);
			try {
				activity.startActivity(intent);
				return true;
			} catch (ActivityNotFoundException e) {
				return false;
			}
		}

		@Override
		public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
			if (intent == null || !intent.hasExtra("weibo_resp_err_code")) {
				return false;
			}
			BaseResponse response = new BaseResponse();
			response.errCode = intent.getIntExtra("weibo_resp_err_code", 2);
			response.errMsg = intent.getStringExtra("weibo_resp_err_msg");
			response.transaction = intent.getStringExtra("weibo_resp_transaction");
			if (handler != null) {
				handler.onResponse(response);
			}
			return true;
		}
	}
}

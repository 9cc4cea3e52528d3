// Stand-in for WeChat's SDK (com.tencent.mm.sdk.openapi.WXAPIFactory): makes an IWXAPI that talks
// to the WeChat app by Intent.
//
// sendReq (false before registerApp, or when no app takes the Intent) does startActivity on the
// context given to createWXAPI (adding FLAG_ACTIVITY_NEW_TASK if it is not an Activity) with
// action ACTION_REQUEST and extras "wx_app_id" (the registered app id), "wx_caller_package" and
// the request's own (BaseReq.toBundle): "wx_type" (1 sign-in, 2 share), "wx_transaction";
// sign-in: "wx_scope", "wx_state"; share: "wx_scene", "wx_title", "wx_description",
// "wx_thumb_data", "wx_media_type" ("image" with "wx_image_data", or "webpage" with
// "wx_webpage_url").
//
// The WeChat app answers with an Intent that opens the caller's WXEntryActivity (or reaches its
// onNewIntent). handleIntent reads: int "wx_resp_type" (1 -> SendAuth.Resp, 2 ->
// SendMessageToWX.Resp; its presence marks WeChat's answer), int "wx_err_code" (0 ok, non-zero
// failed, e.g. -2 cancelled), "wx_err_str", "wx_transaction", and for sign-in "wx_code",
// "wx_state"; then calls handler.onResp. Any other Intent gives false.
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public class WXAPIFactory {
	public static final String ACTION_REQUEST = "com.tencent.mm.sdk.REQUEST";

	private WXAPIFactory() {
	}

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new WXApi(context, appId);
	}

	private static class WXApi implements IWXAPI {
		private final Context context;
		private final String appId;
		private String registeredAppId;

		WXApi(Context context, String appId) {
			this.context = context;
			this.appId = appId;
		}

		@Override
		public boolean registerApp(String id) {
			registeredAppId = id != null ? id : appId;
			return true;
		}

		@Override
		public boolean sendReq(BaseReq req) {
			if (registeredAppId == null || req == null) {
				return false;
			}
			Bundle extras = new Bundle();
			extras.putString("wx_app_id", registeredAppId);
			extras.putString("wx_caller_package", context.getPackageName());
			req.toBundle(extras);
			Intent intent = new Intent(ACTION_REQUEST);
			intent.putExtras(extras);
			if (!(context instanceof Activity)) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			try {
				context.startActivity(intent);
				return true;
			} catch (ActivityNotFoundException e) {
				return false;
			}
		}

		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			if (intent == null || !intent.hasExtra("wx_resp_type")) {
				return false;
			}
			BaseResp resp;
			switch (intent.getIntExtra("wx_resp_type", 0)) {
			case SendAuth.TYPE:
				resp = new SendAuth.Resp();
				break;
			case SendMessageToWX.TYPE:
				resp = new SendMessageToWX.Resp();
				break;
			default:
				return false;
			}
			resp.fromBundle(intent.getExtras());
			if (handler != null) {
				handler.onResp(resp);
			}
			return true;
		}
	}
}

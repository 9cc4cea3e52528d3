// Stand-in for QQ's SDK (com.tencent.tauth.Tencent): hands login and share requests to the QQ
// app with startActivityForResult and turns the QQ app's activity result into IUiListener calls.
//
// Requests sent to the QQ app:
//   login: action ACTION_LOGIN, request code REQUEST_LOGIN (11101), extras "app_id", "scope".
//   share: action ACTION_SHARE, request code REQUEST_QQ_SHARE (10103), extra "app_id" plus every
//          entry of the params Bundle ("req_type", "title", "summary", "targetUrl", "imageUrl",
//          "cflag", ...) under its own name.
// Answers, passed back through onActivityResultData:
//   RESULT_CANCELED                                  -> onCancel()
//   int extra "error_code" non-zero (with String extras "error_msg", "error_detail")
//                                                    -> onError(UiError(error_code, ...))
//   String extra "response", a JSON object           -> onComplete(that JSONObject)
//   no answer Intent, or no/unparsable "response"    -> onError(UiError(-4, ...))
// A login answer's JSON carries "ret", "openid", "access_token", "expires_in" (seconds) and may
// carry a "profile" object ("nickname", "figureurl_qq_1", ...) that UserInfo later answers with.
package com.tencent.tauth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
	public static final int REQUEST_LOGIN = 11101;
	public static final int REQUEST_QQ_SHARE = 10103;
	public static final String ACTION_LOGIN = "com.tencent.mobileqq.sdk.LOGIN";
	public static final String ACTION_SHARE = "com.tencent.mobileqq.sdk.SHARE";
	public static final String EXTRA_APP_ID = "app_id";
	public static final String EXTRA_SCOPE = "scope";
	public static final String EXTRA_RESPONSE = "response";
	public static final String EXTRA_ERROR_CODE = "error_code";
	public static final String EXTRA_ERROR_MSG = "error_msg";
	public static final String EXTRA_ERROR_DETAIL = "error_detail";

	private final String appId;
	private final QQToken token;

	private Tencent(String appId) {
		this.appId = appId;
		this.token = new QQToken(appId);
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	public void login(Activity activity, String scope, IUiListener listener) {
		Intent intent = new Intent(ACTION_LOGIN);
		intent.putExtra(EXTRA_APP_ID, appId);
		intent.putExtra(EXTRA_SCOPE, scope);
		start(activity, intent, REQUEST_LOGIN, listener);
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		Intent intent = new Intent(ACTION_SHARE);
		if (params != null) {
			intent.putExtras(params);
		}
		intent.putExtra(EXTRA_APP_ID, appId);
		start(activity, intent, REQUEST_QQ_SHARE, listener);
	}

	private static void start(Activity activity, Intent intent, int requestCode, IUiListener listener) {
		try {
			activity.startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			if (listener != null) {
				listener.onError(new UiError(-6, "QQ app not installed", e.getMessage()));
			}
		}
	}

	public void setOpenId(String openId) {
		token.setOpenId(openId);
	}

	public String getOpenId() {
		return token.getOpenId();
	}

	public void setAccessToken(String accessToken, String expiresIn) {
		token.setAccessToken(accessToken, expiresIn);
	}

	public QQToken getQQToken() {
		return token;
	}

	/** Handles the QQ app's answers to REQUEST_LOGIN and REQUEST_QQ_SHARE; false for others. */
	public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
		if (requestCode != REQUEST_LOGIN && requestCode != REQUEST_QQ_SHARE) {
			return false;
		}
		if (listener == null) {
			return true;
		}
		if (resultCode == Activity.RESULT_CANCELED) {
			listener.onCancel();
			return true;
		}
		if (data == null) {
			listener.onError(new UiError(-4, "no answer from QQ", null));
			return true;
		}
		int errorCode = data.getIntExtra(EXTRA_ERROR_CODE, 0);
		if (errorCode != 0) {
			listener.onError(new UiError(errorCode, data.getStringExtra(EXTRA_ERROR_MSG), data.getStringExtra(EXTRA_ERROR_DETAIL)));
			return true;
		}
		String raw = data.getStringExtra(EXTRA_RESPONSE);
		JSONObject response;
		try {
			if (raw == null) {
				throw new JSONException("no response");
			}
			response = new JSONObject(raw);
		} catch (JSONException e) {
			listener.onError(new UiError(-4, "bad answer from QQ", raw));
			return true;
		}
		if (requestCode == REQUEST_LOGIN) {
			JSONObject profile = response.optJSONObject("profile");
			String accessToken = response.optString("access_token", "");
			if (profile != null && accessToken.length() > 0) {
				UserInfo.rememberProfile(accessToken, profile);
			}
		}
		listener.onComplete(response);
		return true;
	}
}

// Stand-in for Weibo's SDK (com.sina.weibo.sdk.auth.sso.SsoHandler): asks the Weibo app to
// authorise the app and turns its activity result into WeiboAuthListener calls.
//
// authorizeClientSso does startActivityForResult with action ACTION_AUTHORIZE, request code
// REQUEST_CODE (32973), extras "weibo_app_key", "weibo_redirect_url", "weibo_scope",
// "weibo_caller_package" (no app to take it -> onWeiboException).
// authorizeCallBack handles only REQUEST_CODE: RESULT_CANCELED -> onCancel(); an answer Intent
// with String extra "error" (and optional "error_description") -> onWeiboException; no answer
// Intent -> onWeiboException; otherwise onComplete(the answer's extras), which carry "uid",
// "access_token" and "expires_in" (seconds).
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

public class SsoHandler {
	public static final int REQUEST_CODE = 32973;
	public static final String ACTION_AUTHORIZE = "com.sina.weibo.sdk.action.AUTHORIZE";

	private final Activity activity;
	private final AuthInfo authInfo;
	private WeiboAuthListener listener;

	public SsoHandler(Activity activity, AuthInfo authInfo) {
		this.activity = activity;
		this.authInfo = authInfo;
	}

	public void authorizeClientSso(WeiboAuthListener listener) {
		this.listener = listener;
		Intent intent = new Intent(ACTION_AUTHORIZE);
		intent.putExtra("weibo_app_key", authInfo.getAppKey());
		intent.putExtra("weibo_redirect_url", authInfo.getRedirectUrl());
		intent.putExtra("weibo_scope", authInfo.getScope());
		intent.putExtra("weibo_caller_package", activity.getPackageName());
		try {
			activity.startActivityForResult(intent, REQUEST_CODE);
		} catch (ActivityNotFoundException e) {
			this.listener = null;
			listener.onWeiboException(new WeiboException("Weibo app not installed"));
		}
	}

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_CODE || listener == null) {
			return;
		}
		WeiboAuthListener l = listener;
		listener = null;
		if (resultCode == Activity.RESULT_CANCELED) {
			l.onCancel();
		} else if (data == null) {
			l.onWeiboException(new WeiboException("no answer from Weibo"));
		} else if (data.getStringExtra("error") != null) {
			String description = data.getStringExtra("error_description");
			String error = data.getStringExtra("error");
			l.onWeiboException(new WeiboException(description == null ? error : error + ": " + description));
		} else {
			Bundle values = data.getExtras();
			l.onComplete(values != null ? values : new Bundle());
		}
	}
}

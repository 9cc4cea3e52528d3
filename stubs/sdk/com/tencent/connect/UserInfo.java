// Stand-in for QQ's SDK (com.tencent.connect.UserInfo): getUserInfo answers with the "profile"
// object that the QQ app's login answer carried for this token's access token (Tencent remembers
// it when onActivityResultData handles the login answer), e.g. {"nickname":..,
// "figureurl_qq_1":..}. With no token, an expired token or no remembered profile it answers
// onError instead.
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
	private static final Map<String, String> PROFILES = new HashMap<String, String>();

	private final QQToken token;

	public UserInfo(Context context, QQToken token) {
		this.token = token;
	}

	/** Called by Tencent for each login answer that carries an access token and a profile. */
	public static void rememberProfile(String accessToken, JSONObject profile) {
		synchronized (PROFILES) {
			PROFILES.put(accessToken, profile.toString());
		}
	}

	public void getUserInfo(IUiListener listener) {
		if (token == null || !token.isSessionValid()) {
			listener.onError(new UiError(-1, "no valid access token", "sign in to QQ first"));
			return;
		}
		String profile;
		synchronized (PROFILES) {
			profile = PROFILES.get(token.getAccessToken());
		}
		if (profile == null) {
			listener.onError(new UiError(-2, "no profile", "the QQ login answer carried no profile for this token"));
			return;
		}
		try {
			listener.onComplete(new JSONObject(profile));
		} catch (JSONException e) {
			listener.onError(new UiError(-3, "bad profile", profile));
		}
	}
}

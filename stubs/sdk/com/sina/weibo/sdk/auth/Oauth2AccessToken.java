// Stand-in for Weibo's SDK (com.sina.weibo.sdk.auth.Oauth2AccessToken): a Weibo access token read
// from the authorisation answer's "uid", "access_token" and "expires_in" (seconds from now, as a
// String or a number). It is valid while the token is non-empty and not expired.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

public class Oauth2AccessToken {
	private String uid = "";
	private String token = "";
	private long expiresTime;

	public static Oauth2AccessToken parseAccessToken(Bundle bundle) {
		Oauth2AccessToken accessToken = new Oauth2AccessToken();
		if (bundle != null) {
			accessToken.uid = text(bundle.get("uid"));
			accessToken.token = text(bundle.get("access_token"));
			long seconds;
			try {
				seconds = Long.parseLong(text(bundle.get("expires_in")).trim());
			} catch (NumberFormatException e) {
				seconds = 0;
			}
			accessToken.expiresTime = System.currentTimeMillis() + seconds * 1000L;
		}
		return accessToken;
	}

	private static String text(Object value) {
		return value == null ? "" : String.valueOf(value);
	}

	public boolean isSessionValid() {
		return token.length() > 0 && System.currentTimeMillis() < expiresTime;
	}

	public String getUid() {
		return uid;
	}

	public String getToken() {
		return token;
	}

	public long getExpiresTime() {
		return expiresTime;
	}
}

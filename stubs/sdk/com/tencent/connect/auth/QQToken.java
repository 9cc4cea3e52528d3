// Stand-in for QQ's SDK (com.tencent.connect.auth.QQToken): the app id, open id and access token
// of a QQ sign-in. The token counts as expired once expires_in seconds (as given to
// setAccessToken) have passed; an expires_in that is not a number counts as already expired.
package com.tencent.connect.auth;

public class QQToken {
	private final String appId;
	private String openId;
	private String accessToken;
	private long expiresAtMillis;

	public QQToken(String appId) {
		this.appId = appId;
	}

	public String getAppId() {
		return appId;
	}

	public String getOpenId() {
		return openId;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken, String expiresIn) {
		this.accessToken = accessToken;
		long seconds;
		try {
			seconds = Long.parseLong(expiresIn.trim());
		} catch (RuntimeException e) {
			seconds = 0;
		}
		expiresAtMillis = System.currentTimeMillis() + seconds * 1000L;
	}

	public boolean isSessionValid() {
		return accessToken != null && accessToken.length() > 0 && System.currentTimeMillis() < expiresAtMillis;
	}
}

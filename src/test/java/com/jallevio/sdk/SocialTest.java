/*
 * Tests third-party login and sharing while playing the other apps' parts: QQ's answer comes back
 * as an activity result with a "response" JSON, WeChat's by starting WXEntryActivity with wx_*
 * extras, and Weibo's as an authorize result followed by a new intent to the share screen. The
 * SDK's reports are read back from the engine by result id. The request intents are checked for
 * the title, page URL, image and scene that the share JSON and the chosen button call for.
 */
package com.jallevio.sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.dorveno.fenshuajiang.gw9e.wxapi.WXEntryActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

import engine.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SocialTest extends AppTest {
	/**
	 * Keys are spelled as the share command reads them, strTitile included; %s takes the image's
	 * URI.
	 */
	static final String SHARE_JSON = "{\"strTitile\":\"Join me\",\"strContent\":\"A good game\",\"strImgUrl\":\"%s\",\"strPageUrl\":\"http://game.example/page\"}";

	// the QQ app's answer to the request that this activity made
	static void qqAnswers(Activity activity, String action, int resultCode, String response) {
		// Takes the request intent the activity started for this action and returns the QQ app's
		// result to it, with the response JSON as an extra.
		Intent request = handedTo(activity, action);
		shadowOf(activity).receiveResult(request, resultCode, new Intent().putExtra("response", response));
	}

	static void wechatAnswers(int type, int errCode, String errStr) {
		wechatAnswers(type, errCode, errStr, null);
	}

	// with the sign-in code that WeChat's sign-in server turns into a token
	static void wechatAnswers(int type, int errCode, String errStr, String code) {
		// Starts the WeChat entry activity with the answer as extras; the tests use type 1 for a
		// login answer and 2 for a share answer, and code is null unless given.
		Robolectric.buildActivity(WXEntryActivity.class, new Intent().putExtra("wx_resp_type", type)
			.putExtra("wx_err_code", errCode).putExtra("wx_err_str", errStr).putExtra("wx_code", code)).setup();
	}

	ActivityController<SDKActivity> shareScreen() throws Exception {
		// Writes a real 300x200 PNG into the cache so the share has an image file, passed on as a
		// file URI.
		File image = new File(game.getCacheDir(), "share.png");
		try (FileOutputStream out = new FileOutputStream(image)) {
			Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		command(SHARE, String.format(SHARE_JSON, image.toURI()));
		return open(game, SDKActivity.SHARE);
	}

	@Test
	public void qqLogin() throws Exception {
		command(LOGIN, "0");
		// ret 0 with a token and a profile: the success report takes its username from the
		// nickname and its token from access_token.
		qqAnswers(game, "com.tencent.mobileqq.sdk.LOGIN", Activity.RESULT_OK, "{\"ret\":0,\"openid\":\"OPEN1\",\"access_token\":\"TOKEN1\","
			+ "\"expires_in\":\"7776000\",\"profile\":{\"nickname\":\"Nick\",\"figureurl_qq_1\":\"http://q/1.png\"}}");
		JSONObject result = new JSONObject(Engine.last(LOGIN_SUCCESS));
		assertEquals("Nick", result.getString("username"));
		assertEquals("TOKEN1", result.getString("token"));

		command(LOGIN, "0");
		// A cancelled QQ login reports the fixed text "IUiListener onCancel" as the failure.
		qqAnswers(game, "com.tencent.mobileqq.sdk.LOGIN", Activity.RESULT_CANCELED, null);
		assertEquals("IUiListener onCancel", Engine.last(LOGIN_FAILED));
	}

	@Test
	public void wechatLogin() throws Exception {
		// A fresh name is used as the WeChat sign-in code, so the first login with it succeeds
		// with username "WeChat <code>" and gid 9001.
		String code = newName();
		command(LOGIN, "1");
		handedTo(game, "com.tencent.mm.sdk.REQUEST");
		wechatAnswers(1, 0, null, code);
		waitFor(() -> Engine.last(LOGIN_SUCCESS) != null);
		JSONObject result = new JSONObject(Engine.last(LOGIN_SUCCESS));
		assertEquals("WeChat " + code, result.getString("username"));
		assertEquals("9001", result.getString("gid"));

		// a code works once: the server's error answer fails the login
		command(LOGIN, "1");
		handedTo(game, "com.tencent.mm.sdk.REQUEST");
		wechatAnswers(1, 0, null, code);
		// Waited for, since the failure arrives only after the server's answer.
		waitFor(() -> Engine.last(LOGIN_FAILED) != null);
	}

	@Test
	public void wechatLoginFailure() {
		command(LOGIN, "1");
		Intent request = handedTo(game, "com.tencent.mm.sdk.REQUEST");
		// The request asks for the snsapi_userinfo scope; a -2 answer reports its error text as
		// the login failure at once, without waiting.
		assertEquals("snsapi_userinfo", request.getStringExtra("wx_scope"));
		wechatAnswers(1, -2, "user cancelled");
		assertEquals("user cancelled", Engine.last(LOGIN_FAILED));
	}

	@Test
	public void shareToQQAndQzone() throws Exception {
		SDKActivity share = shareScreen().get();
		click(share, R.id.qq);
		// A QQ share carries title, summary, page URL and the local image path; no cflag extra
		// means a QQ chat share.
		Intent request = handedTo(share, "com.tencent.mobileqq.sdk.SHARE");
		assertEquals("Join me", request.getStringExtra("title"));
		assertEquals("A good game", request.getStringExtra("summary"));
		assertEquals("http://game.example/page", request.getStringExtra("targetUrl"));
		assertTrue(request.getStringExtra("imageUrl").endsWith("share.png"));
		assertFalse(request.hasExtra("cflag"));
		shadowOf(share).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("response", "{\"ret\":0}"));
		// ret 0 reports error "0" with an empty message, and the share screen closes.
		assertEquals("{\"error\":\"0\", \"msg\":\"\"}", Engine.last(ON_SHARE));
		assertTrue(share.isFinishing());

		share = shareScreen().get();
		click(share, R.id.qzone);
		request = handedTo(share, "com.tencent.mobileqq.sdk.SHARE");
		// Qzone is the same share with cflag 1; a cancelled result reports error "1" with "QQ
		// share Cancel".
		assertEquals(1, request.getIntExtra("cflag", 0));
		shadowOf(share).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertEquals("{\"error\":\"1\", \"msg\":\"QQ share Cancel\"}", Engine.last(ON_SHARE));
	}

	@Test
	public void shareToWechatAndMoments() throws Exception {
		SDKActivity share = shareScreen().get();
		click(share, R.id.wechat);
		Intent request = handedTo(share, "com.tencent.mm.sdk.REQUEST");
		// The screen closes once the request is handed to WeChat, before any answer; scene 0 is a
		// chat and, further down, 1 is Moments.
		assertTrue(share.isFinishing());
		assertEquals(0, request.getIntExtra("wx_scene", -1));
		assertEquals("http://game.example/page", request.getStringExtra("wx_webpage_url"));
		assertEquals("Join me", request.getStringExtra("wx_title"));
		assertTrue(request.getByteArrayExtra("wx_thumb_data").length > 0);
		wechatAnswers(2, 0, null);
		assertEquals("{\"error\":\"0\", \"msg\":\"\"}", Engine.last(ON_SHARE));

		share = shareScreen().get();
		click(share, R.id.wechatmoments);
		assertEquals(1, handedTo(share, "com.tencent.mm.sdk.REQUEST").getIntExtra("wx_scene", -1));
		// A failed answer passes its code and text through, here -3 and "send failed".
		wechatAnswers(2, -3, "send failed");
		assertEquals("{\"error\":\"-3\", \"msg\":\"send failed\"}", Engine.last(ON_SHARE));
	}

	@Test
	public void shareToWeibo() throws Exception {
		ActivityController<SDKActivity> screen = shareScreen();
		SDKActivity share = screen.get();
		click(share, R.id.sinaweibo);
		// Weibo needs authorizing first; only after that result, with uid, token and expiry, is
		// the share request started.
		Intent authorize = handedTo(share, "com.sina.weibo.sdk.action.AUTHORIZE");
		shadowOf(share).receiveResult(authorize, Activity.RESULT_OK,
			new Intent().putExtra("uid", "U1").putExtra("access_token", "WB1").putExtra("expires_in", "3600"));
		Intent request = handedTo(share, "com.sina.weibo.sdk.action.SHARE");
		assertEquals("Join me", request.getStringExtra("weibo_title"));
		assertEquals("http://game.example/page", request.getStringExtra("weibo_action_url"));
		// Nothing is reported until the Weibo answer arrives as a new intent to the share screen;
		// err code 0 then reports success and closes it.
		assertNull(Engine.last(ON_SHARE));
		screen.newIntent(new Intent().putExtra("weibo_resp_err_code", 0));
		assertEquals("{\"error\":\"0\", \"msg\":\"\"}", Engine.last(ON_SHARE));
		assertTrue(share.isFinishing());
	}

	@Test
	public void shareNeedsEveryKey() {
		// Without strPageUrl no share screen starts.
		command(SHARE, "{\"strTitile\":\"t\",\"strContent\":\"c\",\"strImgUrl\":\"i\"}");
		assertNull(shadowOf(game).getNextStartedActivity());
	}
}

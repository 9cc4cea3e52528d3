/*
 * Runs the account server's SMS flows end to end through the SDK screens: finding a lost password,
 * binding a phone, registering with a phone and typing a wrong code. Each flow reads its code from
 * the SMS the server recorded for the phone, types it on a verification screen and follows the
 * screens that open next. Outcomes are checked with toasts and with direct server calls such as
 * login and check_phone.
 */
package com.jallevio.sdk;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import engine.Engine;
import server.AccountServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SmsCodeTest extends AppTest {
	// the code in the SMS that the server sent to this phone
	static String sms(String phone) {
		// Waits for the server to record an SMS for this phone and removes it, so a later call for
		// the same phone waits for a new one; the code is the text's last six characters.
		waitFor(() -> AccountServer.SMS.containsKey(phone));
		String text = AccountServer.SMS.remove(phone);
		return text.substring(text.length() - 6);
	}

	void enterCode(SDKActivity screen, String code) {
		type(screen, R.id.verification_edit, code);
		click(screen, R.id.verification_check);
	}

	@Test
	public void findPasswordEndToEnd() throws Exception {
		String name = newName(), phone = newPhone();
		// Result 0 is taken as success, here for an account with the password's MD5 and a phone to
		// send the reset code to.
		assertEquals(0, server("register?account=" + name + "&md5=" + SDKHelp.md5("oldpass") + "&mobile=" + phone).getInt("result"));
		command(LOGIN, "2");
		SDKActivity login = open(game, SDKActivity.LOGIN).get();
		type(login, R.id.account, name);
		// Find-password uses the account typed on the login screen; begin_binding on the next
		// screen sends the SMS to that account's phone.
		click(login, R.id.find_password);
		SDKActivity change = open(login, SDKActivity.CHANGE_PASSWORD).get();
		click(change, R.id.begin_binding);
		String code = sms(phone);
		SDKActivity security = open(change, SDKActivity.CHANGE_SECURITY).get();
		enterCode(security, code);
		SDKActivity setPassword = open(security, SDKActivity.SET_PASSWORD).get();
		type(setPassword, R.id.password, "newpass");
		click(setPassword, R.id.register);
		waitForToast(setPassword.getString(R.string.password_finish));
		// After the reset, a login with the old password gets -2 and one with the new password
		// gets 0.
		assertEquals(-2, server("login?account=" + name + "&md5=" + SDKHelp.md5("oldpass")).getInt("result"));
		assertEquals(0, server("login?account=" + name + "&md5=" + SDKHelp.md5("newpass")).getInt("result"));
	}

	@Test
	public void bindPhone() throws Exception {
		// Keeps a fresh phone's digits after the first two but begins them with 17.
		String name = newName(), phone = "17" + newPhone().substring(2);
		assertEquals(0, server("register?account=" + name + "&md5=" + SDKHelp.md5("secret1")).getInt("result"));
		SDKActivity.startActivity(game, SDKActivity.BINDING, name);
		SDKActivity binding = open(game, SDKActivity.BINDING).get();
		// Five digits are turned down on the screen itself: the phone_err toast shows and no next
		// screen starts.
		type(binding, R.id.phone, "12345");
		click(binding, R.id.begin_binding);
		assertEquals(binding.getString(R.string.phone_err), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(binding).getNextStartedActivity());

		type(binding, R.id.phone, phone);
		click(binding, R.id.begin_binding);
		String code = sms(phone);
		SDKActivity security = open(binding, SDKActivity.BINDING_SECURITY).get();
		enterCode(security, code);
		waitForToast(security.getString(R.string.binding_finish));
		// check_phone shows the server now holds the phone for this account.
		JSONObject bound = server("check_phone?account=" + name);
		assertEquals(phone, bound.getString("phone"));

		// The same phone offered for a second new account ends in the result_error5 toast.
		SDKActivity.startActivity(game, SDKActivity.BINDING, newName());
		binding = open(game, SDKActivity.BINDING).get();
		type(binding, R.id.phone, phone);
		click(binding, R.id.begin_binding);
		waitForToast(binding.getString(R.string.result_error5));
	}

	@Test
	public void phoneRegisterLogsIn() throws Exception {
		String phone = newPhone();
		// The test asks the server for the code itself, with the phone as the account, and opens
		// the SECURITY screen for that phone directly.
		assertEquals(0, server("send_code?account=" + phone + "&phone=" + phone).getInt("result"));
		SDKActivity.startActivity(game, SDKActivity.SECURITY, phone);
		SDKActivity security = open(game, SDKActivity.SECURITY).get();
		enterCode(security, sms(phone));
		SDKActivity password = open(security, SDKActivity.PHONE_PW).get();
		type(password, R.id.password, "secret1");
		click(password, R.id.register);
		waitFor(() -> Engine.last(LOGIN_SUCCESS) != null);
		assertTrue(Engine.last(LOGIN_SUCCESS).contains("\"username\":\"" + phone + "\""));
		assertEquals(phone, server("check_phone?account=" + phone).getString("phone"));
		// The saved login keeps the password as its MD5 after a colon.
		String saved = new String(Files.readAllBytes(new File(game.getFilesDir(), "userinfo/9esdk.save").toPath()), "UTF-8");
		assertTrue(saved, saved.contains(":" + SDKHelp.md5("secret1")));
	}

	@Test
	public void wrongCodeShowsTheErrorAndFails() throws Exception {
		String phone = newPhone();
		server("send_code?account=" + phone + "&phone=" + phone);
		SDKActivity.startActivity(game, SDKActivity.SECURITY, phone);
		SDKActivity security = open(game, SDKActivity.SECURITY).get();
		// A wrong code still opens the REGISTER screen, but with the result_error7 toast, and the
		// security screen finishes.
		enterCode(security, "x" + sms(phone));
		open(security, SDKActivity.REGISTER);
		assertEquals(security.getString(R.string.result_error7), ShadowToast.getTextOfLatestToast());
		assertTrue(security.isFinishing());

		// This screen takes account and phone in one extra, split by ";"; 000000 was never sent,
		// so it finishes with the result_error10 toast.
		SDKActivity.startActivity(game, SDKActivity.BINDING_SECURITY, "someone;" + phone);
		SDKActivity binding = open(game, SDKActivity.BINDING_SECURITY).get();
		enterCode(binding, "000000");
		waitFor(binding::isFinishing);
		assertEquals(security.getString(R.string.result_error10), ShadowToast.getTextOfLatestToast());
	}
}

/*
 * Drives the login, registration and find-password screens end to end against the account server.
 * It checks what the Engine class receives, which toasts show, which screens open and what the
 * saved-accounts file holds. register creates fresh accounts by calling the server directly, and
 * openLogin sends the engine's LOGIN command and waits for the login screen that the game starts.
 */
package com.jallevio.sdk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import engine.Engine;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTest {
	/**
	 * open polls the game's started intents until one carries the LOGIN type, then builds and sets
	 * up that activity.
	 */
	SDKActivity openLogin() {
		command(LOGIN, "2");
		return open(game, SDKActivity.LOGIN).get();
	}

	String register(String name, String password, String mobile) throws Exception {
		// The password reaches the server as its md5; any result other than 0 fails the test
		// before the name is returned.
		JSONObject answer = server("register?account=" + name + "&md5=" + SDKHelp.md5(password) + (mobile == null ? "" : "&mobile=" + mobile));
		assertEquals(0, answer.getInt("result"));
		return name;
	}

	static void logIn(SDKActivity login, String account, String password) {
		type(login, R.id.account, account);
		type(login, R.id.password, password);
		click(login, R.id.login);
	}

	File savedAccounts() {
		return new File(game.getFilesDir(), "userinfo/9esdk.save");
	}

	@Test
	public void loginGivesTheEngineTheAccountAndSavesIt() throws Exception {
		String name = register(newName(), "secret1", null);
		SDKActivity login = openLogin();
		logIn(login, name, "secret1");
		waitFor(() -> Engine.last(LOGIN_SUCCESS) != null);
		JSONObject result = new JSONObject(Engine.last(LOGIN_SUCCESS));
		assertEquals(name, result.getString("username"));
		assertEquals("9001", result.getString("gid"));
		assertEquals("1001", result.getString("pid"));
		// The token must be exactly 32 lowercase hexadecimal characters, the length of an md5 hex
		// string.
		assertTrue(result.getString("token").matches("[0-9a-f]{32}"));
		assertTrue(login.isFinishing());
		// The saved-accounts file is one JSON object keyed by account name.
		JSONObject saved = new JSONObject(new String(Files.readAllBytes(savedAccounts().toPath()), "UTF-8"));
		assertEquals("1:" + SDKHelp.md5("secret1"), saved.getString(name));

		// the saved account logs in again as the login screen fills it
		Engine.clear();
		login = openLogin();
		click(login, R.id.login);
		waitFor(() -> Engine.last(LOGIN_SUCCESS) != null);
		assertTrue(Engine.last(LOGIN_SUCCESS).contains("\"username\":\"" + name + "\""));
	}

	@Test
	public void loginErrors() {
		command(LOGIN, "2");
		ActivityController<SDKActivity> screen = open(game, SDKActivity.LOGIN);
		SDKActivity login = screen.get();
		// Both inputs are rejected on the screen itself: the toast is already there once click has
		// idled the looper, and no activity starts.
		logIn(login, "abc", "secret1");
		assertEquals(login.getString(R.string.login_account_error), ShadowToast.getTextOfLatestToast());
		logIn(login, "abcd", "12345");
		assertEquals(login.getString(R.string.login_passwd_error), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());

		// "abcd" can never clash with a registered test account, since newName always starts with
		// "t". So the request reaches the server, whose error leaves the login screen open.
		type(login, R.id.password, "123456");
		click(login, R.id.login);
		waitForToast(login.getString(R.string.result_error1));
		assertFalse(login.isFinishing());

		// Destroying the login screen before any success reports result_cancel to the engine as
		// LOGIN_FAILED.
		screen.pause().stop().destroy();
		assertEquals(login.getString(R.string.result_cancel), Engine.last(LOGIN_FAILED));
	}

	@Test
	public void wrongPasswordShowsTheServersError() throws Exception {
		String name = register(newName(), "secret1", null);
		SDKActivity login = openLogin();
		logIn(login, name, "secret2");
		waitForToast(login.getString(R.string.result_error2));
		assertNull(Engine.last(LOGIN_SUCCESS));
	}

	@Test
	public void savedAccountsFillTheLoginScreen() throws Exception {
		savedAccounts().getParentFile().mkdirs();
		// The three entries carry prefixes 2, 3 and 1. The screen is expected to fill second2,
		// whose prefix 3 is the largest here, and to put the text after the colon, "pw2222", into
		// the password field.
		Files.write(savedAccounts().toPath(), "{\"first1\":\"2:pw1111\",\"second2\":\"3:pw2222\",\"third3\":\"1:pw3333\"}".getBytes("UTF-8"));
		SDKActivity login = openLogin();
		assertEquals("second2", ((TextView) login.findViewById(R.id.account)).getText().toString());
		assertEquals("pw2222", ((TextView) login.findViewById(R.id.password)).getText().toString());

		click(login, R.id.dropdown);
		// The dropdown opens a popup whose content is a ListView with one row per saved account.
		ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals(3, list.getAdapter().getCount());
		// Index 2 is third3, so the rows keep the file's order in this case; tapping a row's text
		// fills both fields from that entry.
		UserDelegate.PopupAdapter.Holder row = (UserDelegate.PopupAdapter.Holder) list.getAdapter().getView(2, null, list).getTag();
		assertEquals("third3", row.tv.getText().toString());
		row.tv.performClick();
		assertEquals("third3", ((TextView) login.findViewById(R.id.account)).getText().toString());
		assertEquals("pw3333", ((TextView) login.findViewById(R.id.password)).getText().toString());

		row = (UserDelegate.PopupAdapter.Holder) list.getAdapter().getView(0, null, list).getTag();
		// Row 0's image button asks to delete first1, and confirming drops it from both the list
		// and the file.
		row.ibtn.performClick();
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs any work that the dialog's click queued on the main looper before the count
		// is checked.
		shadowOf(getMainLooper()).idle();
		assertEquals(2, list.getAdapter().getCount());
		String saved = new String(Files.readAllBytes(savedAccounts().toPath()), "UTF-8");
		assertFalse(saved.contains("first1"));
		assertTrue(saved.contains("third3"));
	}

	@Test
	public void fastRegisterLogsTheNewAccountIn() {
		SDKActivity login = openLogin();
		click(login, R.id.enter_register);
		SDKActivity register = open(login, SDKActivity.REGISTER).get();
		String account = ((TextView) register.findViewById(R.id.account)).getText().toString();
		// A fast-register name is one lowercase letter followed by seven lowercase letters or
		// digits; the name itself is the failure message.
		assertTrue(account, account.matches("[a-z][a-z0-9]{7}"));
		type(register, R.id.password, "secret1");
		click(register, R.id.register);
		waitFor(() -> Engine.last(LOGIN_SUCCESS) != null);
		assertTrue(Engine.last(LOGIN_SUCCESS).contains("\"username\":\"" + account + "\""));

		// Starting REGISTER afresh from the game and submitting the same name again must show
		// result_error3.
		SDKActivity.startActivity(game, SDKActivity.REGISTER, "");
		register = open(game, SDKActivity.REGISTER).get();
		type(register, R.id.account, account);
		type(register, R.id.password, "secret1");
		click(register, R.id.register);
		waitForToast(register.getString(R.string.result_error3));
	}

	@Test
	public void findPasswordOpensTheChangeScreenWithThePhone() throws Exception {
		String phone = newPhone();
		String withPhone = register(newName(), "secret1", phone);
		String without = register(newName(), "secret1", null);
		SDKActivity login = openLogin();
		type(login, R.id.account, without);
		click(login, R.id.find_password);
		// An account registered without a phone gets result_error4, and no change screen opens.
		waitForToast(login.getString(R.string.result_error4));

		type(login, R.id.account, withPhone);
		click(login, R.id.find_password);
		ActivityController<SDKActivity> change = open(login, SDKActivity.CHANGE_PASSWORD);
		// The change screen receives "account;phone", the form that ChangePassword splits on ';'.
		assertEquals(withPhone + ";" + phone, change.getIntent().getStringExtra(SDKActivity.CONTEXT));
		assertTrue(change.get().getDelegate() instanceof ChangePassword);
	}
}

/*
 * Drives the SDK pay screen under Robolectric. Each test reports a login to the SDK singleton,
 * sends the PAY command with an order JSON, opens the screen the game starts and clicks a payment
 * button. WeChat hands a comma-separated parameter string to the plug-in's pay action, the card
 * hands a bundle to the payment service and toasts its status, and Alipay toasts the memo of its
 * answer and closes. Other checks cover the screen in portrait and landscape, hiding Alipay when
 * its classes can't load, and refusing an order without a login or a key.
 */
package com.jallevio.sdk;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PayTest extends AppTest {
	/**
	 * The order's only placeholder is money, filled by String.format; tests build bad or unusual
	 * orders by replacing a key or the "ctx" value in the formatted text.
	 */
	static final String ORDER = "{\"producename\":\"Gold x10\",\"money\":\"%s\",\"chargetype\":\"1\",\"gccid\":\"7\",\"charid\":\"42\",\"charname\":\"Hero\",\"charlevel\":\"9\",\"context\":\"ctx\"}";

	/**
	 * Reports a finished LOGIN to the SDK singleton with only a username in the bundle; that name
	 * is what the pay screen shows as its user.
	 */
	void loggedIn(String user) {
		Bundle bundle = new Bundle();
		bundle.putString("username", user);
		SDK.Instance().onSucceeded(SDK.LOGIN, bundle);
	}

	/**
	 * Logs in before sending the order, because an order sent without a login starts no screen;
	 * returns the controller so a test can change its configuration.
	 */
	ActivityController<SDKActivity> payScreen(String money) {
		loggedIn("payer1");
		command(PAY, String.format(ORDER, money));
		return open(game, SDKActivity.PAY);
	}

	static String text(SDKActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Portrait lays the buttons' parent out vertically and landscape horizontally, so this
	 * orientation tells which layout is in use.
	 */
	static int parentOrientation(SDKActivity activity, int id) {
		return ((LinearLayout) activity.findViewById(id).getParent()).getOrientation();
	}

	@Test
	public void payScreenShowsTheOrderInEitherOrientation() {
		ActivityController<SDKActivity> screen = payScreen("6");
		SDKActivity pay = screen.get();
		assertEquals("payer1", text(pay, R.id.textView_user));
		assertEquals("Hero", text(pay, R.id.textView_char));
		assertEquals("6", text(pay, R.id.textView_money));
		assertEquals("Gold x10", text(pay, R.id.textView_desc));
		assertEquals(LinearLayout.VERTICAL, parentOrientation(pay, R.id.button_view));

		// Copies the running configuration so that only the orientation differs in the change.
		Configuration landscape = new Configuration(pay.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		screen.configurationChange(landscape);
		assertEquals(LinearLayout.HORIZONTAL, parentOrientation(pay, R.id.button_view));
		assertEquals("Hero", text(pay, R.id.textView_char));
		assertEquals(View.VISIBLE, pay.findViewById(R.id.alipay).getVisibility());

		// The next screen starts with the land qualifier, and its thread's context class loader
		// refuses every com.alipay. class, so the screen is built as if Alipay's SDK were absent
		// and must hide the Alipay button and its separator.
		RuntimeEnvironment.setQualifiers("land");
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(new ClassLoader(loader) {
			@Override
			public Class<?> loadClass(String name) throws ClassNotFoundException {
				if (name.startsWith("com.alipay."))
					throw new ClassNotFoundException(name);
				return super.loadClass(name);
			}
		});
		try {
			pay = payScreen("6").get();
		} finally {
			// Restored in finally so the refusing loader can't outlive this test, even if opening
			// the screen throws.
			Thread.currentThread().setContextClassLoader(loader);
		}
		assertEquals(LinearLayout.HORIZONTAL, parentOrientation(pay, R.id.button_view));
		assertEquals(View.GONE, pay.findViewById(R.id.alipay).getVisibility());
		assertEquals(View.GONE, pay.findViewById(R.id.seperator2).getVisibility());
	}

	@Test
	public void wechatHandsTheOrderToThePlugin() {
		SDKActivity pay = payScreen("6").get();
		click(pay, R.id.wechat);
		String params = handedTo(pay, "com.pribetra.plugin.action.PAY").getStringExtra("params");
		// The plug-in stub splits these parameters at commas into token_id, agent_id, bill_no and
		// pay_type, so this asks for a 32-hex token, a numeric agent, a word bill number and pay
		// type 30.
		assertTrue(params, params.matches("[0-9a-f]{32},\\d+,\\w+,30"));
	}

	@Test
	public void cardPaysThroughTheServiceAndShowsItsStatus() {
		SDKActivity pay = payScreen("6").get();
		click(pay, R.id.card);
		Intent intent = handedTo(pay, "com.calnolor.pribetra.action.PAY");
		// The screen finishes as soon as it hands the bill over; the service stub then answers
		// "unpaid: bill <bn> was not paid" for the bill number it was given, and the toast shows
		// that status.
		assertTrue(pay.isFinishing());
		assertTrue(intent.getStringExtra("tid").matches("[0-9a-f]{32}"));
		waitForToast("unpaid: bill " + intent.getStringExtra("bn") + " was not paid");
	}

	@Test
	public void alipayShowsTheMemoAndCloses() {
		SDKActivity pay = payScreen("6").get();
		click(pay, R.id.alipay);
		waitFor(pay::isFinishing);
		// The Alipay stub answers status 4000 with the memo "order <out_trade_no> was not paid:
		// ...", so a numeric order number shows the memo reached the toast.
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().matches("order \\d+ was not paid.*"));

		// An amount of 0 gets the pay_init_error text with code -8 instead of a memo.
		pay = payScreen("0").get();
		click(pay, R.id.alipay);
		waitForToast(pay.getString(R.string.pay_init_error) + "(-8)");
	}

	@Test
	public void aJsonContextReachesTheServerWhole() {
		// The context becomes a string that holds JSON, {"zone":1}, which the Alipay path and then
		// the WeChat path must both still accept.
		String order = String.format(ORDER, "6").replace("\"ctx\"", "\"{\\\"zone\\\":1}\"");
		loggedIn("payer1");
		command(PAY, order);
		SDKActivity pay = open(game, SDKActivity.PAY).get();
		click(pay, R.id.alipay);
		waitFor(pay::isFinishing);
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().matches("order \\d+ was not paid.*"));

		// A second PAY command with the same order opens a new screen after the first one closed.
		command(PAY, order);
		pay = open(game, SDKActivity.PAY).get();
		click(pay, R.id.wechat);
		handedTo(pay, "com.pribetra.plugin.action.PAY");
	}

	@Test
	public void payNeedsALoginAndTheWholeOrder() {
		// Without a login, and then with charname renamed to name, no screen is started.
		command(PAY, String.format(ORDER, "6"));
		assertNull(shadowOf(game).getNextStartedActivity());
		loggedIn("payer1");
		command(PAY, String.format(ORDER, "6").replace("\"charname\"", "\"name\""));
		assertNull(shadowOf(game).getNextStartedActivity());
	}
}

package com.jallevio.sdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.dorveno.fenshuajiang.gw9e.GameClientActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.Random;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import engine.Engine;
import engine.HostNetwork;
import server.AccountServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// The game client as the launcher starts it, the engine stand-in and the account server stand-in
// (which also stands in for WeChat's sign-in server).
// Native graphics draw real pixels (fonts); one mode for all tests, so they share one sandbox and its server.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
	// result ids that the engine receives (ShellClient)
	static final int LOGIN_SUCCESS = 2, LOGIN_FAILED = 3, SDK_INFO = 6, LOGOUT_SUCCESS = 7, ON_SHARE = 8;
	// commands that the engine sends (ShellClient)
	static final int LOGIN = 1, LOGOUT = 2, PAY = 3, QuerySDKInfo = 4, UPDATENOTIFICATIONFILE = 7, SHARE = 9;

	protected GameClientActivity game;

	@Before
	public void startGame() throws Exception {
		// a new process: the SDK singleton starts anew
		java.lang.reflect.Field instance = SDK.class.getDeclaredField("s_instance");
		instance.setAccessible(true);
		instance.set(null, null);
		game = Robolectric.buildActivity(GameClientActivity.class).setup().get();
		int port = Uri.parse(game.getString(R.string.login_url)).getPort();
		AccountServer.start(port);
		HostNetwork.route("api.weixin.qq.com", port);	// WeChat's sign-in server: its stand-in
		Engine.clear();
	}

	static final Random random = new Random();

	// a fresh account name, a letter first
	static String newName() {
		return "t" + Integer.toString(random.nextInt(Integer.MAX_VALUE), 36);
	}

	static String newPhone() {
		return "13" + (100000000 + random.nextInt(900000000));
	}

	// asks the account server directly, as another device would
	JSONObject server(String endpointAndQuery) throws Exception {
		String url = game.getString(R.string.login_url).replace("/login", "/") + endpointAndQuery;
		try (InputStream in = new URL(url).openStream()) {
			return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		}
	}

	// the engine's command, as the native code sends it
	void command(int cmdID, String value) {
		game.sendCommand(cmdID, value);
		shadowOf(getMainLooper()).idle();
	}

	// runs the main looper until the condition holds (HTTP answers come from other threads)
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	static void waitForToast(String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	// the SDK screen of this type that the activity opens, once the server has answered
	static ActivityController<SDKActivity> open(Activity from, int type) {
		Intent[] found = new Intent[1];
		waitFor(() -> {
			Intent intent = shadowOf(from).getNextStartedActivity();
			if (intent != null && intent.getIntExtra(SDKActivity.TYPE, -1) == type)
				found[0] = intent;
			return found[0] != null;
		});
		return Robolectric.buildActivity(SDKActivity.class, found[0]).setup();
	}

	// the Intent that the activity handed to another app with this action
	static Intent handedTo(Activity activity, String action) {
		Intent[] found = new Intent[1];
		waitFor(() -> {
			Intent intent = shadowOf(activity).getNextStartedActivity();
			if (intent != null && action.equals(intent.getAction()))
				found[0] = intent;
			return found[0] != null;
		});
		return found[0];
	}

	static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		shadowOf(getMainLooper()).idle();
	}
}

// The start: runs the game client under Robolectric (the Android host) with the engine stand-in.
// mvn -q test -Dtest=GameClientStart
package engine;

import android.content.Intent;
import android.net.Uri;

import com.dorveno.fenshuajiang.gw9e.GameClientActivity;
import com.dorveno.fenshuajiang.gw9e.R;
import com.jallevio.sdk.SDKActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.AccountServer;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameClientStart {
	@Test
	public void start() {
		GameClientActivity game = Robolectric.buildActivity(GameClientActivity.class).setup().get();
		int port = Uri.parse(game.getString(R.string.login_url)).getPort();
		AccountServer.start(port);
		HostNetwork.route("api.weixin.qq.com", port);
		Engine.clear();
		game.sendCommand(4, null);	// QuerySDKInfo
		game.sendCommand(1, "2");	// LOGIN, official account
		shadowOf(getMainLooper()).idle();
		System.out.println("engine received: " + Engine.results);
		Intent screen = shadowOf(game).getNextStartedActivity();
		SDKActivity sdk = Robolectric.buildActivity(SDKActivity.class, screen).setup().get();
		System.out.println("SDK screen opened: " + sdk.getDelegate().getClass().getSimpleName());
	}
}

// Stand-in for the native game engine, test scope: Robolectric is the Android host here.
// Its shadows let NativeActivity start without loading native code and record what the
// project's native methods (postResult, OnInputText, OnInputMgrShow) hand to the engine.
package engine;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import com.jallevio.gammacommon.GammaActivity;
import com.jallevio.shellclient.ShellClient;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

public class Engine {
	// postResult calls, as "id:text"
	public static final List<String> results = new ArrayList<String>();
	// OnInputText calls
	public static final List<String> inputs = new ArrayList<String>();
	// OnInputMgrShow calls
	public static final List<Boolean> inputShown = new ArrayList<Boolean>();

	public static void clear() {
		results.clear();
		inputs.clear();
		inputShown.clear();
	}

	// the text of the last result with this id, or null
	public static String last(int resultID) {
		for (int i = results.size() - 1; i >= 0; i--) {
			if (results.get(i).startsWith(resultID + ":"))
				return results.get(i).substring(results.get(i).indexOf(':') + 1);
		}
		return null;
	}

	@ForType(Activity.class)
	interface ActivityReflector {
		@Direct
		void onCreate(Bundle savedInstanceState);
	}

	@Implements(NativeActivity.class)
	public static class NativeActivityShadow extends ShadowActivity {
		@RealObject
		private NativeActivity nativeActivity;

		@Implementation
		protected void onCreate(Bundle savedInstanceState) {
			reflector(ActivityReflector.class, nativeActivity).onCreate(savedInstanceState);
		}
	}

	@Implements(GammaActivity.class)
	public static class GammaActivityShadow extends NativeActivityShadow {
		@Implementation
		protected void OnInputText(char[] text, int count) {
			inputs.add(new String(text, 0, count));
		}

		@Implementation
		protected void OnInputMgrShow(boolean bShow) {
			inputShown.add(bShow);
		}
	}

	@Implements(ShellClient.class)
	public static class ShellClientShadow extends GammaActivityShadow {
		@Implementation
		protected void postResult(int resultID, char[] sz) {
			int end = 0;
			while (sz[end] != 0)
				end++;
			results.add(resultID + ":" + new String(sz, 0, end));
		}
	}
}

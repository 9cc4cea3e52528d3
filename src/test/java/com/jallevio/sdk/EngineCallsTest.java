/*
 * Covers the game activity's calls from the engine: the text input box, the clipboard, glyph
 * drawing into a pixel buffer, copying and loading the native shell library, rebooting after an
 * update, and the device identifier lookups. Results are read through the Engine class or
 * Robolectric shadows. forgetIdentifiers clears the two cached statics by reflection, so a lookup
 * starts from nothing.
 */
package com.jallevio.sdk;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.calnolor.pribetra.service.DeviceInfoException;
import com.calnolor.pribetra.service.DeviceInfoUtil;
import com.jallevio.gammakernel.GammaFontModule;
import com.pribetra.plugin.e.ValueResolver;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import engine.Engine;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class EngineCallsTest extends AppTest {
	/**
	 * Looks only at the direct children of the content frame, and fails the test if none is an
	 * EditText.
	 */
	EditText editBox() {
		ViewGroup content = game.findViewById(android.R.id.content);
		for (int i = 0; i < content.getChildCount(); i++)
			if (content.getChildAt(i) instanceof EditText)
				return (EditText) content.getChildAt(i);
		throw new AssertionError("no edit box");
	}

	@Test
	public void textInput() {
		// Enabling with text shows a box holding that text without IME_FLAG_NO_EXTRACT_UI. The
		// done action then sends the whole text once and hides the box, so inputShown records true
		// and then false.
		game.enableInput(true, "hello");
		shadowOf(getMainLooper()).idle();
		EditText box = editBox();
		assertEquals(View.VISIBLE, box.getVisibility());
		assertEquals("hello", box.getText().toString());
		assertEquals(0, box.getImeOptions() & EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		box.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(Arrays.asList("hello"), Engine.inputs);
		assertEquals(Arrays.asList(true, false), Engine.inputShown);
		assertEquals(View.INVISIBLE, box.getVisibility());

		Engine.clear();
		// Enabling with null sets IME_FLAG_NO_EXTRACT_UI, and each edit is then sent as it
		// happens: appending "a" and then "b" delivers two inputs.
		game.enableInput(true, null);
		shadowOf(getMainLooper()).idle();
		assertTrue((box.getImeOptions() & EditorInfo.IME_FLAG_NO_EXTRACT_UI) != 0);
		box.getText().append("a");
		box.getText().append("b");
		assertEquals(Arrays.asList("a", "b"), Engine.inputs);
		// Engine.clear reset inputShown earlier, so this true and false come from the second
		// enable and the disable.
		game.enableInput(false, null);
		shadowOf(getMainLooper()).idle();
		assertEquals(View.INVISIBLE, box.getVisibility());
		assertEquals(Arrays.asList(true, false), Engine.inputShown);
	}

	@Test
	public void clipboard() {
		assertEquals("", game.GetClipboard());
		game.SetClipboard("copied text");
		assertEquals("copied text", game.GetClipboard());
	}

	/**
	 * Counts the pixels that are not pure black; the buffer is all black wherever nothing is
	 * drawn.
	 */
	static int lit(int[] pixels) {
		int count = 0;
		for (int pixel : pixels)
			if (pixel != Color.BLACK)
				count++;
		return count;
	}

	@Test
	public void fontsDrawGlyphsIntoTheBuffer() {
		GammaFontModule font = GammaFontModule.CreateFont();
		// SetTextSize returns the side of a square buffer, larger than the requested 20, and the
		// buffer holds side * side pixels.
		int size = font.SetTextSize(20);
		assertTrue(size > 20);
		int[] pixels = font.GetBuffer();
		assertEquals(size * size, pixels.length);
		assertTrue(font.LoadChar('A') > 0);
		assertTrue(lit(pixels) > 0);
		// Loading a space turns the 'A' pixels back to black, so each load redraws the whole
		// buffer.
		font.LoadChar(' ');
		assertEquals(0, lit(pixels));

		// The second CreateFont is expected to give a font with a fixed 48 * 48 buffer whose
		// SetTextSize returns 0, and which still draws 'A'.
		GammaFontModule old = GammaFontModule.CreateFont();
		pixels = old.GetBuffer();
		assertEquals(48 * 48, pixels.length);
		assertEquals(0, old.SetTextSize(20));
		assertTrue(old.LoadChar('A') > 0);
		assertTrue(lit(pixels) > 0);
	}

	@Test
	public void shellLibraryIsCopiedAndLoaded() throws Exception {
		File nativeDir = new File(game.getCacheDir(), "lib");
		nativeDir.mkdirs();
		// Pointing nativeLibraryDir at a cache folder makes copyShellLib take libShellClient.so
		// from there and return the path of a byte-identical copy.
		Files.write(new File(nativeDir, "libShellClient.so").toPath(), new byte[] {1, 2, 3});
		PackageInfo info = shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName());
		info.applicationInfo.nativeLibraryDir = nativeDir.getPath();
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(game.copyShellLib()).toPath()));

		new File(nativeDir, "libShellClient.so").delete();
		try {
			// Without the source file, copyShellLib throws a RuntimeException whose cause carries
			// the quoted message.
			game.copyShellLib();
			fail();
		} catch (RuntimeException e) {
			assertEquals("source shell lib not exist!!!", e.getCause().getMessage());
		}

		// the bin folder comes first; its library is loaded for real, so nothing overwrites it afterwards
		Files.write(new File(nativeDir, "libShellClient.so").toPath(), new byte[] {1, 2, 3});
		File bin = new File(game.getExternalFilesDir(null), "bin");
		bin.mkdirs();
		// The library from the running JDK is a real shared object, so loadShellLib can actually
		// load the copy.
		File library = new File(System.getProperty("java.home"), "lib/" + System.mapLibraryName("syslookup"));
		Files.copy(library.toPath(), new File(bin, "libShellClient.so").toPath());
		String path = game.copyShellLib();
		// The copy lands in files/modules and matches the bin library rather than the three-byte
		// file.
		assertEquals(new File(game.getFilesDir(), "modules/libShellClient.so").getPath(), path);
		assertArrayEquals(Files.readAllBytes(library.toPath()), Files.readAllBytes(new File(path).toPath()));
		game.loadShellLib(path);
	}

	@Test
	public void rebootInstallsTheUpdateOrRestarts() throws Exception {
		File apk = new File(game.getFilesDir(), "update.apk");
		apk.createNewFile();
		// With an existing APK path, reboot starts a view of it through the file provider's
		// content URI, grants read access to that URI, and finishes the game.
		game.rebootByUpdated(apk.getPath());
		Intent install = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("content://com.dorveno.fenshuajiang.gw9e.fileprovider/files/update.apk", install.getData().toString());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		assertTrue(game.isFinishing());

		// With null, reboot starts the game's own activity again with FLAG_ACTIVITY_CLEAR_TOP.
		game.rebootByUpdated(null);
		Intent restart = shadowOf(game).getNextStartedActivity();
		assertEquals(game.getComponentName(), restart.getComponent());
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	// a new process: nothing cached
	static void forgetIdentifiers() throws Exception {
		// Both fields are static, so they must be nulled for the next lookup to search the sources
		// again.
		java.lang.reflect.Field source = DeviceInfoUtil.class.getDeclaredField("source");
		source.setAccessible(true);
		source.set(null, null);
		java.lang.reflect.Field cached = ValueResolver.class.getDeclaredField("cachedValue");
		cached.setAccessible(true);
		cached.set(null, null);
	}

	@Test
	public void deviceIdentifiers() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		String[] requested = info.requestedPermissions;
		// Requesting only INTERNET removes READ_PHONE_STATE, and no ANDROID_ID is set yet, so both
		// lookups called with true throw.
		info.requestedPermissions = new String[] {Manifest.permission.INTERNET};
		forgetIdentifiers();
		try {
			DeviceInfoUtil.getDeviceIdentifier(app, true);
			fail("no source has a value");
		} catch (DeviceInfoException expected) {
		}
		try {
			ValueResolver.resolve(app, true);
			fail("no source has a value");
		} catch (com.pribetra.plugin.b.a expected) {
		}

		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-1");
		try {
			// Without the boolean argument, the lookup fails on the missing phone-state permission
			// even though ANDROID_ID now has a value. With true, DeviceInfoUtil returns
			// md5("android-1"), while ValueResolver returns "android-1" as it is.
			DeviceInfoUtil.getDeviceIdentifier(app);
			fail("the phone-state permission is missing");
		} catch (DeviceInfoException expected) {
		}
		assertEquals(SDKHelp.md5("android-1"), DeviceInfoUtil.getDeviceIdentifier(app, true));
		assertEquals("android-1", ValueResolver.resolve(app, true));

		forgetIdentifiers();
		// Restoring the requested permissions and granting READ_PHONE_STATE lets the IMEI source
		// answer; DeviceInfoUtil returns its md5, 32 characters long.
		info.requestedPermissions = requested;
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		String identifier = DeviceInfoUtil.getDeviceIdentifier(app);
		assertEquals(SDKHelp.md5("356938035643809"), identifier);
		assertEquals(32, identifier.length());
		// After the device id changes, DeviceInfoUtil still returns the first md5 from its cache,
		// while ValueResolver.resolve with true returns the new IMEI as it is.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("111111111111111");
		assertEquals(identifier, DeviceInfoUtil.getDeviceIdentifier(app));
		assertEquals("111111111111111", ValueResolver.resolve(app, true));
	}
}

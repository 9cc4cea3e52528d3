/*
 * Derives a device identifier: the first non-null raw value from the DeviceIdSource entries, tried
 * in declaration order, is cached in a static field and returned as a 32-character lowercase MD5
 * hex string. Both getDeviceIdentifier overloads fill the same cache under a class lock, so
 * whichever runs first fixes the value for the process. checkPermission throws SecurityException
 * when the app lacks a permission.
 */
package com.calnolor.pribetra.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DeviceInfoUtil {

	@SuppressLint("DefaultLocale")
	private static String md5(String source) {

		String result = "";
		try {

			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(source.getBytes());
			byte[] digest = md.digest();
			StringBuffer hexString = new StringBuffer();
			// Each byte is masked to 0–255 and written as two hex digits; e.g. 0x0a gives "a", so
			// the one-digit case falls through and appends "0a".
			for (int i = 0; i < digest.length; i++) {
				String hex = Integer.toHexString(0xff & digest[i]);
				switch (hex.length()) {
				case 0:
					hexString.append("00");
					break;
				case 1:
					hexString.append("0");
				default:
					hexString.append(hex);
				}
			}

			result = hexString.toString().toLowerCase(); // result is exactly
															// 32 chars long

		} catch (NoSuchAlgorithmException exception) {
			// never happens
		}
		return result;

	}

	static void checkPermission(Context context, String permission) {
		if (context.getPackageManager().checkPermission(permission, context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
			throw new SecurityException("Permission " + permission + " is required");
		}
	}

	/**
	 * Raw value shared by both overloads; volatile so the unlocked null check sees a value set
	 * inside the synchronized block.
	 */
	private static volatile String source = null;

	public static String getDeviceIdentifier(Context context)
			throws DeviceInfoException {

		if (source == null)
			synchronized (DeviceInfoUtil.class) {
				if (source == null) {
					for (DeviceIdSource generator : DeviceIdSource.values()) {
						try {
							source = generator.readChecked(context);
						} catch (DeviceInfoException ex) {
							// A failing source ends the search instead of moving on to the next
							// one.
							throw new DeviceInfoException(ex);
						}
						if (source != null)
							break;
					}
				}
				if (source == null)
					throw new DeviceInfoException();
			}

		return md5(source);

	}

	public static String getDeviceIdentifier(Context context, boolean testMode)
			throws DeviceInfoException {

		if (source == null)
			synchronized (DeviceInfoUtil.class) {
				if (source == null) {
					for (DeviceIdSource generator : DeviceIdSource.values()) {
						try {
							source = generator.readChecked(context);
						} catch (DeviceInfoException ex) {
							// In test mode a failing source is skipped, but once source is cached
							// the flag no longer has any effect.
							if (testMode)
								continue;
							else
								throw new DeviceInfoException(ex);
						}
						if (source != null)
							break;
					}
				}
				if (source == null)
					throw new DeviceInfoException();
			}

		return md5(source);

	}

}

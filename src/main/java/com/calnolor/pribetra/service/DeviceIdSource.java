/*
 * Lists the sources of a device identifier, each pairing a read of it with the permission that
 * read needs. readChecked checks that permission through DeviceInfoUtil before reading, turns a
 * SecurityException into DeviceInfoException, and skips the check when the permission is null.
 */
package com.calnolor.pribetra.service;

import android.Manifest;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * 设备标识的来源, DeviceInfoUtil 按顺序尝试; 设备没有该标识时返回 null
 */
public enum DeviceIdSource {

	/**
	 * Reads the telephony device id; read alone does not check the phone-state permission.
	 */
	IMEI(Manifest.permission.READ_PHONE_STATE) {
		@Override
		public String read(Context context) {
			return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		}
	},

	ANDROID_ID(null) {
		@Override
		public String read(Context context) {
			return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
	};

	public final String permission;

	DeviceIdSource(String permission) {
		this.permission = permission;
	}

	// 读取标识, 不检查权限
	public abstract String read(Context context);

	/**
	 * Even after the check passes, read may still return null.
	 */
	public String readChecked(Context context) throws DeviceInfoException {
		if (permission != null) {
			try {
				DeviceInfoUtil.checkPermission(context, permission);
			} catch (SecurityException e) {
				throw new DeviceInfoException(e);
			}
		}
		return read(context);
	}

}

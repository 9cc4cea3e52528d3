/*
 * Checked exception that DeviceIdSource.readChecked throws, wrapping the SecurityException of a
 * missing permission.
 */
package com.calnolor.pribetra.service;

public class DeviceInfoException extends Exception {

	public DeviceInfoException() {
	}

	public DeviceInfoException(Throwable cause) {
		super(cause);
	}

}

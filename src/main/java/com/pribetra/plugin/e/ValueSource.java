/*
 * Mirrors each DeviceIdSource constant and reuses its read and permission. It checks the
 * permission through ValueResolver.enforcePermission instead, and reports a failure as
 * com.pribetra.plugin.b.a rather than DeviceInfoException.
 */
package com.pribetra.plugin.e;

import android.content.Context;

/**
 * ValueResolver 依次尝试的来源, 读取与 DeviceInfoUtil 的来源相同
 */
public enum ValueSource {

    IMEI(com.calnolor.pribetra.service.DeviceIdSource.IMEI),
    ANDROID_ID(com.calnolor.pribetra.service.DeviceIdSource.ANDROID_ID);

    private final com.calnolor.pribetra.service.DeviceIdSource source;

    ValueSource(com.calnolor.pribetra.service.DeviceIdSource source) {
        this.source = source;
    }

    public String readChecked(Context context) throws com.pribetra.plugin.b.a {
        // A null permission, as for ANDROID_ID, skips the check.
        if (source.permission != null) {
            try {
                ValueResolver.enforcePermission(context, source.permission);
            } catch (SecurityException e) {
                throw new com.pribetra.plugin.b.a(e);
            }
        }
        return source.read(context);
    }
}

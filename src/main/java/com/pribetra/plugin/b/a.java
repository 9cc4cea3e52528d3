/*
 * Checked exception that ValueSource.readChecked throws, wrapping the SecurityException of a
 * missing permission.
 */
package com.pribetra.plugin.b;

/**
 * 插件的异常: 没有可用的值
 */
public class a extends Exception {

    public a() {
    }

    public a(Throwable cause) {
        super(cause);
    }
}

// Stand-in for Weibo's SDK (com.sina.weibo.sdk.utils.Utility): generateGUID gives a random UUID.
package com.sina.weibo.sdk.utils;

import java.util.UUID;

public class Utility {
	private Utility() {
	}

	public static String generateGUID() {
		return UUID.randomUUID().toString();
	}
}

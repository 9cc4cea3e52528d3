// Stand-in for Alipay's SDK (com.alipay.sdk.app.PayTask): there is no Alipay app here, so pay
// pays nothing and answers at once with
//   resultStatus={4000};result={};memo={order <out_trade_no> was not paid: no Alipay app here to pay it}
// where the order is named by the order info's out_trade_no (quotes removed) or, without one, by
// its first "&"-separated part. Braces and ";" are dropped from the name so the answer stays
// parsable.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
	public static final String STATUS_FAILED = "4000";

	public PayTask(Activity activity) {
	}

	public String pay(String orderInfo) {
		String memo = "order " + orderName(orderInfo) + " was not paid: no Alipay app here to pay it";
		return "resultStatus={" + STATUS_FAILED + "};result={};memo={" + memo + "}";
	}

	private static String orderName(String orderInfo) {
		if (orderInfo == null || orderInfo.length() == 0) {
			return "(empty)";
		}
		String[] parts = orderInfo.split("&");
		String name = parts[0];
		for (String part : parts) {
			if (part.startsWith("out_trade_no=")) {
				name = part.substring("out_trade_no=".length());
				break;
			}
		}
		return name.replaceAll("[\"{};]", "");
	}
}

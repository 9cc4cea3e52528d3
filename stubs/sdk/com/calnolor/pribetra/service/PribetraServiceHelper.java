// Stand-in for the Pribetra payment service helper
// (com.calnolor.pribetra.service.PribetraServiceHelper). Nothing is ever paid.
// isPribetraServiceInstalled answers on the Handler with what = MSG_INSTALLED (1048581).
// pay hands the bundle to the payment app with startActivity (action ACTION_PAY, every payInfo
// entry as an extra, e.g. "tid", "aid", "bn", "hidden", "meta_option", plus int "request_code"),
// then answers on the Handler with what = MSG_PAY_RESULT (1048579) and obj a JSON String
// {"bn": bill number, "request_code": ..., "paid": false, "third_status": "unpaid: bill <bn> was
// not paid"} (the status also says when no payment app took the Intent).
package com.calnolor.pribetra.service;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import org.json.JSONException;
import org.json.JSONObject;

public class PribetraServiceHelper {
	public static final int MSG_PAY_RESULT = 1048579;
	public static final int MSG_INSTALLED = 1048581;
	public static final String ACTION_PAY = "com.calnolor.pribetra.action.PAY";

	private final Activity activity;

	public PribetraServiceHelper(Activity activity) {
		this.activity = activity;
	}

	public void isPribetraServiceInstalled(Handler handler) {
		handler.obtainMessage(MSG_INSTALLED).sendToTarget();
	}

	public void pay(Bundle payInfo, Handler handler, int requestCode) {
		Intent intent = new Intent(ACTION_PAY);
		if (payInfo != null) {
			intent.putExtras(payInfo);
		}
		intent.putExtra("request_code", requestCode);
		boolean handed = true;
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			handed = false;
		}
		String billNo = payInfo == null ? null : payInfo.getString("bn");
		String status = "unpaid: bill " + billNo + " was not paid";
		if (!handed) {
			status += " (no payment app here)";
		}
		JSONObject result = new JSONObject();
		try {
			result.put("bn", billNo == null ? JSONObject.NULL : billNo);
			result.put("request_code", requestCode);
			result.put("paid", false);
			result.put("third_status", status);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		handler.obtainMessage(MSG_PAY_RESULT, result.toString()).sendToTarget();
	}
}

// Stand-in for the Pribetra payment plug-in (com.pribetra.plugin.api.PribetraPlugin): pay hands
// the parameters to the payment app with startActivity and answers nothing (nothing is paid).
// Intent: action ACTION_PAY, extras "params" (the string as given) and, from its comma-separated
// parts in order, "token_id", "agent_id", "bill_no", "pay_type" (as many as there are parts).
package com.pribetra.plugin.api;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

public class PribetraPlugin {
	public static final String ACTION_PAY = "com.pribetra.plugin.action.PAY";
	private static final String[] PART_NAMES = { "token_id", "agent_id", "bill_no", "pay_type" };

	private PribetraPlugin() {
	}

	public static void pay(Activity activity, String paramStr) {
		Intent intent = new Intent(ACTION_PAY);
		intent.putExtra("params", paramStr);
		if (paramStr != null) {
			String[] parts = paramStr.split(",");
			for (int i = 0; i < parts.length && i < PART_NAMES.length; i++) {
				intent.putExtra(PART_NAMES[i], parts[i]);
			}
		}
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// No payment app: nothing to hand over, and nothing is answered.
		}
	}
}

/*
 * Callback for an SDK result: a Bundle on success, or a code and a message on failure.
 */
package com.jallevio.sdk;

import android.os.Bundle;

public interface SDKListener {
	void onSuccess(Bundle bundle);

	void onFailture(int code, String msg);
}

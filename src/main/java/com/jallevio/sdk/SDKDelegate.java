/*
 * Base for each SDKActivity screen: it holds the owning activity and gives empty hooks that
 * subclasses override as needed, as WaitingDelegate does with Destroy.
 */
package com.jallevio.sdk;

import android.content.Intent;
import android.content.res.Configuration;

//SDKActivity的每个界面的基类, SDKActivity把生命周期转发给它
public class SDKDelegate {
	protected SDKActivity m_activity;

	public SDKDelegate(SDKActivity activity) {
		m_activity = activity;
	}

	public void Destroy() {
	}

	public void onConfigurationChanged(Configuration newConfig) {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onNewIntent(Intent intent) {
	}
}

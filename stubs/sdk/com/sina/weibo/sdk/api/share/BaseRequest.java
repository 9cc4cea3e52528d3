// Stand-in for Weibo's SDK (com.sina.weibo.sdk.api.share.BaseRequest): a request handed to the
// Weibo app; toBundle writes extra "weibo_transaction".
package com.sina.weibo.sdk.api.share;

import android.os.Bundle;

public abstract class BaseRequest {
	public String transaction;

	public void toBundle(Bundle bundle) {
		bundle.putString("weibo_transaction", transaction);
	}
}

// Stand-in for WeChat's SDK (com.tencent.mm.sdk.modelbase.BaseReq): a request handed to the
// WeChat app. toBundle writes it as the request Intent's extras: "wx_type" (getType()),
// "wx_transaction", then the subclass's own fields.
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

public abstract class BaseReq {
	public String transaction;

	public abstract int getType();

	public void toBundle(Bundle bundle) {
		bundle.putInt("wx_type", getType());
		bundle.putString("wx_transaction", transaction);
	}
}

// Stand-in for WeChat's SDK (com.tencent.mm.sdk.modelbase.BaseResp): the WeChat app's answer.
// fromBundle reads it from the answer Intent's extras: int "wx_err_code" (0 = ok, anything else
// failed, e.g. -2 cancelled), "wx_err_str", "wx_transaction", then the subclass's own fields.
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

public abstract class BaseResp {
	public int errCode;
	public String errStr;
	public String transaction;

	public abstract int getType();

	public void fromBundle(Bundle bundle) {
		errCode = bundle.getInt("wx_err_code", 0);
		errStr = bundle.getString("wx_err_str");
		transaction = bundle.getString("wx_transaction");
	}
}

/*
 * Security-code screen for phone binding whose argument is "account;phone". For example,
 * "user1;13800000000" passes user1 to the superclass and keeps the number. OnSuccess sends the
 * binding request, and onResult shows either the error string or the finish toast, closing the
 * screen in both cases, as OnFail does. An argument without ';' throws
 * ArrayIndexOutOfBoundsException in the constructor.
 */
package com.jallevio.sdk;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

public class BindingPhoneSecurity extends SecurityCodeActivity {
	private String m_szPhone;
	private int m_watingID;
	public BindingPhoneSecurity(SDKActivity context,String phoneno) {
		super(context, phoneno.split(";")[0]);
		m_szPhone = phoneno.split(";")[1];
		m_succeededSigned = "true";
	}

	@Override
	protected void OnSuccess() {
		String url = m_activity.getResources().getString(R.string.binding_phone_url);
		url += "?account="+m_szAccount;
		url += "&phone="+m_szPhone;
		SDKHelp.RequestURL(0, false, url, new Handler (m_activity.getMainLooper()){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				onResult(msg.what,(String)msg.obj);
			}
		});
		if (m_watingID ==0)
			m_watingID = WaitingDelegate.WaitingNetResult(m_activity);
	}
	private void onResult(int what, String result){
		if (m_watingID != 0){
			WaitingDelegate.CancelNetResult(m_watingID);
			m_watingID = 0;
		}
		int error = UserDelegate.GetErrorStringID(result);
		if (error > 65536){
			SDKHelp.ShowToast(m_activity, error, Toast.LENGTH_LONG);
			m_activity.finish();
			return;
		}
		SDKHelp.ShowToast(m_activity, R.string.binding_finish, Toast.LENGTH_LONG);
		m_activity.finish();
	}
	@Override
	protected void OnFail() {
		m_activity.finish();
	}
}

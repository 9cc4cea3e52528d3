/*
 * Runs the find-password screen: it shows the account and its bound phone from a "user;phone"
 * argument as read-only fields, and each send tap requests a code for them. The answer comes back
 * through a main-looper Handler to onResult. onResult closes any waiting screen and shows a toast
 * for an error id; otherwise it opens CHANGE_SECURITY with the same "user;phone" and finishes.
 */
package com.jallevio.sdk;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

//找回密码: 显示账号和绑定的手机, 向该手机发送验证码
public class ChangePassword extends SDKDelegate {
	private String m_szUser;
	private String m_szPhone;
	private int m_watingID;
	private Handler m_handler;

	public ChangePassword(SDKActivity context, String userphone) {
		super(context);
		// With "bob;13812345678" the user is "bob" and the phone the second part; an argument
		// without ';' makes the [1] lookup throw ArrayIndexOutOfBoundsException.
		m_szUser = userphone.split(";")[0];
		m_szPhone = userphone.split(";")[1];
		m_activity.setContentView(R.layout.binding_phone);
		EditText account = (EditText)m_activity.findViewById(R.id.account);
		account.setText(m_szUser);
		account.setEnabled(false);
		EditText phone = (EditText)m_activity.findViewById(R.id.phone);
		phone.setText(m_szPhone);
		phone.setEnabled(false);
		m_handler = new Handler(m_activity.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				onResult((String)msg.obj);
			}
		};
		Button send = (Button)m_activity.findViewById(R.id.begin_binding);
		send.setText(R.string.send_code);
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = m_activity.getResources().getString(R.string.send_code_url);
				url += "?account=" + SDKHelp.encode(m_szUser);
				url += "&phone=" + m_szPhone;
				// Each tap sends a request, but only the first opens a waiting screen, because
				// m_watingID stays non-zero until onResult cancels it.
				SDKHelp.RequestURL(0, false, url, m_handler);
				if (m_watingID == 0)
					m_watingID = WaitingDelegate.WaitingNetResult(m_activity);
			}
		});
		m_activity.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_activity.finish();
			}
		});
	}

	private void onResult(String result) {
		if (m_watingID != 0) {
			WaitingDelegate.CancelNetResult(m_watingID);
			m_watingID = 0;
		}
		int error = UserDelegate.GetErrorStringID(result);
		// An id above 0x00010000 keeps this screen and only shows a toast; any other result counts
		// as success.
		if (error > 0x00010000) {
			SDKHelp.ShowToast(m_activity, error, Toast.LENGTH_LONG);
			return;
		}
		SDKActivity.startActivity(m_activity, SDKActivity.CHANGE_SECURITY, m_szUser + ";" + m_szPhone);
		m_activity.finish();
	}
}

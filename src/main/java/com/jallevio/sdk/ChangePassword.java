package com.jallevio.sdk;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

//找回密码: 显示账号和绑定的手机, 向该手机发送验证码
public class ChangePassword extends SDKDelegate {
	private String m_szUser;
	private String m_szPhone;

	public ChangePassword(SDKActivity context, String userphone) {
		super(context);
		m_szUser = userphone.split(";")[0];
		m_szPhone = userphone.split(";")[1];
		m_activity.setContentView(R.layout.binding_phone);
		EditText account = (EditText)m_activity.findViewById(R.id.account);
		account.setText(m_szUser);
		account.setEnabled(false);
		EditText phone = (EditText)m_activity.findViewById(R.id.phone);
		phone.setText(m_szPhone);
		phone.setEnabled(false);
		Button send = (Button)m_activity.findViewById(R.id.begin_binding);
		send.setText(R.string.send_code);
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SDKActivity.startActivity(m_activity, SDKActivity.CHANGE_SECURITY, m_szUser + ";" + m_szPhone);
				m_activity.finish();
			}
		});
		m_activity.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_activity.finish();
			}
		});
	}
}

/*
 * Checks a security code for the account in the "user;phone" argument through
 * SecurityCodeActivity. On success it opens SET_PASSWORD with the phone, and either way it closes
 * itself.
 */
package com.jallevio.sdk;

//找回密码的验证码界面, 验证通过后设置新密码
public class ChangePasswordSecurity extends SecurityCodeActivity {
	private String m_szPhone;

	public ChangePasswordSecurity(SDKActivity context, String userphone) {
		super(context, userphone.split(";")[0]);
		m_szPhone = userphone.split(";")[1];
		m_succeededSigned = "true";
	}

	@Override
	protected void OnSuccess() {
		SDKActivity.startActivity(m_activity, SDKActivity.SET_PASSWORD, m_szPhone);
		m_activity.finish();
	}

	@Override
	protected void OnFail() {
		m_activity.finish();
	}
}

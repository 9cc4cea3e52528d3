/*
 * Drives the bind-phone screen, where one button click leads through two chained requests to the
 * security-code screen. onClick validates the number and sends a CHECK_EXIST request. Each reply
 * comes back through m_handler on the main looper to onResult. A good check reply sends SEND_CODE,
 * and that reply starts BINDING_SECURITY with "account;phone" and closes this screen. m_watingID
 * holds the waiting indicator's ID while a request is out, so only one indicator shows and each
 * reply cancels it.
 */
package com.jallevio.sdk;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

//绑定手机
public class BindingPhone  extends SDKDelegate implements View.OnClickListener{
	final static int CHECK_EXIST = 3;
	final static int BINDING_PHONE = 5;
	final static int SEND_CODE = 6;
	private Handler m_handler;
	private String m_szAccount;
	private EditText m_etPhone;
	private int m_watingID;
	public BindingPhone(SDKActivity context, String account) {
		super(context);
		m_szAccount = account;
		m_activity.setContentView(R.layout.binding_phone);
		EditText et_account = (EditText)m_activity.findViewById(R.id.account);
		if (null != et_account)
			et_account.setText(m_szAccount);
		Button bind = (Button)m_activity.findViewById(R.id.begin_binding);
		if (bind!=null) bind.setOnClickListener(this);
		Button back = (Button)m_activity.findViewById(R.id.back);
		if (null != back)
			back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					m_activity.finish();
				}
			});
		m_etPhone = (EditText)m_activity.findViewById(R.id.phone);
		m_handler =  new Handler (m_activity.getMainLooper()){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				onResult(msg.what,(String)msg.obj);
			}
		};
	}
	@Override
	public void onClick(View v) {
		
		if(m_etPhone!=null){
			// The field is locked while the check runs and unlocked again on an invalid number or
			// a CHECK_EXIST error.
			m_etPhone.setEnabled(false);
			String strPhone = m_etPhone.getText().toString();
			if (SDKHelp.isMobileNO(strPhone) == false){
				m_etPhone.setEnabled(true);
				SDKHelp.ShowToast(m_activity, R.string.phone_err, Toast.LENGTH_LONG);
				return;
			}
			String url = m_activity.getResources().getString(R.string.exist_url);
			url += "?account="+strPhone;
			SDKHelp.RequestURL(CHECK_EXIST, false, url, m_handler);
			if (m_watingID == 0)
				m_watingID = WaitingDelegate.WaitingNetResult(m_activity);
		}
	}
	private void onResult(int type, String result){
		if (m_watingID != 0){
			WaitingDelegate.CancelNetResult(m_watingID);
			m_watingID = 0;
		}
		int error = UserDelegate.GetErrorStringID(result);
		// A value above 65536 is taken as the string resource ID of an error message and shown as
		// a toast; smaller values let the reply proceed by type.
		if (error > 65536){
			if (type == CHECK_EXIST)
				m_etPhone.setEnabled(true);
			SDKHelp.ShowToast(m_activity, error, Toast.LENGTH_LONG);
			return;
		}
		switch (type) {
		case CHECK_EXIST:{
			String url = m_activity.getResources().getString(R.string.send_code_url);
			// The account is encoded; the phone goes in as typed, having passed isMobileNO in
			// onClick.
			url += "?account=" + SDKHelp.encode(m_szAccount);
			url += "&phone=" + m_etPhone.getText().toString();
			SDKHelp.RequestURL(SEND_CODE, false, url, m_handler);
			if (m_watingID == 0)
				m_watingID = WaitingDelegate.WaitingNetResult(m_activity);
		}
		break;
		case SEND_CODE:{
			SDKActivity.startActivity(m_activity, SDKActivity.BINDING_SECURITY, m_szAccount + ";" + m_etPhone.getText().toString());
			m_activity.finish();
		}
		break;
		case BINDING_PHONE:{
			SDKHelp.ShowToast(m_activity, R.string.binding_finish, Toast.LENGTH_LONG);
			m_activity.finish();
		}
		break;
		}
	}

}

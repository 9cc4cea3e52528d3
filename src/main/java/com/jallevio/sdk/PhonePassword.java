/*
 * Registers an account from a phone-number screen. The constructor puts the given number in the
 * account field and wires the register button to this object. onClick validates the fields, sends
 * the account and the MD5 of the password, and shows a waiting indicator. The reply arrives on
 * m_handler, which calls onResult and then finishes the activity. On a matching username, onResult
 * stores the signature, saves the account to a JSON file under the app files dir and reports login
 * success; Destroy reports a cancelled login when no signature was stored.
 */
package com.jallevio.sdk;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class PhonePassword extends SDKDelegate implements View.OnClickListener{

	public PhonePassword(SDKActivity context, String phoneno) {
		super(context);
		m_nPhoneNo = phoneno;
		m_activity.setContentView(R.layout.phone_password_view);
		// Bound to the main looper so replies are handled on the UI thread; it finishes the
		// activity after every reply, success or error.
		m_handler = new Handler(m_activity.getMainLooper()){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				onResult(msg.what, (String)msg.obj);
				m_activity.finish();
			}
		};	
		m_account = (TextView)m_activity.findViewById(R.id.account);
		m_password = (TextView)m_activity.findViewById(R.id.password);
		
		// Loaded up front so SaveAccountInfo always has an object to update, even when no file
		// exists.
		m_accountInfos = LoadAccountInfo();
		
		if (m_account != null)
			m_account.setText(m_nPhoneNo);
		
		Button register = (Button) m_activity.findViewById(R.id.register);
		if (register != null)
			register.setOnClickListener(this);
	}

	@Override
	public void Destroy()
	{
		// m_succeededSigned is set only after a matching username, so every other exit counts as a
		// cancelled login.
		if (m_succeededSigned == null) {											
			String result = m_activity.getResources().getString(R.string.result_cancel);
			SDK.Instance().onFailed(SDK.LOGIN, -1, result);
		}
		super.Destroy();
	}

	
	/**
	 * Invoked directly with a null dialog. It saves the plain account with the hashed password,
	 * finishes the activity, then reports success to SDK.
	 */
	DialogInterface.OnClickListener m_onSucceeded = new DialogInterface.OnClickListener() {			
		@Override
		public void onClick(DialogInterface dlg, int which) 
		{
			String accoutname 	= GetAccount(false);
			String password	 	= GetPasswd(true);				
			Bundle bundle = new Bundle();
			bundle.putString("username", accoutname);
			bundle.putString("signed", m_succeededSigned);	
			SaveAccountInfo(accoutname, password);													
			SDKHelp.ShowToast(m_activity, R.string.result_succeed, Toast.LENGTH_LONG);	
			m_activity.finish();
			SDK.Instance().onSucceeded(SDK.LOGIN, bundle);
		}
	};

	static int PHONE_REGISTER = 2;	
	public Handler m_handler;
	/**
	 * Zero means no waiting indicator is open; this stops repeat clicks from opening a second one,
	 * and onResult resets it.
	 */
	public int m_watingID;
	private TextView m_account;
	private TextView m_password;
	private String	m_nPhoneNo;
	private String 	m_succeededSigned;
	
	@Override
	public void onClick(View v) {
		// The account must be 4–20 characters and the password at least 6. The getters also return
		// null outside these ranges, so either check rejects bad input.
		String account = GetAccount(true);
		if (account == null || account.length() < 4 || account.length() > 20)				
		{
			int msgID = R.string.register_account_error;							
			SDKHelp.ShowToast(m_activity, msgID, Toast.LENGTH_LONG);
			return;
		}			
		String password = GetPasswd(true);
		if (password == null || password.length() < 6)				
		{
			int msgID = R.string.register_passwd_error;	
			SDKHelp.ShowToast(m_activity, msgID, Toast.LENGTH_LONG);
			return;
		}
		
		
		String urlBase = m_activity.getResources().getString(R.string.register_url);
		urlBase += "?pid=" + SDK.Instance().pid();
		urlBase += "&gid=" + SDK.Instance().gid();
		urlBase += "&account=" + account;
		// The password is sent only as its MD5 hash, and the encoded account also serves as the
		// mobile value.
		urlBase += "&md5=" + password;
		urlBase += "&mobile=" + account;
		SDKHelp.RequestURL(PHONE_REGISTER, false, urlBase, m_handler);
		
		if (m_watingID == 0)
			m_watingID = WaitingDelegate.WaitingNetResult(m_activity);		
	}

	public String GetAccount(boolean encode) 
	{
		String accountName = m_account.getText().toString();
		if (accountName == null || accountName.length() < 4 || accountName.length() > 20)
			accountName = null;
		else if(encode) 
			accountName = SDKHelp.encode(accountName);
		
		return accountName;
	}
	
	public String GetPasswd(boolean md5) 
	{
		String passwd = m_password.getText().toString();
		if (passwd == null || passwd.length() < 6)
			passwd = null;
		else if(md5) 
			passwd = SDKHelp.md5(passwd);
		
		return passwd;
	}
	
	protected void onResult(int type, String results)
	{
		if (m_watingID!= 0) {
			WaitingDelegate.CancelNetResult(m_watingID);
			m_watingID = 0;
		}		
		
		// A value at or below 65536 means success, so the reply must then be JSON with username
		// and signed. A parse failure only shows a toast, after which the handler still finishes
		// the activity.
		int result = UserDelegate.GetErrorStringID(results);					
		//大于65536的是错误字符串的资源ID
		if (result > 65536) 
		{												
			SDKHelp.ShowToast(m_activity, result, Toast.LENGTH_LONG);
		}
		else 
		{
			String username;
			String signed;
			try {
				JSONObject oResult = new JSONObject(results);
				username 	= SDKHelp.decode(oResult.getString("username"));
				signed 		= oResult.getString("signed");
			} catch (JSONException e) {
				SDKHelp.ShowToast(m_activity, R.string.result_error_unknow, Toast.LENGTH_LONG);
				return;
			}

			CharSequence olduser = m_account.getText();
			
			// The decoded server username must equal the typed account, ignoring case. Otherwise
			// nothing is reported here, and the finish that follows makes Destroy report a cancel.
			if (username.equalsIgnoreCase(olduser.toString())) {
				m_succeededSigned = signed;
    			m_onSucceeded.onClick(null, 0);
			}
		}
	}
	
	
	JSONObject m_accountInfos;
	/**
	 * Removes the old entry first so its own index is not counted, then stores "index:password"
	 * one above the highest index found: entries with 1 and 3 give 4. A null ps only deletes the
	 * entry. The whole object is rewritten to userinfo/9esdk.save each time.
	 */
	private void SaveAccountInfo(String accountName, String ps) 
	{
		try {
			m_accountInfos.remove(accountName);
			if (ps != null) {
				Iterator<String> keys = m_accountInfos.keys();				
				int currentIndex = 0;
				while (keys.hasNext()) {
					String key = keys.next();
					String value = m_accountInfos.getString(key);
					int index = getAccountIndex(value);
					if (index > currentIndex)
						currentIndex = index;
				}
				//保存格式为"序号:密码"
				ps = (currentIndex + 1) + ":" + ps;
				m_accountInfos.put(accountName, ps);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		File dir = new File(m_activity.getFilesDir(), "userinfo");
		if (!dir.exists())
			dir.mkdir();
		
		File file = new File(dir, "9esdk.save");
		try {
			FileOutputStream stream = new FileOutputStream(file);
			byte[] bytes = m_accountInfos.toString().getBytes("UTF-8");
			stream.write(bytes);
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private int getAccountIndex(String value) {
		int index = value.indexOf(':');
		// A value without ':' counts as index 0. A non-numeric prefix throws
		// NumberFormatException, which the JSONException catch in SaveAccountInfo does not cover.
		return index >= 0 ? Integer.valueOf(value.substring(0, index)) : 0;
	}
	
	private JSONObject LoadAccountInfo() {
		JSONObject result = null;
		File dir = new File(m_activity.getFilesDir(), "userinfo");
		if (!dir.exists())
			dir.mkdir();
		
		File file = new File(dir, "9esdk.save");
		if (file.exists()) {
			try {
				FileInputStream stream = new FileInputStream(file);
				// available() is taken as the file size and read is called once. Any failure,
				// including bad JSON, falls back to the empty object below.
				byte[] bytes = new byte[stream.available()];
				stream.read(bytes);
				stream.close();
				result = new JSONObject(new String(bytes, "UTF-8"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if (result == null)
			result = new JSONObject();
		
		return result;
	}
}

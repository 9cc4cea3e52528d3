/*
 * Runs the SDK's login and register screens. It validates the account and password fields and
 * sends login, register or password-lookup requests through SDKHelp.RequestURL. Each reply comes
 * back on the main thread in onResult, keyed by its request type constant. Accounts that log in
 * are kept as a JSON object of account name to "index:password digest", read from and written to a
 * file under the app's files directory; the highest index marks the newest account, which is
 * prefilled on login. Destroy reports a cancel unless a login succeeded or the screen switched
 * away.
 */
package com.jallevio.sdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewStub;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

//////////////////////////////////////////////////////////////////////////////////////////////////////
public class UserDelegate extends SDKDelegate
{
	/**
	 * Request type codes passed to SDKHelp.RequestURL and returned as Message.what, so onResult
	 * knows which reply it holds; CHECK_EXIST has no case there, so a successful reply of that
	 * type does nothing.
	 */
	static final int USER_OPERATION = 0;
	static final int AUTO_REGISTER = 1;
	static final int CHECK_PHONE = 2;
	static final int CHECK_EXIST = 3;
	static final int CHECK_BOUND = 4;
	
	
	/**
	 * Account and password fields are looked up again after the fast-register stub is inflated,
	 * since those views then come from the inflated layout.
	 */
	private TextView m_account;
	private TextView m_password;	

	private Button m_login;
	private Button m_enterregister;
	private ViewStub m_fast_view;
	private ViewStub m_phone_view;
	private RadioGroup m_register_group;
	private RadioButton m_fast_register;
	
	/**
	 * Dropdown state: the adapter, list and popup are built on the first click and reused;
	 * m_isShow tracks whether the popup is showing so later clicks toggle it.
	 */
	private ImageButton m_dropdown;
	private PopupAdapter m_adapter;
	private PopupWindow m_popList;
	private ListView m_listView;
	private boolean m_isShow;

	/**
	 * Id of the waiting indicator from WaitingDelegate, 0 when none is shown; senders open one
	 * only when this is 0 so repeated clicks share one indicator, and onResult cancels it and
	 * resets it to 0.
	 */
	private int m_watingID = 0;
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////
	private OnClickListener m_onReturn = new OnClickListener()
	{
		// Sets the signed marker before leaving so that Destroy does not report a cancelled login
		// for this screen switch.
		public void onClick(View v)
		{
			m_succeededSigned = "true";
			SDKActivity.startActivity(m_activity, SDKActivity.LOGIN, "");
			m_activity.finish();
		}
	};
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////
	private Button m_return;
	private Button m_register;
	/**
	 * Shows the fast-register stub and hides the phone stub; the constructor also calls this
	 * directly with a null group in register mode. Showing a ViewStub inflates it, so the account,
	 * password, register and back views are only found after that, and are looked up once while
	 * m_register is still null.
	 */
	private RadioGroup.OnCheckedChangeListener m_onChangePage = new RadioGroup.OnCheckedChangeListener()
	{
		
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId)
		{
			m_fast_register.setTextColor(m_activity.getResources().getColor(R.color.white));
			m_fast_view.setVisibility(View.VISIBLE);
			m_phone_view.setVisibility(View.GONE);
			
			if(null == m_register)
			{
				m_account = (TextView)m_activity.findViewById(R.id.account);
				m_password = (TextView)m_activity.findViewById(R.id.password);
				
				m_register = (Button)m_activity.findViewById(R.id.register);
				if(null != m_register)
					m_register.setOnClickListener(m_onRegister);				
			}
			
			if(null == m_return)
			{
				m_return = (Button)m_activity.findViewById(R.id.back);
				if(null != m_return)
					m_return.setOnClickListener(m_onReturn);				
			}
			
			// GetAccount returns null for an empty field or one outside 4 to 20 characters, so
			// only then is the field filled with a generated account.
			String strAccount = GetAccount(true);
			if(strAccount == null)
			{
				String account = GetRandAccount();
				m_account.setText(account);
			}
		}
	};

	//////////////////////////////////////////////////////////////////////////////////////////////////////
	private OnClickListener m_onEnterRegister = new OnClickListener()
	{
		// Switches to the register screen; the marker keeps Destroy from reporting a cancel.
		public void onClick(View v)
		{
			m_succeededSigned = "true";
			SDKActivity.startActivity(m_activity, SDKActivity.REGISTER, "");
			m_activity.finish();
		}
	};
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////
	private OnClickListener m_onLogin = new OnClickListener()
	{
		// Validates both fields, then sends a login request carrying the pid and gid, the encoded
		// account and the password digest; the reply arrives in onResult as USER_OPERATION. An
		// account of 3 or 21 characters shows the account error and sends nothing.
		public void onClick(View v)
		{
			String account = GetAccount(true);
			if(null == account || account.length() < 4 || account.length() > 20)
			{
				int msg = R.string.login_account_error;
				SDKHelp.ShowToast(m_activity, msg, Toast.LENGTH_LONG);
				return;
			}
			String passwd = GetPasswd(true);
			if(null == passwd || passwd.length() < 6)
			{
				int msg = R.string.login_passwd_error;
				SDKHelp.ShowToast(m_activity, msg, Toast.LENGTH_LONG);
				return;
			}

			String url = m_activity.getResources().getString(R.string.login_url);
			url += "?pid=" + SDK.Instance().pid();
			url += "&gid=" + SDK.Instance().gid();
			url += "&account=" + account;
			url += "&md5=" + passwd;
			SDKHelp.RequestURL(USER_OPERATION, false, url, m_handler);
			if (m_watingID == 0) m_watingID = WaitingDelegate.WaitingNetResult(m_activity);
		}
	};
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////

	View.OnClickListener m_onRegister = new OnClickListener()  
	{
		// Same checks and request shape as login but aimed at the register URL; a successful reply
		// is handled the same way and logs the new account in.
		public void onClick(View v)
		{
			String account = GetAccount(true);
			if(null == account || account.length() < 4 || account.length() > 20)
			{
				int msg = R.string.register_account_error;
				SDKHelp.ShowToast(m_activity, msg, Toast.LENGTH_LONG);
				return;
			}
			String passwd = GetPasswd(true);
			if(null == passwd || passwd.length() < 6)
			{
				int msg = R.string.register_passwd_error;
				SDKHelp.ShowToast(m_activity, msg, Toast.LENGTH_LONG);
				return;
			}

			String url = m_activity.getResources().getString(R.string.register_url);
			url += "?pid=" + SDK.Instance().pid();
			url += "&gid=" + SDK.Instance().gid();
			url += "&account=" + account;
			url += "&md5=" + passwd;
			SDKHelp.RequestURL(USER_OPERATION, false, url, m_handler);	
			if (m_watingID == 0) m_watingID = WaitingDelegate.WaitingNetResult(m_activity);
		}	
	};



	//////////////////////////////////////////////////////////////////////////////////////////////////////
	DialogInterface.OnClickListener m_onSucceeded = new DialogInterface.OnClickListener()
	{
		// Called directly from onResult with a null dialog once m_succeededSigned holds the server
		// signature. It reads the account unencoded and stores it with the password digest, then
		// closes the activity and reports the Bundle to SDK.onSucceeded.
		public void onClick(DialogInterface dlg, int which)
		{
			String username = GetAccount(false);
			String passwd = GetPasswd(true);
			Bundle bundle = new Bundle();
			bundle.putString("userid", username); // 用户ID
			bundle.putString("username", username); // 用户昵称
			bundle.putString("signed", m_succeededSigned); // 验证用的签名
			bundle.putString("channel", "jallevio"); // 渠道
			bundle.putString("head_portrait", ""); // 用户头像
			
			// Saving rewrites the file and gives this account an index one above the current
			// highest, so it is prefilled next time.
			SaveAccountInfo(username, passwd);
			SDKHelp.ShowToast(m_activity, R.string.result_succeed, Toast.LENGTH_LONG);
			
			m_activity.finish();
			SDK.Instance().onSucceeded(SDK.LOGIN, bundle);
		}
	};



	//////////////////////////////////////////////////////////////////////////////////////////////////////
	public UserDelegate(SDKActivity context, boolean bRegister, String phoneno)
	{
		// Register mode inflates register_view and opens the fast-register tab at once; otherwise
		// login_view is used. Views absent from the chosen layout come back null, which is why
		// each listener is set only after a null check.
		super(context);
		m_activity.setContentView(bRegister ? R.layout.register_view : R.layout.login_view);

		m_login = (Button)m_activity.findViewById(R.id.login);
		m_enterregister = (Button)m_activity.findViewById(R.id.enter_register);
		m_fast_view = (ViewStub)m_activity.findViewById(R.id.fast_view);
		m_phone_view = (ViewStub)m_activity.findViewById(R.id.phone_view);
		m_register_group = (RadioGroup)m_activity.findViewById(R.id.register_group);
		m_fast_register = (RadioButton)m_activity.findViewById(R.id.fast_register);
		m_dropdown = (ImageButton) m_activity.findViewById(R.id.dropdown);
		m_account = (TextView)m_activity.findViewById(R.id.account);
		m_password = (TextView)m_activity.findViewById(R.id.password);
		TextView tvChangePassword = (TextView)m_activity.findViewById(R.id.find_password);
		
	
		if(bRegister)
		{
			// Run by hand because the group listener is attached only further down, so setChecked
			// here fires no callback.
			m_onChangePage.onCheckedChanged(null, m_fast_register.getId());
			m_fast_register.setChecked(true);
		}
		
		if(null != m_login) m_login.setOnClickListener(m_onLogin);
		if(null != m_enterregister) m_enterregister.setOnClickListener(m_onEnterRegister);
		if(null != m_register_group) m_register_group.setOnCheckedChangeListener(m_onChangePage);
		if(null != tvChangePassword)
		{
			tvChangePassword.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Password recovery first asks the server which phone belongs to the account;
					// the CHECK_PHONE reply opens the change-password screen with "user;phone".
					String account = GetAccount(true);
					if(null == account || account.length() < 4 || account.length() > 20)
					{
						int msg = R.string.login_account_error;
						SDKHelp.ShowToast(m_activity, msg, Toast.LENGTH_LONG);
						return;
					}
					
					String url = m_activity.getResources().getString(R.string.check_phone_url);
					url += "?account=" + account;
					SDKHelp.RequestURL(CHECK_PHONE, false, url, m_handler);
					if (m_watingID == 0) m_watingID = WaitingDelegate.WaitingNetResult(m_activity);
					
					
				}
			});
		}
		// m_handler is created after the click listeners, but they only read it when clicked,
		// which happens after construction.
		m_accountInfos = LoadAccountInfo();
		// A handler on the main looper so replies from RequestURL are handled on the UI thread;
		// msg.obj carries the response text.
		m_handler = new Handler(m_activity.getMainLooper())
		{
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				onResult(msg.what, (String)msg.obj);
			}
		};
		
		// Only when a login button exists: prefill the saved account with the highest index and
		// its stored digest. Example: {"a":"2:x","b":"5:y"} fills account b and password y.
		if (m_login != null)
		{
			if (m_accountInfos.keys() != null && m_accountInfos.keys().hasNext())
			{
				try {
					Iterator<String> it = m_accountInfos.keys();
					int maxIndex = -1;
					String account = null;
					while (it.hasNext())
					{
						String key = it.next();
						String value = m_accountInfos.getString(key);
						int curIndex = getAccountIndex(value);
						if (curIndex > maxIndex)
						{
							maxIndex = curIndex;
							account = key;
						}
					}
					m_account.setText(account);
					m_password.setText(getAccountPass(m_accountInfos.getString(account)));
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			setUpIbtnListeners();
		}
	}
	
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void Destroy()
	{
		// m_succeededSigned stays null unless a login succeeded or the screen switched away; in
		// that case, on a login or register screen, the SDK receives a cancel with code -1.
		if(null == m_succeededSigned)
		{
			if(null != m_login || null != m_register)
			{
				String error = m_activity.getResources().getString(R.string.result_cancel);
				SDK.Instance().onFailed(SDK.LOGIN, -1, error);
			}
		}
		super.Destroy();
	}
	
	
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////
	private Handler m_handler;
	//////////////////////////////////////////////////////////////////////////////////////////////////////
	
	
	
	private String m_succeededSigned = null;//save result;
	/**
	 * Saved accounts, account name to "index:digest"; loaded in the constructor and kept in step
	 * with the file by SaveAccountInfo.
	 */
	JSONObject m_accountInfos;
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////
	private int getAccountIndex(String value)
	{
		// Reads the numeric prefix before the first colon, e.g. "7:abc" gives 7; a value with no
		// colon counts as 0.
		int pos = value.indexOf(':');
		return pos >= 0 ? Integer.valueOf(value.substring(0, pos)) : 0;
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////
	private String getAccountPass(String value)
	{
		// Returns the text after the first colon, or the whole value if there is none, e.g.
		// "7:abc" gives "abc".
		int pos = value.indexOf(':');
		return pos >= 0 ? value.substring(pos + 1) : value;
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////
	private String getKey(int pos)
	{
		// Walks the key iterator to the pos-th key, e.g. pos 2 returns the third key; a negative
		// pos or one past the last key returns "".
		for (Iterator<String> it = m_accountInfos.keys(); it.hasNext() && pos >= 0; --pos)
		{
			String key = it.next();
			if (pos == 0)
				return key;
		}
		return "";
	}
		
	//////////////////////////////////////////////////////////////////////////////////////////////////////
	private JSONObject LoadAccountInfo()
	{
		// The userinfo directory is created if missing. The whole file is read into one buffer
		// sized by available() and parsed as JSON; a missing file or any read or parse error
		// yields an empty object.
		File fileUser = new File(m_activity.getFilesDir(), "userinfo");
		if (!fileUser.exists())
		{
			fileUser.mkdir();
		}
		File fileUser1 = new File(fileUser, "9esdk.save");
		JSONObject accounts = null;
		if (fileUser1.exists())
		{
			try
			{	
				InputStream inStream = new FileInputStream(fileUser1);
				byte[] buffer = new byte[inStream.available()];
				inStream.read(buffer);
				inStream.close();
				accounts = new JSONObject(new String(buffer, "UTF-8"));
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		if (accounts == null)
		{
			accounts = new JSONObject();
		}
		return accounts;
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////
	private void SaveAccountInfo(String account, String passwd)
	{
		// Removing first drops the account's own old index from the max, so re-saving moves it to
		// the top; a null passwd only deletes. Example: entries "1:x" and "3:y" give a new entry
		// "4:digest", and an empty object gives "1:digest". The whole object is then written over
		// the file.
		try
		{
			m_accountInfos.remove(account);
			if (passwd != null)
			{
				Iterator<String> it = m_accountInfos.keys();
				int maxIndex = 0;
				while (it.hasNext())
				{
					String key = it.next();
					String value = m_accountInfos.getString(key);
					
					int curIndex = getAccountIndex(value);
					if (curIndex > maxIndex)
					{
						maxIndex = curIndex;
					}
				}
				String s = maxIndex + 1 + ":" + passwd;
				m_accountInfos.put(account, s);
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		File fileUser = new File(m_activity.getFilesDir(), "userinfo");
		if (!fileUser.exists())
		{
			fileUser.mkdir();
		}
		File fileUser1 = new File(fileUser, "9esdk.save");
		try
		{
			FileOutputStream outStream = new FileOutputStream(fileUser1);
			outStream.write(m_accountInfos.toString().getBytes("UTF-8"));
			outStream.close();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////
	private String GetAccount(boolean encode)
	{
		// Returns null for text outside 4 to 20 characters; with encode set, the accepted text
		// goes through SDKHelp.encode.
		String account = m_account.getText().toString();
		if(null != account && account.length() >= 4 && account.length() <= 20)
		{
			if(encode) account = SDKHelp.encode(account);
		}else{
			account = null;
		}
		return account;
	}
		
	//////////////////////////////////////////////////////////////////////////////////////////////////////
	// 保存的是密码的md5摘要，填入密码框后原样发送
	private boolean isSavedPasswd(String password)
	{
		// Looks up the stored value for the account as typed; a 32-character password equal to its
		// stored digest was filled from storage.
		String saved = getAccountPass(m_accountInfos.optString(m_account.getText().toString()));
		return password.length() == 32 && password.equals(saved);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////
	private String GetPasswd(boolean md5)
	{
		// Returns null for fewer than 6 characters; with md5 set, typed passwords are hashed while
		// a saved digest is sent unchanged, so prefilled logins are not hashed twice.
		String password = m_password.getText().toString();
		if(null != password && password.length() >= 6)
		{
			if(md5 && !isSavedPasswd(password)) password = SDKHelp.md5(password);
		}else{
			password = null;
		}
		return password;
	}


	////////////////////////////////////////////////////////////////////////////////////////////////////////
	private String GetRandAccount()
	{
		// 26 letters followed by 10 digits; the bound 36 - 10 = 26 confines the first pick to
		// letters, and seven more picks from all 36 give an 8-character account.
		String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
		String account = "" + chars.charAt(RandInt(chars.length() - 10)); // 首字符为字母
		for(int i = 1; i < 8; i++)
		{
			account += chars.charAt(RandInt(chars.length()));
		}
		return account;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////
	private int RandInt(int max)
	{
		// Returns a value from 0 to max - 1.
		Random random = new Random();
		return random.nextInt(max);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////
	// 服务器返回的错误代码，在此处获得对应的字符串在res中的id
	public static int GetErrorStringID(String result)
	{
		// Null or empty replies, and replies whose JSON lacks an integer "result", map to
		// http_error. Codes -1 to -12 map to their own strings and other negatives to the
		// unknown-error string; zero and positive codes come back unchanged. Example:
		// {"result":-3} gives R.string.result_error3, {"result":0} gives 0.
		int error;
		if(null == result || result.length() == 0)
		{
			error = R.string.http_error;		
		}else{
			try
			{
				JSONObject oResult = new JSONObject(result);
				error = oResult.getInt("result");
			} catch(JSONException e) {
				e.printStackTrace();
				error = R.string.http_error;
				return error;
			}
			
			switch(error)
			{
			case -12: error = R.string.result_error12; break;
			case -11: error = R.string.result_error11; break;
			case -10: error = R.string.result_error10; break;
			case -9: error = R.string.result_error9; break;
			case -8: error = R.string.result_error8; break;
			case -7: error = R.string.result_error7; break;
			case -6: error = R.string.result_error6; break;
			case -5: error = R.string.result_error5; break;
			case -4: error = R.string.result_error4; break;
			case -3: error = R.string.result_error3; break;
			case -2: error = R.string.result_error2; break;
			case -1: error = R.string.result_error1; break;
			default: if(error < 0) error = R.string.result_error_unknow;
			}
		}
		return error;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////
	private void onResult(int type, String result) 
	{
		// The waiting indicator is cleared first so it goes away whatever the outcome.
		if (m_watingID != 0)
		{
			WaitingDelegate.CancelNetResult(m_watingID);
			m_watingID = 0;
		}
		int error = GetErrorStringID(result);
		// Android resource ids are far above 0x10000, so a larger value means GetErrorStringID
		// returned a message id; server codes of zero or more fall to the success branch.
		// AUTO_REGISTER failures stay silent.
		if(error > 0x10000)
		{
			if(type != AUTO_REGISTER) SDKHelp.ShowToast(m_activity, error, Toast.LENGTH_LONG);
		}else{
			switch(type)
			{
			case USER_OPERATION:
			case AUTO_REGISTER:
				String username, signed;
				try
				{
					JSONObject oResult = new JSONObject(result);
					username = SDKHelp.decode(oResult.getString("username"));
					signed = oResult.getString("signed");
				} catch(JSONException e) {
					SDKHelp.ShowToast(m_activity, R.string.result_error_unknow, Toast.LENGTH_LONG);
					break;
				}
				
				// Showing the server's username lets m_onSucceeded read it back through
				// GetAccount(false); for AUTO_REGISTER the signature goes into the password field
				// instead and no login completes.
				m_account.setText(username);
				if(type == AUTO_REGISTER)
				{
					m_password.setText(signed);
				}else{
					m_succeededSigned = signed;
					m_onSucceeded.onClick(null, 0);
				}
				break;
				
			case CHECK_PHONE:
				String user, phone;
				try
				{
					JSONObject oResult = new JSONObject(result);
					user = SDKHelp.decode(oResult.getString("user"));
					phone = SDKHelp.decode(oResult.getString("phone"));
				} catch(JSONException e) {
					SDKHelp.ShowToast(m_activity, R.string.result_error_unknow, Toast.LENGTH_LONG);
					break;
				}
				
				SDKActivity.startActivity(m_activity, SDKActivity.CHANGE_PASSWORD, user + ";" + phone);
				break;
			// Opens the binding screen for the account as typed and marks the result so Destroy
			// reports no cancel.
			case CHECK_BOUND:
				SDKActivity.startActivity(m_activity, SDKActivity.BINDING, GetAccount(false));
				m_succeededSigned = "true";
				break;
			}
		}
	}
	
	

	/**
	 * m_dropdown is used without a check, so this is called only when a login button exists.
	 */
	public void setUpIbtnListeners()
	{
		m_dropdown.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// The first click builds the list and popup, sized to the account field's width,
				// and shows it under that field; later clicks toggle it using m_isShow.
				if (m_popList == null)
				{
					if(m_adapter == null)
					{
						m_adapter = new PopupAdapter(m_activity);
						m_listView = new ListView(m_activity);
						m_popList = new PopupWindow(m_listView
							, m_account.getWidth(), LayoutParams.WRAP_CONTENT);
						m_listView.setAdapter(m_adapter);
						m_popList.showAsDropDown(m_account);
						m_isShow = true;
					}
				}
				else if (m_isShow)
				{
					m_popList.dismiss();
					m_isShow = false;
				}
				else if (!m_isShow)
				{
					m_popList.showAsDropDown(m_account);
					m_isShow = true;
				}
				
			}
		});
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////
	class PopupAdapter extends BaseAdapter
	{
		/**
		 * Lists the saved accounts; rows are keyed by position through getKey, so their order
		 * follows the JSON object's key iteration.
		 */
		private LayoutInflater layoutInflater;
		private Context context;
		
		public PopupAdapter() { }
		public PopupAdapter(Context context)
		{
			this.context = context;
		}
		
		@Override
		public int getCount()
		{
			return m_accountInfos.length();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			Holder holder;
			// Row views are reused through the Holder tag; each call rebinds the text, ids and
			// both click listeners to the current account name.
			final String name = getKey(position);
					
			if (convertView == null)
			{
				layoutInflater = LayoutInflater.from(context);
				convertView = layoutInflater.inflate(R.layout.popup, null);
				
				holder = new Holder();
				holder.tv = (Button) convertView.findViewById(R.id.tv_account);
				holder.ibtn = (ImageButton) convertView.findViewById(R.id.ibtn_delete);
				
				convertView.setTag(holder);
			}
			else
			{
				holder = (Holder) convertView.getTag();
			}
			
			if (holder != null)
			{
				convertView.setId(position);
				holder.setId(position);
				holder.tv.setText(name);
				
				holder.tv.setOnClickListener(new OnClickListener()
				{		
					@Override
					public void onClick(View v)
					{
						// Choosing a row closes the popup and fills in the account with its stored
						// digest, which GetPasswd then sends unhashed.
						try
						{
							m_popList.dismiss();
							m_isShow = false;
							m_account.setText(name);
							m_password.setText(getAccountPass(m_accountInfos.getString(name)));
						} catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
				});
				
				holder.ibtn.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Deleting asks for confirmation and shows the account and its stored
						// value; on OK, SaveAccountInfo with a null password removes the entry and
						// rewrites the file, and the list is refreshed.
						try
						{
							String msg = m_activity.getResources().getString(R.string.deleteuser_msg);
							msg += "\n  " + m_activity.getResources().getString(R.string.account) + name;
							msg += "\n  " + m_activity.getResources().getString(R.string.password) + 
								getAccountPass(m_accountInfos.getString(name));
							
							AlertDialog.Builder messageBox = new AlertDialog.Builder(m_activity);
	
							messageBox.setTitle(m_activity.getResources().getString(R.string.deleteuser_title));
							messageBox.setNegativeButton(m_activity.getResources().getString(R.string.deleteuser_cancel), null);
							messageBox.setPositiveButton(m_activity.getResources().getString(R.string.deleteuser_ok)
								,new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dlg, int which)
								{
									SaveAccountInfo(name, null);
									m_accountInfos.remove(name);
									m_adapter.notifyDataSetChanged();
								}
							});
							messageBox.setMessage(msg);
							messageBox.show();
						} catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
				});
			}
			
			return convertView;
		}
		
		/**
		 * Caches the row's account button and delete button so reused rows skip findViewById.
		 */
		class Holder
		{
			Button tv;
			ImageButton ibtn;
			
			void setId(int position)
			{
				tv.setId(position);
				ibtn.setId(position);
			}
		}

	}	
}

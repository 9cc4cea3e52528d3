/*
 * Reuses the PhonePassword screen to reset a password by phone. The register button is relabelled,
 * onClick validates the fields and sends them to the change-by-phone URL, and onResult shows
 * either the mapped error or a success message that closes the screen.
 */
package com.jallevio.sdk;

import android.view.View;
import android.widget.Button;
import android.widget.Toast;

public class SetPhonePassword extends PhonePassword {

	public SetPhonePassword(SDKActivity context, String phoneno) {
		super(context, phoneno);

		Button register = (Button)m_activity.findViewById(R.id.register);
		if (register != null) {
			register.setText(m_activity.getResources().getString(R.string.confirm_modification));
		}
	}
	
	@Override
	public void onClick(View v) {
    	String account = GetAccount(true);
    	// The account must be 4 to 20 characters and the password at least 6; otherwise a toast is
    	// shown and nothing is sent.
    	if (account == null || account.length() < 4 || account.length() > 20) {
    		SDKHelp.ShowToast(m_activity, R.string.register_account_error, Toast.LENGTH_LONG);
    		return;
    	}
    	
    	String password = GetPasswd(true);
    	if (password == null || password.length() < 6) {
    		SDKHelp.ShowToast(m_activity, R.string.register_passwd_error, Toast.LENGTH_LONG);
    		return;
    	}
		
		String url = m_activity.getResources().getString(R.string.change_by_phone_url);
		url	+= "?phone=" + account;
		// The value from GetPasswd(true) is placed in newmd5 as returned.
		url	+= "&newmd5=" + password;
		SDKHelp.RequestURL(0, false, url, m_handler);
		if (m_watingID == 0)
			m_watingID =  WaitingDelegate.WaitingNetResult(m_activity);
	}
	
    @Override
    protected void onResult(int type, String result) {
		// m_handler and m_watingID come from PhonePassword. This override replaces its result
		// handling and does not use type. On error the screen stays open for another try.
		if (m_watingID != 0) {
			WaitingDelegate.CancelNetResult(m_watingID);
			m_watingID = 0;
		}
    	
		int error = UserDelegate.GetErrorStringID(result);
		if ( error > 0x00010000) {
			SDKHelp.ShowToast(m_activity, error ,Toast.LENGTH_LONG);
		}
		else {
			SDKHelp.ShowToast(m_activity, R.string.password_finish ,Toast.LENGTH_LONG);
			m_activity.finish();
		}
    }
}

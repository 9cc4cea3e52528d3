/*
 * Verification-code screen. The user enters a code, onClick sends it with the account to the check
 * URL, and the reply reaches onResult on the main thread. A reply that maps to an error shows its
 * message and opens the REGISTER screen with the account; any other reply opens the PHONE_PW
 * screen. Either way this screen finishes. If it is destroyed before a reply, it reports a
 * cancelled login to SDK.
 */
package com.jallevio.sdk;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class SecurityCodeActivity extends SDKDelegate implements View.OnClickListener {
	/**
	 * Set once a result has been handled; Destroy takes null to mean the user left without one.
	 */
	public String			m_succeededSigned;
	public	String			m_szAccount;
	private EditText 		m_code_edit;
	/**
	 * Non-zero while a waiting indicator is shown, so repeated clicks don't open a second one.
	 */
	private	int				m_watingID;
	private Handler			m_handler;
	
	public SecurityCodeActivity(SDKActivity context, String phoneno) {
		super(context);
		m_szAccount = phoneno;
		m_activity.setContentView(R.layout.verification_code_view);
	    m_activity.findViewById(R.id.verification_check).setOnClickListener(this);
	    m_code_edit = (EditText)m_activity.findViewById(R.id.verification_edit);
	    
	    TextView view = (TextView)m_activity.findViewById(R.id.verification_code_tips);
	    // Bound to the main looper, so onResult runs on the UI thread even though RequestURL
	    // replies from a worker thread.
	    m_handler = new Handler(m_activity.getMainLooper()) {
	    	@Override
	    	public void handleMessage(Message msg) {
	    		onResult((String)msg.obj);
	    	}
	    };
	}
	
	@Override
	public void onClick(View v) {
		String url = m_activity.getResources().getString(R.string.check_code_url);
		url += "?account=" + SDKHelp.encode(m_szAccount);
		url += "&code=" + SDKHelp.encode(m_code_edit.getText().toString());
		// Each tap sends a new request, even while one is pending; only the waiting indicator is
		// guarded.
		SDKHelp.RequestURL(0, false, url, m_handler);
		if (m_watingID == 0) {
			m_watingID =  WaitingDelegate.WaitingNetResult(m_activity);
		}
	}

	private void onResult(String result) {
		if (m_watingID != 0) {
			WaitingDelegate.CancelNetResult(m_watingID);
			m_watingID = 0;
		}
		int error = UserDelegate.GetErrorStringID(result);
		// A value above 0x00010000 is treated as a string resource ID and shown before taking the
		// failure path.
		if (error > 0x00010000) {
			SDKHelp.ShowToast(m_activity, error, Toast.LENGTH_LONG);
			OnFail();
		}
		else {
			OnSuccess();
		}
	}

    protected void OnSuccess() {
        SDKActivity.startActivity(m_activity, SDKActivity.PHONE_PW, m_szAccount);
		// Marks completion so that Destroy, which runs after finish, does not report a cancel.
		m_succeededSigned = "true";
        m_activity.finish();
    }

    protected void OnFail() {
        SDKActivity.startActivity(m_activity, SDKActivity.REGISTER, m_szAccount);
		m_succeededSigned = "true";
        m_activity.finish();
    }

    private void showToast(String txt) {
  	  SDKHelp.ShowToast(m_activity, txt, Toast.LENGTH_LONG);
    }
    
    @Override
    public void Destroy() {
        // SDK.onFailed with LOGIN also clears SDK's current user name.
        if (m_succeededSigned == null) {
            String error        = m_activity.getResources().getString(R.string.result_cancel);
            SDK.Instance().onFailed(SDK.LOGIN, -1, error);
        }

        super.Destroy();
    }
}

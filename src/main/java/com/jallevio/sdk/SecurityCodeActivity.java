package com.jallevio.sdk;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class SecurityCodeActivity extends SDKDelegate implements View.OnClickListener {
	public String			m_succeededSigned;
	public	String			m_szAccount;
	private EditText 		m_code_edit;
	private	int				m_watingID;
	
	public SecurityCodeActivity(SDKActivity context, String phoneno) {
		super(context);
		m_szAccount = phoneno;
		m_activity.setContentView(R.layout.verification_code_view);
	    m_activity.findViewById(R.id.verification_check).setOnClickListener(this);
	    m_code_edit = (EditText)m_activity.findViewById(R.id.verification_edit);
	    
	    TextView view = (TextView)m_activity.findViewById(R.id.verification_code_tips);
	}
	
	@Override
	public void onClick(View v) {
		if (m_watingID == 0) {
			m_watingID =  WaitingDelegate.WaitingNetResult(m_activity);
		}
	}

    protected void OnSuccess() {
        SDKActivity.startActivity(m_activity, SDKActivity.PHONE_PW, m_szAccount);
		m_succeededSigned = "true";
        m_activity.finish();
    }

    protected void OnFail() {
        SDKActivity.startActivity(m_activity, SDKActivity.REGISTER, m_szAccount);
		m_succeededSigned = "true";
        m_activity.finish();
    }

    private void showToast(String txt) {
  	  SDKHelp.ShowToast(m_activity, txt, 1);
    }
    
    @Override
    public void Destroy() {
        if (m_succeededSigned == null) {
            String error        = m_activity.getResources().getString(R.string.result_cancel);
            SDK.Instance().onFailed(SDK.LOGIN, -1, error);
        }

        super.Destroy();
    }
}

/*
 * Hosts every SDK screen in one Activity. startActivity packs a screen type and a context string
 * into the Intent, and onCreate picks a delegate for that type; the delegate builds the UI and
 * does the work. Destroy, configuration-change, activity-result and new-intent callbacks are each
 * forwarded to the delegate after the base class handles them, except onDestroy, which calls the
 * delegate first.
 */
package com.jallevio.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

public class SDKActivity extends Activity {
	/**
	 * Screen types read from the TYPE extra. They differ from the constants in SDK, so callers
	 * must pass these.
	 */
	final static int LOGIN      = 0;
	final static int REGISTER   = 1;
	final static int WAITING    = 2;
	final static int PAY        = 3;
	final static int SECURITY   = 4;
	final static int PHONE_PW   = 5;
	final static int BINDING    = 6;
	final static int BINDING_SECURITY = 7;
	final static int CHANGE_PASSWORD = 8;
	final static int CHANGE_SECURITY = 9;
	final static int SET_PASSWORD    = 10;
	final static int SHARE    = 11;
	/**
	 * Intent extra keys written by startActivity and read back in onCreate.
	 */
	static final String TYPE		= "resource";
	static final String CONTEXT		= "context";
	private SDKDelegate	m_delegate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing TYPE extra defaults to 0, the LOGIN screen. Most screens get the CONTEXT
		// string, for example the account passed by SecurityCodeActivity or the JSON built by
		// SDK.Share.
		switch (getIntent().getIntExtra(TYPE, 0)) {
		case LOGIN:
			// LOGIN and REGISTER share UserDelegate; REGISTER sets its flag and passes the context
			// on, while LOGIN passes an empty string.
			m_delegate = new UserDelegate(this, false, "");
			break;
		case REGISTER:
			m_delegate = new UserDelegate(this, true , getIntent().getStringExtra(CONTEXT));
			break;
		case WAITING:
			m_delegate = new WaitingDelegate(this);
			break;
		case PAY:
			m_delegate = new PayDelegate(this);
			break;
		case SECURITY:
			m_delegate = new SecurityCodeActivity(this, getIntent().getStringExtra(CONTEXT));
			break;
		case PHONE_PW:
			m_delegate = new PhonePassword(this, getIntent().getStringExtra(CONTEXT));
			break;
		case BINDING:
			m_delegate = new BindingPhone(this, getIntent().getStringExtra(CONTEXT));
			break;
		case BINDING_SECURITY:
			m_delegate = new BindingPhoneSecurity(this, getIntent().getStringExtra(CONTEXT));
			break;
		case CHANGE_PASSWORD:
			m_delegate = new ChangePassword(this, getIntent().getStringExtra(CONTEXT));
			break;
		case CHANGE_SECURITY:
			m_delegate = new ChangePasswordSecurity(this, getIntent().getStringExtra(CONTEXT));
			break;
		case SET_PASSWORD:
			m_delegate = new SetPhonePassword(this, getIntent().getStringExtra(CONTEXT));
			break;
		case SHARE:
			m_delegate = new ShareDelegate(this, getIntent().getStringExtra(CONTEXT));
			break;
        default:
        	break;
		}
	}

	@Override
	protected void onDestroy() {
		// Delegate cleanup runs before the base class's onDestroy; SecurityCodeActivity, for one,
		// reports a cancelled login from its Destroy.
		m_delegate.Destroy();
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		m_delegate.onConfigurationChanged(newConfig);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		m_delegate.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		m_delegate.onNewIntent(intent);
	}

	public SDKDelegate getDelegate() {
		return m_delegate;
	}

	/**
	 * Each call starts a new SDKActivity from the given parent, which carries the screen type and
	 * context string in its extras.
	 */
	static public void startActivity(Activity parent, int type, String context) {
		Intent intent = new Intent(parent, SDKActivity.class);
		intent.putExtra(TYPE, type);
		intent.putExtra(CONTEXT, context);
		parent.startActivity(intent);
	}
}

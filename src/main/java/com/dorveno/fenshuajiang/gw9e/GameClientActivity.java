/*
 * Connects the ShellClient engine hooks for login, share and payment to the SDK singleton.
 * onCreate initialises the SDK and its QQ, WeChat and Weibo channels and registers the two
 * listeners, which must happen before the engine calls login or share. Results arrive
 * asynchronously through the listeners, which pass them to onLoginSuccess, onLoginFailed and
 * onShare, and activity results are forwarded to the SDK.
 */
package com.dorveno.fenshuajiang.gw9e;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.jallevio.sdk.SDK;
import com.jallevio.sdk.SDKListener;
import com.jallevio.shellclient.ShellClient;

import org.json.JSONObject;

public class GameClientActivity extends ShellClient {

	private SDKListener m_loginListener = new SDKListener() {

		@Override
		public void onSuccess(Bundle bundle)  {
				// Builds the login result JSON by hand: username and token (read from the "signed"
				// key) are escaped by JSONObject.quote, while gid and pid go unescaped between
				// quotes, e.g. {"username":"a","gid":"7","pid":"3","token":"t"}.
				String resultret = "{\"username\":" + JSONObject.quote(bundle.getString("username")) + ",\"gid\":\"" + SDK.Instance().gid() + "\",\"pid\":\"" + SDK.Instance().pid() 
				  +"\",\"token\":" + JSONObject.quote(bundle.getString("signed")) + "}";
		        onLoginSuccess(resultret);
		}

		@Override
		public void onFailture(int code, String msg) {
			Log.d("NDK_LOG",  "Code : " + code + ", Msg : " + msg);
			onLoginFailed(msg);
		}
	};

	private SDKListener m_shareListener = new SDKListener() {

		@Override
		public void onSuccess(Bundle bundle) {
			onShare(0, "");
		}

		@Override
		public void onFailture(int code, String msg) {
			// The share result goes to the engine: 0 on success, the code and message on failure.
			Log.d("NDK_LOG", "Game Share Fail : " + msg);
			onShare(code, msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SDK.Instance().init(this);
		SDK.Instance().InitQQ(getResources().getString(R.string.QQAPPID));
		SDK.Instance().InitWeixin(getResources().getString(R.string.WEIXINAPPID), getResources().getString(R.string.WEIXINAppSecret));
		SDK.Instance().InitWeibo(getResources().getString(R.string.WEIBOAPPID));
		SDK.Instance().registerListener(SDK.LOGIN, m_loginListener);
		SDK.Instance().registerListener(SDK.SHARE, m_shareListener);
		
		
	}

	@Override
	protected void share(String shareInfo) {
		try {
			Log.d("NDK_LOG", "Game Share : " + shareInfo);
			
		
			// Keys must match exactly, including "strTitile"; a missing key throws JSONException,
			// which is only printed, so no share starts and onShare is not called.
			JSONObject json = new JSONObject(shareInfo);
			String strTitile = json.getString("strTitile");
			String strContent = json.getString("strContent");
			String strImgUrl = json.getString("strImgUrl");
			String strPageUrl = json.getString("strPageUrl");
		
			
			SDK.Instance().Share(strTitile, strContent, strImgUrl, strPageUrl);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void login(String loginInfo) {
		 // A non-numeric loginInfo throws NumberFormatException, which is not caught here;
		 // channels 0, 1 and 2 keep their number and any other value falls back to 2, e.g. "5"
		 // logs in with type 2.
		 int nLoginChannel = Integer.parseInt(loginInfo);
		 int nLoginType = 2;	 
		 switch(nLoginChannel)
	     {
	        case 0:
		                  nLoginType = 0;
		            break;
		        case 1:
		                  nLoginType = 1;
		            break;
		        case 2:
		                  nLoginType = 2;
		            break;
		        default:
		        break;
		}
		SDK.Instance().login(nLoginType);
	}

	@Override
	protected void logout(String loginInfo) {
		super.logout(loginInfo);
	}

	@Override
	protected void pay(String payInfo) {
		try {
			JSONObject json = new JSONObject(payInfo);
			String producename = json.getString("producename");
			String money = json.getString("money");
			String chargetype = json.getString("chargetype");
			String gccid = json.getString("gccid");
			String charid = json.getString("charid");
			String charname = json.getString("charname");
			String charlevel = json.getString("charlevel");

			// context is optional and passed as null when absent; the seven other keys are
			// required, and a missing one skips the payment with only a stack trace.
			String cpinfo = null;
			if (json.has("context"))
				cpinfo = json.getString("context");

			SDK.Instance().pay(producename, money, chargetype, gccid, charid, charname, charlevel, cpinfo);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected String GetGID() {
		return getResources().getString(R.string.gid);
	}

	@Override
	protected String GetPID() {
		return getResources().getString(R.string.pid);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Every activity result goes to the SDK; super is not called.
		SDK.Instance().onActivityResult(requestCode, resultCode, intent);
	};

}

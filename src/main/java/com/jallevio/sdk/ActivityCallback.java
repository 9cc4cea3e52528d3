/*
 * Takes the responses the Weixin SDK delivers by intent, plus Weibo share responses, and reports
 * them to SDK as LOGIN or SHARE results. onCreate and onNewIntent pass the intent to the SDK's
 * Weixin API, which calls onReq or onResp here. A granted login code goes through two chained
 * requests before anything is reported. The first exchanges it for an access token and openid, and
 * the second fetches user info into a Bundle for the success result. A JSON error at either step
 * reports failure with code -1.
 */
package com.jallevio.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityCallback extends Activity implements IWXAPIEventHandler,IWeiboHandler.Response{
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        SDK.Instance().GetWeixin().handleIntent(getIntent(), this);
	}
	@Override
	public void onReq(BaseReq arg0) {
	}
	@Override
	public void onResp(BaseResp resp) {
		switch (resp.getType()) {
		// Type 1 carries a SendAuth.Resp; errCode 0 means the user granted a code.
		case 1://授权登录
			final SendAuth.Resp sp = (SendAuth.Resp)resp;
			if(sp.errCode==0){
				String code = sp.code;
				// Built from the app ID and secret held by SDK plus the code; the reply JSON must
				// contain access_token and openid.
				String szUrl = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=" + SDK.Instance().GetWeixinAppID() + "&secret=" + SDK.Instance().GetWeixinAppSecret() + "&code=" + code + "&grant_type=authorization_code";
				SDKHelp.RequestURL(SDK.LOGIN, false, szUrl,new Handler(){
					@Override
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						String result = (String) msg.obj;
						try {
							JSONObject obj = new JSONObject(result);
							String szInfoUrl = "https://api.weixin.qq.com/sns/userinfo?access_token=" + obj.getString("access_token").trim() + "&openid=" + obj.getString("openid").trim();
							SDKHelp.RequestURL(SDK.LOGIN, false, szInfoUrl,new Handler(){
								@Override
								public void handleMessage(Message msg) {
									try {
										JSONObject UserInfo = new JSONObject((String) msg.obj);
										String nickname = UserInfo.getString("nickname");
										String openid = UserInfo.getString("openid");
										String headimgurl = UserInfo.getString("headimgurl");
										// The login result uses the keys userid, username, signed,
										// channel and head_portrait, with signed left empty for
										// this channel.
										Bundle bundle = new Bundle();
										bundle.putString("userid", openid);
										bundle.putString("username", nickname);
										bundle.putString("signed","");
										bundle.putString("channel","weixin");
										bundle.putString("head_portrait", headimgurl);
										SDK.Instance().onSucceeded(SDK.LOGIN,bundle);
									} catch (JSONException e) {
										e.printStackTrace();
										SDK.Instance().onFailed(SDK.LOGIN, -1,e.toString());
									}
								}
							});
						} catch (JSONException e) {
							e.printStackTrace();
							SDK.Instance().onFailed(SDK.LOGIN, -1,e.toString());
						}

					}
				});
			}
			else
				SDK.Instance().onFailed(SDK.LOGIN,sp.errCode,sp.errStr);
			break;
		// Type 2 is a share: errCode 0 reports success with an empty Bundle, anything else reports
		// the code and message.
		case 2:{//分享到微信
				if (resp.errCode==0){
					SDK.Instance().onSucceeded(SDK.SHARE,new Bundle());
				}
				else{
					SDK.Instance().onFailed(SDK.SHARE,resp.errCode,resp.errStr);
				}
			}
			break;
		default:
			break;
		}
		// Runs for every response type, including ignored ones, while the login requests carry on
		// in their own handlers.
		finish();
	}
	@Override
	public void onResponse(BaseResponse baseResp) {
	    // Codes 1 and 2 both report failure with the Weibo code and message; any other code
	    // reports nothing.
	    switch (baseResp.errCode) {
        case 0://分享成功
            SDK.Instance().onSucceeded(SDK.SHARE,new Bundle());
            break;
        case 1://分享取消
            SDK.Instance().onFailed(SDK.SHARE,baseResp.errCode,baseResp.errMsg);
            break;
        case 2://分享失败
            SDK.Instance().onFailed(SDK.SHARE,baseResp.errCode,baseResp.errMsg);
            break;

        default:
            break;
        }
	}
	@Override
	protected void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		// setIntent keeps getIntent in step with the latest intent before it is handled.
		this.setIntent(intent);
		SDK.Instance().GetWeixin().handleIntent(intent,this);
	}
}

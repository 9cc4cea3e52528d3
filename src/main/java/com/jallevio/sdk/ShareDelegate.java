/*
 * Lets the user share one item, an image or a web page described by a JSON string, to QQ, Qzone,
 * WeChat chat, WeChat Moments or Weibo from a screen with one button per target. The constructor
 * parses the content into fields that every share method then reads. The WeChat and Weibo paths
 * first ask SDKHelp.ImageURL for the picture and build their request in a main-looper Handler;
 * these handlers treat a nonzero what as carrying a Bitmap in obj. Weibo needs SSO authorization
 * before sharing, and onActivityResult and onNewIntent forward platform results back in. Outcomes
 * go to SDK.Instance() under SDK.SHARE, and the activity is then finished.
 */
package com.jallevio.sdk;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.utils.Utility;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareDelegate  extends SDKDelegate{
	//分享的文件类型
	static final int TYPE_IMAGE = 1;
	static final int TYPE_PAGE = 2;
	private int mCurType = 0;
	
	//分享到QQ的回调
	private IUiListener QQCall = new IUiListener() { 
	    @Override
	    public void onCancel() {
	    	// Cancel and error both report code 1, so a caller can only tell them apart by the
	    	// message text.
	    	onFailed(1,"QQ share Cancel");
	    }
	    
	    @Override
	    public void onComplete(Object response) {
	    	// Success reports an empty Bundle; nothing from the QQ response is passed on.
	    	onSucceeded(new Bundle());
	    }
	    
	    @Override
	    public void onError(UiError error) {
	    	onFailed(1,"QQ share Error");
	    }
	};
	
	//分享对话框的按钮监听器。
	View.OnClickListener QQListener = new View.OnClickListener() {
		// The QQ and Qzone buttons share one method; the boolean only decides whether the cflag
		// key is added.
		@Override
		public void onClick(View v) {
			ShareToQQ(false);
		}
	};
	View.OnClickListener QzoneListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ShareToQQ(true);
		}
	};
	View.OnClickListener WechatListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ShareToWeixin(false);
		}
	};
	View.OnClickListener WechatmomentsListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ShareToWeixin(true);
		}
	};
	View.OnClickListener SinaweiboListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Weibo does not share here; the share starts only after authorization succeeds in
			// WeiboAuthorize's listener.
			WeiboAuthorize();
		}
	};
	
	//新浪微博分享的变量
	private AuthInfo mAuthInfo;
	/**
	 * authorizeCallBack in onActivityResult must reach this same handler, or the authorization
	 * listener is never called.
	 */
	private SsoHandler mSsoHandler;
	
	//要分享的内容
	private String mTitle;
	/**
	 * For an Image share only mImgUrl is filled; mTitle, mDesc and mPageUrl stay null.
	 */
	private String mDesc;
	private String mImgUrl; 
	private String mPageUrl;
	
	public ShareDelegate(SDKActivity activity, String Json){
		super(activity);
		// The layout must be set before the findViewById calls below, or they would find no
		// buttons.
		m_activity.setContentView(R.layout.share_view);
		
		//解析Json中的分享内容
		try {
			JSONObject jData = new JSONObject(Json);
			// getString throws JSONException for a missing key, so any absent field jumps to the
			// catch; fields read before the missing one keep their values.
			if (jData.getString("Type").equals("Image")) {
				mCurType = TYPE_IMAGE;
				mImgUrl = jData.getString("ImgUrl");
			}else if (jData.getString("Type").equals("Page")) {
				mCurType = TYPE_PAGE;
				mTitle = jData.getString("Title");
				mDesc = jData.getString("Desc");
				mImgUrl = jData.getString("ImgUrl");
				mPageUrl = jData.getString("PageUrl");
			}
		} catch (JSONException e) {
			Log.d("SDK_LOG", "分享内容解析失败");
			// finish() does not stop the constructor, so Weibo setup and the button listeners
			// still run after a parse failure.
			m_activity.finish();
		}
		
		//新浪微博初始化
		String SCOPE = "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write";
		// The Weibo app ID comes from the SDK singleton; the URL and SCOPE go to AuthInfo as the
		// redirect address and the requested permissions.
		mAuthInfo = new AuthInfo(activity, SDK.Instance().GetWeiboAppID(),"http://www.sina.com", SCOPE);
		mSsoHandler = new SsoHandler(activity, mAuthInfo);
		
		//为每个Button设置监听器。
		((Button)m_activity.findViewById(R.id.qq)).setOnClickListener(QQListener); 
		((Button)m_activity.findViewById(R.id.qzone)).setOnClickListener(QzoneListener);
		((Button)m_activity.findViewById(R.id.wechat)).setOnClickListener(WechatListener);
		((Button)m_activity.findViewById(R.id.wechatmoments)).setOnClickListener(WechatmomentsListener);
		((Button)m_activity.findViewById(R.id.sinaweibo)).setOnClickListener(SinaweiboListener);
	}
	
	public void Destroy(){
		super.Destroy();
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		//分享到QQ的回调
		if (requestCode == 10103) {
			// Only request code 10103 is handed to Tencent, which then calls QQCall.
			Tencent.onActivityResultData(requestCode, resultCode, data, QQCall);
		}
		
		//新浪微博授权的回调
        if (mSsoHandler != null) {
            // Every result, including 10103, is also offered to the Weibo SSO handler.
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
	}
	
	public void onNewIntent(Intent intent) {
        // 接收微博客户端返回的分享结果。
        try {
			// The activity finishes only when handling the Weibo response throws nothing; on an
			// exception it stays open.
			SDK.Instance().GetWeiboShare().handleWeiboResponse(intent, new ActivityCallback());
			m_activity.finish();
		} catch (Exception e) {
			e.printStackTrace();
		}     
    }
	
	private void onFailed(int errCode, String errMsg){
		// Both report helpers finish the activity, so each reported outcome also closes the share
		// screen.
		SDK.Instance().onFailed(SDK.SHARE, errCode, errMsg);
		m_activity.finish();
	}
	
	private void onSucceeded(Bundle bundle){
		SDK.Instance().onSucceeded(SDK.SHARE, bundle);
		m_activity.finish();
	}
	
	private void ShareToQQ(boolean IsQzone) {
		Bundle params = new Bundle();
		if (IsQzone) {
			// Without this key the share goes to a QQ chat; with cflag 1 it goes to Qzone.
			params.putInt("cflag", 1); //分享到QQ空间 
		}
		// An image share uses the same req_type as a page, with the image URL as both link target
		// and picture and a single space as title and summary.
		if (mCurType == TYPE_IMAGE) {
			params.putInt("req_type", 1);
			params.putString("title", " ");
			params.putString("summary", " ");
			params.putString("targetUrl", mImgUrl);
			params.putString("imageUrl", mImgUrl);
		}else if (mCurType == TYPE_PAGE) {
			params.putInt("req_type", 1);
			params.putString("title", mTitle);
			params.putString("summary", mDesc);
			params.putString("targetUrl", mPageUrl);
			params.putString("imageUrl", mImgUrl);
		}
		// The QQ result comes back either directly to QQCall or through onActivityResult with code
		// 10103.
		SDK.Instance().GetQQ().shareToQQ(m_activity, params, QQCall);
	};
	
	
	/**
	 * createScaledBitmap forces both sides to this size, so a 600x300 picture becomes 150x150 and
	 * its aspect ratio is not kept.
	 */
	private static final int THUMB_SIZE = 150;
	private void ShareToWeixin(boolean IsMoments){
		if (mCurType == TYPE_IMAGE) {
			// Built on the main looper, so handleMessage runs on the UI thread when
			// SDKHelp.ImageURL posts its result.
			Handler m_ImgHandler = new Handler(m_activity.getMainLooper()){
				public void handleMessage(Message msg){
					super.handleMessage(msg);
					// With a zero what this handler sends nothing and does not finish the
					// activity.
					if (msg.what!=0) {
	        			//获取Bitmap对象
						Bitmap bmp = (Bitmap)msg.obj;
						//初始化ImageObject信息
						WXImageObject imgObj = new WXImageObject(bmp);
						WXMediaMessage message = new WXMediaMessage();
						message.mediaObject = imgObj;
						//设置缩略图
						Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
						// Passing true recycles only the thumbnail after JPEG encoding; the full
						// bitmap is still held by imgObj.
						message.thumbData = bmpToByteArray(thumbBmp, true);
						//初始化Req
						 SendMessageToWX.Req req = new SendMessageToWX.Req();
					     // Gives "img" followed by the current millisecond count, such as "img" +
					     // 1234567 becoming "img1234567".
					     req.transaction = buildTransaction("img");
					     req.message = message;
					     req.scene = IsMoments? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
					     //执行分享
					     SDK.Instance().GetWeixin().sendReq(req);
					     // This path finishes right after sendReq and reports neither success nor
					     // failure to the SDK.
					     m_activity.finish();
	        		}
				}
			};
			SDKHelp.ImageURL(mImgUrl, m_ImgHandler);
		}else if (mCurType == TYPE_PAGE) {
			Handler m_UrlHandler = new Handler(m_activity.getMainLooper()){
				public void handleMessage(Message msg){
					super.handleMessage(msg);
					//初始化WXWebpageObject，填写url
					WXWebpageObject webpage = new WXWebpageObject();
					webpage.webpageUrl = mPageUrl;
					//用 WXWebpageObject 对象初始化一个 WXMediaMessage 对象
					WXMediaMessage MediaMsg = new WXMediaMessage(webpage);
					MediaMsg.title = mTitle;
					MediaMsg.description = mDesc;
					//构造请求
					SendMessageToWX.Req req = new SendMessageToWX.Req();
					//设置缩略图
					if (msg.what!=0) {
	        			//获取Bitmap对象
						Bitmap bmp = (Bitmap)msg.obj;
						Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
						MediaMsg.setThumbImage(thumbBmp);
	        		}
					//填写请求参数
					req.message = MediaMsg;
					// Unlike the image path, the transaction here is the bare millisecond count
					// with no prefix.
					req.transaction = String.valueOf(System.currentTimeMillis());
					req.scene = IsMoments? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
					//执行分享
					SDK.Instance().GetWeixin().sendReq(req);
					m_activity.finish();

				}
			};
			SDKHelp.ImageURL(mImgUrl, m_UrlHandler);
		}
	}
	
	
	private void WeiboAuthorize() {
		//SSO授权
		mSsoHandler.authorizeClientSso(new WeiboAuthListener() {
            @Override
            public void onComplete(Bundle values) {
            	Oauth2AccessToken mAccessToken = Oauth2AccessToken.parseAccessToken(values);
            	// An invalid token is reported with the same "onCancel" message as a real cancel.
            	if (mAccessToken.isSessionValid()) {
            		//授权成功,执行分享
            		ShareToWeibo();
    			}else {
    				Log.d("SDK_LOG", "微博授权失败");
    				onFailed(1,"WeiboAuthorize onCancel");
    			}
            }

            @Override
            public void onCancel() {
            	onFailed(1,"WeiboAuthorize onCancel");
            }
            
            @Override
            public void onWeiboException(WeiboException e) {
            	onFailed(1,"WeiboAuthorize onWeiboException");
            }
        });
	}

	private void ShareToWeibo() {
		//注册应用
		SDK.Instance().GetWeiboShare().registerApp();
		//初始化WeiboMessage对象
		if (mCurType == TYPE_IMAGE) {
			Handler m_ImgHandler = new Handler(m_activity.getMainLooper()){
				public void handleMessage(Message msg){
					super.handleMessage(msg);
					if (msg.what!=0) {
	        			//获取Bitmap对象
						Bitmap bmp = (Bitmap)msg.obj;
						//创建并初始化缩略图
						Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
						ImageObject imageObject = new ImageObject();
						// The Weibo image share sends the 150x150 thumbnail as the image itself,
						// not the original bitmap.
						imageObject.setImageObject(thumbBmp);
						//初始化请求
						WeiboMultiMessage WeiboMsg = new WeiboMultiMessage();
						WeiboMsg.mediaObject = imageObject;
						SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
						request.transaction = String.valueOf(System.currentTimeMillis());
		                request.multiMessage = WeiboMsg;
		                //执行分享
		                if( !SDK.Instance().GetWeiboShare().sendRequest( m_activity, request) ) {
		                	Toast.makeText(m_activity, "调用微博失败", Toast.LENGTH_LONG).show();
		                }
	        		}
				}
			};
			SDKHelp.ImageURL(mImgUrl, m_ImgHandler);
		}else if(mCurType == TYPE_PAGE){
			Handler m_UrlHandler = new Handler(m_activity.getMainLooper()){
				public void handleMessage(Message msg){
					super.handleMessage(msg);
					//初始化WebpageObject
					WebpageObject webpageObject = new WebpageObject();
					webpageObject.title = mTitle;
					webpageObject.defaultText = mDesc;
					if (msg.what!=0) {
						//创建并初始化缩略图
	        			Bitmap bmp = (Bitmap)msg.obj;
	        			Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
	        			webpageObject.setThumbImage(thumbBmp);
	        		}
					webpageObject.actionUrl = mPageUrl;
					webpageObject.description = mDesc;
					// A fresh GUID is generated for each share, so repeated shares of one page get
					// distinct identifiers.
					webpageObject.identify = Utility.generateGUID();
					
					//初始化请求
					WeiboMultiMessage WeiboMsg = new WeiboMultiMessage();
		            WeiboMsg.mediaObject = webpageObject;
		            SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
		            request.transaction = String.valueOf(System.currentTimeMillis());
		            request.multiMessage = WeiboMsg;
		            //执行分享
		            if( !SDK.Instance().GetWeiboShare().sendRequest( m_activity, request) ) {
		            	Toast.makeText(m_activity, "调用微博分享失败", Toast.LENGTH_LONG).show();
                    }
				}
			};
			SDKHelp.ImageURL(mImgUrl, m_UrlHandler);
		}
	}
	
	
	/**
	 * Encodes as JPEG at quality 100; recycling right after compress works because the bytes are
	 * already in the stream.
	 */
	private byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
	
	private String buildTransaction(final String type) {
        // A null type gives only the millisecond count; otherwise the type is prefixed to it.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
}

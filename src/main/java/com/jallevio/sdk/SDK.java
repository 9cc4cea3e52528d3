/*
 * Singleton that the host game calls to log in through QQ, Weixin or an own account screen, to
 * share and to pay; it routes each outcome to a listener registered per operation type. Call init
 * with the main Activity first, then InitQQ, InitWeixin or InitWeibo before using those channels,
 * because login and the share and pay screens use the stored Activity and API objects. Results
 * come back through onSucceeded and onFailed, which index m_listeners by type. A successful LOGIN
 * records the username, and pay goes ahead only once it is set. QQ login is asynchronous: QQCall
 * receives the token, then fetches the profile before reporting success.
 */
package com.jallevio.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.connect.UserInfo;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

public class SDK {
    /**
     * The LOGIN_* values select the branch in login(); they are a separate numbering from the
     * listener types below.
     */
    public  static final int LOGIN_QQ        = 0x00000000;
    public static final int LOGIN_Weixin     = 0x00000001;
    public  static final int LOGIN_Official  = 0x00000002;
    static int GET_CIA      = 0x00000004;
    /**
     * Listener slot indexes used by onSucceeded, onFailed and registerListener. TYPE_COUNT (4)
     * sizes m_listeners, so adding a type means raising it.
     */
    public static int LOGIN = 0x00000000;
    public static int SWITCH_ACCOUNT = 0x00000001;
    public static int PAY   = 0x00000002;
    public static int SHARE = 0x00000003;
    public static int TYPE_COUNT   = 0x00000004;
    private Activity m_mainActivity;

    private Tencent             m_Tencent;
    public static final String  LOG_TAG = "SDK_LOG";
    private String              m_pid, m_gid;
    private SDKListener[]       m_listeners     = new SDKListener[TYPE_COUNT];
    /**
     * Nickname from the last successful LOGIN. Any LOGIN failure clears it, and pay checks it
     * before opening the payment screen.
     */
    private String              m_curUser;

    // 微信登录用到的
    private IWXAPI              m_Iwapi;
    private String              m_szWeixinAppID;
    private String              m_szWeixinAppSecret;

    // 微博登录用到的
    private IWeiboShareAPI      m_WeiboApi;
    private String              m_szWeiboAppID;

    private SDK() {
    }
    private static SDK  s_instance;

    /**
     * Creates the single shared instance on the first call; the QQ callbacks and the SDK screens
     * reach the shared state through it.
     */
    public static SDK Instance() {
        if (s_instance == null)
            s_instance = new SDK();
        return s_instance;
    }

    /**
     * A LOGIN failure also clears m_curUser, so a later pay call does nothing until the next
     * successful login. type must be a slot index from 0 to 3, and the listener for that slot may
     * be absent.
     */
    public void onFailed(int type, int code, String msgError) {
        if (type == SDK.LOGIN) {
            m_curUser = null;
        }
        SDKListener listerner = m_listeners[type];
        if (listerner != null) {
            listerner.onFailture(code, msgError);
        };
    }

    /**
     * For LOGIN, the bundle's "username" entry becomes m_curUser; the QQ flow puts the QQ nickname
     * there.
     */
    public void onSucceeded(int type, Bundle bundle) {
        SDKListener listerner = m_listeners[type];
        if (type == SDK.LOGIN) {
            m_curUser = bundle.getString("username");
        }
        if (listerner != null)
            listerner.onSuccess(bundle);
    }

    public String pid() {
        return m_pid;
    }
    public String gid() {
        return m_gid;
    }

    /**
     * Must run before any call that opens a screen or creates an API object, since they all use
     * m_mainActivity. pid and gid come from string resources and are sent with each payment.
     */
    public void init(Activity mainActivity) {
        m_mainActivity = mainActivity;
        m_pid    = m_mainActivity.getResources().getString(R.string.pid);
        m_gid    = m_mainActivity.getResources().getString(R.string.gid);
    }

    private void onResult(int type, String result) {
        int error = UserDelegate.GetErrorStringID(result);
        if ( error > 0x00010000) {
            SDKHelp.ShowToast(m_mainActivity, error ,Toast.LENGTH_LONG);
        }
    }

    /**
     * Replaces any listener already in that slot; types of TYPE_COUNT or above are ignored.
     */
    public void registerListener(int type, SDKListener listerner) {
        if (type < TYPE_COUNT) {
            m_listeners[type] = listerner;
        }
    }

    /**
     * Keeps the Tencent object that login(LOGIN_QQ) and onActivityResult use, so this must run
     * before a QQ login.
     */
    public void InitQQ( String szQQAppID ) {
        //sdk内部使用,对应开放平台申请的APPID
        m_Tencent = Tencent.createInstance(szQQAppID, m_mainActivity.getApplicationContext());
    }

    public Tencent GetQQ() {
        return m_Tencent;
    }

    /**
     * Stores the app ID and secret for reading through the getters, and registers the app with
     * Weixin so that sendReq in login can reach it.
     */
    public void InitWeixin( String szWeixinAppID, String szWeixinAppSecret) {
        m_szWeixinAppID = szWeixinAppID;
        m_szWeixinAppSecret = szWeixinAppSecret;
        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        m_Iwapi = WXAPIFactory.createWXAPI(m_mainActivity, szWeixinAppID, true);
        // 将该app注册到微信
        m_Iwapi.registerApp(szWeixinAppID);
    }
    // 获得微信实例对象
    public IWXAPI GetWeixin() {
        return m_Iwapi;
    }
    public String GetWeixinAppID() {
        return m_szWeixinAppID;
    }
    public String GetWeixinAppSecret() {
        return m_szWeixinAppSecret;
    }

    /**
     * Stores the Weibo app ID, creates the share API on the main Activity and registers the app
     * before GetWeiboShare hands it out.
     */
    public void InitWeibo( String szWeiboAppID ) {
        m_szWeiboAppID = szWeiboAppID;
        m_WeiboApi = WeiboShareSDK.createWeiboAPI(m_mainActivity,szWeiboAppID);
        m_WeiboApi.registerApp();
    }
    // 获得微博实例对象
    public IWeiboShareAPI GetWeiboShare() {
        return m_WeiboApi;
    }
    public String GetWeiboAppID() {
        return m_szWeiboAppID;
    }

    //分享
    public void Share(String ImgUrl) {
        // Opens the SDKActivity share screen with a JSON payload such as {"Type":"Image",
        // "ImgUrl":"..."}.
        SDKActivity.startActivity(m_mainActivity,SDKActivity.SHARE,"{\"Type\":\"Image\", \"ImgUrl\":\"" + ImgUrl + "\"}");
    }

    public void Share(String Tit, String Text, String ImgUrl, String PageUrl) {
        // Title and description are quoted and escaped by JSONObject.quote; the two URLs are
        // placed inside literal quotes as given.
        SDKActivity.startActivity(m_mainActivity,SDKActivity.SHARE,"{\"Type\":\"Page\", \"Title\":"+JSONObject.quote(Tit)+", \"Desc\":" + JSONObject.quote(Text) + ", \"ImgUrl\":\"" + ImgUrl + "\", \"PageUrl\":\"" + PageUrl + "\"}");
    }

    // 支付
    public void pay(String producename, String money, String chargeType, String gccid, String charid, String charName, String charLevel, String context) {
        // Common order fields are always set. The user-specific fields and the screen launch
        // happen only when a user is logged in, so without one the call does nothing. JSON errors
        // are printed and dropped.
        try {
            JSONObject object = new JSONObject();
            object.put("charid"         , charid);
            object.put("chargetype"     , chargeType);
            object.put("gccid"          , gccid);
            // Instance() is this same object, so these are the pid and gid loaded in init.
            object.put("gid"            , Instance().gid());
            object.put("pid"            , Instance().pid());
            object.put("context"        , context == null ? "" : context);

            // gccid and charid are put again here with the same values, which overwrites rather
            // than duplicates the keys.
            if (m_curUser != null) {
                object.put("user", m_curUser);
                object.put("money", money);
                object.put("producename", producename);
                object.put("gccid", gccid);
                object.put("charid", charid);
                object.put("charname", charName);
                object.put("charlevel", charLevel);

                // The screen type is SDKActivity.PAY (3), not SDK.PAY (2); the two constant sets
                // use different numbers.
                SDKActivity.startActivity(m_mainActivity , SDKActivity.PAY , object.toString());
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    // 登录
    public void login( int nLoginType ) {
        // Unknown types fall to default and do nothing. LOGIN_QQ needs InitQQ and LOGIN_Weixin
        // needs InitWeixin to have run, as they use m_Tencent and m_Iwapi.
        switch ( nLoginType ) {
            case SDK.LOGIN_QQ: {
                // 调起QQ授权登录
                m_Tencent.login(m_mainActivity, "all", QQCall);
            }
                break;
            case SDK.LOGIN_Weixin: {
                // No reply handler for Weixin is set in this method; it only sends the auth
                // request with the user-info scope.
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = "wechat_sdk_demo";
                // 调起微信授权登录
                m_Iwapi.sendReq( req );
            }
                break;
            case SDK.LOGIN_Official: {
                // The own-account screen opens as SDKActivity LOGIN with an empty context string.
                SDKActivity.startActivity(m_mainActivity,SDKActivity.LOGIN,"");
            }
                break;
            default:
                break;

        }
    }

    // QQ登录 的 响应回调
    IUiListener QQCall = new IUiListener() {
        @Override
        public void onCancel() {
            SDK.Instance().onFailed(SDK.LOGIN, 1, "IUiListener onCancel");
        }

        @Override
        public void onError(UiError e) {
            SDK.Instance().onFailed(SDK.LOGIN, 0, "IUiListener onError");
        }

        @Override
        public void onComplete(Object response) {
            // Returns without notifying any listener when the response is null or ret is non-zero.
            if (null == response) {
                return;
            }
            try {
                JSONObject jsonResponse = (JSONObject) response;
                int ret = jsonResponse.getInt("ret");
                Log.d(SDK.LOG_TAG, "json=" + response);
                if (ret != 0) {
                    return;
                }
                Toast.makeText(m_mainActivity, "登录成功", Toast.LENGTH_LONG).show();

                String openID = jsonResponse.getString("openid");
                String accessToken = jsonResponse.getString("access_token");
                String expires = jsonResponse.getString("expires_in");
                // Storing the openid and token on m_Tencent lets getQQToken below build an
                // authorized UserInfo request.
                m_Tencent.setOpenId(openID);
                m_Tencent.setAccessToken(accessToken, expires);
            } catch (Exception e) {
            }

            // This is also reached when parsing above throws, because that catch is empty.
            QQUserInfo = new UserInfo(m_mainActivity, m_Tencent.getQQToken());
            QQUserInfo.getUserInfo(new IUiListener() {
                @Override
                public void onComplete(Object response) {
                    if (null == response) {
                        return;
                    }
                    try {
                        JSONObject json = (JSONObject) response;
                        System.out.println("json=" + json);
                        String nickName = json.getString("nickname"); //昵称
                        String head_portrait = json.getString("figureurl_qq_1"); //头像
                        // The success bundle holds userid (the openid), username (the nickname,
                        // which onSucceeded stores as m_curUser), signed (the access token),
                        // channel "qq" and the avatar URL.
                        Bundle bundle = new Bundle();
                        bundle.putString("userid", m_Tencent.getOpenId());
                        bundle.putString("username", nickName);
                        bundle.putString("signed", m_Tencent.getQQToken().getAccessToken());
                        bundle.putString("channel", "qq");
                        bundle.putString("head_portrait", head_portrait);
                        SDK.Instance().onSucceeded(SDK.LOGIN, bundle);
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onError(UiError uiError) {
                    // Profile-fetch error and cancel use codes 2 and 3, which keeps them apart
                    // from the login's 0 and 1.
                    SDK.Instance().onFailed(SDK.LOGIN, 2, "getUserInfo onError");
                }

                @Override
                public void onCancel() {
                    SDK.Instance().onFailed(SDK.LOGIN, 3, "getUserInfo onCancel");
                }
            });
        }
    };
    private UserInfo QQUserInfo;

    //登录后收到的消息处理
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The host activity must forward its onActivityResult here so Tencent can hand the QQ
        // login result to QQCall.
        Tencent.onActivityResultData(requestCode, resultCode, data, QQCall);
    }

}

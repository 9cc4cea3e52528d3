/*
 * Runs a payment screen. The constructor reads the order fields from the launching intent's JSON
 * "context" extra and then builds the layout for the current orientation. onConfigurationChanged
 * rebuilds the views, labels and listeners on each call, so it must run after those fields are
 * set. The Alipay button appears only when PayTask can be loaded. Each pay button builds a GET URL
 * from the same fields and passes it to SDKHelp.RequestURL with a method-local Handler; that
 * handler gets the server reply as message 1001 and then starts the chosen payment SDK.
 */
package com.jallevio.sdk;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pribetra.plugin.api.PribetraPlugin;
import com.calnolor.pribetra.service.PribetraServiceHelper;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class PayDelegate extends SDKDelegate {

	/**
	 * Order fields copied from the intent JSON. Fields not reached before a parse failure stay
	 * null, and onConfigurationChanged dereferences m_user, m_charName, m_money and m_produceName,
	 * so an absent key there ends in a NullPointerException.
	 */
	private String m_gid;
	private String m_user;
	private String m_charid;
	private String m_money;
	private String m_chargeType;
	private String m_produceName;
	private String m_gccid;
	private String m_charName;
	private String m_charLevel;
	/**
	 * Read from the inner "context" key of the payload, which is separate from the intent extra of
	 * the same name; it is forwarded URL-encoded as the context parameter.
	 */
	private String m_extends;	
	/**
	 * Spacer views whose layout weights the global-layout listener rewrites to spread the buttons
	 * vertically; seperator2 belongs with the Alipay button and is hidden with it.
	 */
	private TextView m_seperator1;
	private TextView m_seperator2;
	private TextView m_seperator3;
	private TextView m_seperator4;
	private TextView m_payTitle;
	private TextView m_textView1;
	private TextView m_textView2;
	private TextView m_textView3;
	private TextView m_textView4;
	private TextView m_userView;
	private TextView m_charView;
	private TextView m_moneyView;
	private TextView m_descView;
	private View m_buttonView;
	private Button m_back;
	private Button m_wechat;
	private Button m_card;
	private Button m_alipay;
	/**
	 * Parsed intent payload, read only in the constructor.
	 */
	private JSONObject m_context;
	
	/**
	 * Non-null only when PayTask resolved. It decides whether the Alipay button and separator
	 * show, sets the button and separator counts in the spacing math, and is instantiated by
	 * reflection in alipay().
	 */
	private Class<?> m_alipayClass;
	private void loadAlipay()
	{
		//如果加载不到alipay支付接口类。认为alipay不存在。
		try {
			// Any exception, including a null context class loader, is swallowed and leaves
			// m_alipayClass null.
			Thread thread = Thread.currentThread();
			m_alipayClass = thread.getContextClassLoader().loadClass("com.alipay.sdk.app.PayTask");
		} catch (Exception e) { }
	}
	
	public PayDelegate(SDKActivity act) {
		super(act);
		// All reads share one try, so an absent key stops the remaining reads and also skips
		// loadAlipay, which then hides the Alipay button.
		try {
			String context = m_activity.getIntent().getStringExtra("context");
			m_context = new JSONObject(context);
			m_charid		= m_context.getString("charid");
			m_chargeType	= m_context.getString("chargetype");
			m_gccid			= m_context.getString("gccid");
			m_gid			= m_context.getString("gid");
			m_extends		= m_context.getString("context");
			m_user			= m_context.getString("user");
			m_money			= m_context.getString("money");
			m_produceName	= m_context.getString("producename");
			m_charName		= m_context.getString("charname");
			m_charLevel		= m_context.getString("charlevel");			
			
			loadAlipay();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The first layout reuses the configuration-change path, so the initial display and each
		// later rotation run the same code.
		Configuration config = act.getResources().getConfiguration();
		onConfigurationChanged(config);
	}
	
	@Override
	public void Destroy()
	{
		super.Destroy();
	}
	
	@Override
	public void onConfigurationChanged(Configuration config)
	{
		// setContentView replaces the whole view tree, so every view reference and listener below
		// must be looked up and attached again on each call.
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE)
			m_activity.setContentView(R.layout.pay_view_landscape);
		else
			m_activity.setContentView(R.layout.pay_view_portrait);
		
		m_payTitle = (TextView)m_activity.findViewById(R.id.pay_title);
		m_textView1 = (TextView)m_activity.findViewById(R.id.textView1);
		m_textView2 = (TextView)m_activity.findViewById(R.id.textView2);
		m_textView3 = (TextView)m_activity.findViewById(R.id.textView3);
		m_textView4 = (TextView)m_activity.findViewById(R.id.textView4);
		m_userView = (TextView)m_activity.findViewById(R.id.textView_user);
		m_charView = (TextView)m_activity.findViewById(R.id.textView_char);
		m_moneyView = (TextView)m_activity.findViewById(R.id.textView_money);
		m_descView = (TextView)m_activity.findViewById(R.id.textView_desc);
		m_buttonView = m_activity.findViewById(R.id.button_view);
		m_seperator1 = (TextView)m_activity.findViewById(R.id.seperator1);
		m_seperator2 = (TextView)m_activity.findViewById(R.id.seperator2);
		m_seperator3 = (TextView)m_activity.findViewById(R.id.seperator3);
		m_seperator4 = (TextView)m_activity.findViewById(R.id.seperator4);
		
		//显示背景板数据
		m_userView.setText(m_user.subSequence(0, m_user.length()));
		m_charView.setText(m_charName.subSequence(0, m_charName.length()));
		m_moneyView.setText(m_money.subSequence(0, m_money.length()));
		m_descView.setText(m_produceName.subSequence(0, m_produceName.length()));

		//计算合适的字体大小
		int min = Math.min(config.screenHeightDp, config.screenWidthDp);
		// Sizes scale with the shorter screen side against a 320 dp reference, using integer
		// division: with min = 360, the title is 8280/320 = 25 and the body text is 5760/320 = 18.
		int titleSize = min * 23 / 320;
		int fontsize = min * 16 / 320;
		m_payTitle.setTextSize(titleSize);
		m_textView1.setTextSize(fontsize);
		m_textView2.setTextSize(fontsize);
		m_textView3.setTextSize(fontsize);
		m_textView4.setTextSize(fontsize);
		m_userView.setTextSize(fontsize);
		m_charView.setTextSize(fontsize);
		m_moneyView.setTextSize(fontsize);
		m_descView.setTextSize(fontsize);
		
		m_back = (Button)m_activity.findViewById(R.id.back);
		m_wechat = (Button)m_activity.findViewById(R.id.wechat);
		m_card = (Button)m_activity.findViewById(R.id.card);
		m_alipay = (Button)m_activity.findViewById(R.id.alipay);
		
		
		m_back.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) {
				m_activity.finish();
			}
		});		
		m_wechat.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) {
				pribetra(true);
			}
		});
		m_card.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) {
				pribetra(false);
			}
		});
		
		// Without PayTask, the Alipay button and its separator collapse with GONE and get no
		// listener.
		if (m_alipayClass == null) {
			m_alipay.setVisibility(View.GONE);
			m_seperator2.setVisibility(View.GONE);
		}
		else {
			m_alipay.setOnClickListener(new View.OnClickListener() 
			{			
				@Override
				public void onClick(View v) {
					alipay();
				}
			});			
		}
		
		//根据按钮区域的实测尺寸计算分隔条的weight
		m_buttonView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() 
		{			
			@Override
			public void onGlobalLayout() 
			{
				//按钮的参考宽高
				float	reserve_width = 310;
				float	reserve_height = 77;					

				// The listener is never removed, so it runs on every layout pass; the under-1 px
				// check below stops it reapplying weights once seperator3 already matches.
				float	width = m_buttonView.getMeasuredWidth();
				float	height = m_buttonView.getMeasuredHeight();
				
				// Buttons keep a 310:77 aspect ratio taken from the measured width.
				float	button_height = width * reserve_height / reserve_width;
				float	seperator_height = m_seperator3.getHeight();
								
				int		separator_num = (m_alipayClass != null) ? 2 : 1;
				int		button_num = (m_alipayClass != null) ? 3 : 2;
				float	ratio1 = 0.2f;
				float	ratio2 = 0.3f;				
				// factor is the total height in button heights: two outer spacers at 0.3, one
				// inner spacer per separator at 0.2, plus the buttons. With Alipay present that is
				// 0.6 + 0.4 + 3 = 4.0.
				float	factor = ratio2 * 2 + ratio1 * separator_num + button_num;				

				// If the buttons plus this minimum spacing do not fit, the XML weights are left
				// alone; for example, width 310 and height 300 gives 4.0 × 77 = 308 ≥ 300.
				if (factor * button_height >= height)
					return;
				
				float	total = height	 - button_num * button_height;
				// height1 scales both ratios so that the spacers exactly fill the leftover height.
				// With width 310, height 400 and three buttons: total = 400 − 231 = 169 and
				// height1 = 169 / 77 ≈ 2.19. That gives outer spacers ≈ 50.7 px and inner spacers
				// ≈ 33.8 px, which sum back to 169.
				float	height1 = total / ((ratio2 * 2 + ratio1 * separator_num) * button_height);
				
				//如果差别小于1。就不需要应用weight了
				if (Math.abs(seperator_height - height1 * ratio1 * button_height) < 1.0f)
					return;		
				
				// Each spacer has a 1 px base height and its share comes from the weight;
				// seperator1 and seperator4 share one params object.
				LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1); 
				params1.weight = ratio2 * height1;
				m_seperator1.setLayoutParams(params1);
				m_seperator4.setLayoutParams(params1);
				
				LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1); 				
				params2.weight = ratio1 * height1;
				// seperator2 gets a weight only when the Alipay button exists; otherwise it is
				// GONE and takes no space.
				if (m_alipayClass != null)
					m_seperator2.setLayoutParams(params2);
				m_seperator3.setLayoutParams(params2);				
			}
		});
	}
		
	private void alipay()
	{
		// Serves as both the reply handler and the Runnable for the blocking pay call. It is
		// created on the clicking thread, so messages, including the one posted from run(), are
		// handled on that thread's looper.
		class PayHandler extends Handler implements Runnable
		{
			private Activity m_activity;
			private String m_payInfo;
			
			public PayHandler(Activity activity) {
				m_activity = activity;
			}
			
			@Override
			public void handleMessage(Message msg) {
				// 1001 is the request code given to RequestURL below. Any other what value,
				// including the 0 of the Message built in run(), is treated as the PayTask result.
				switch (msg.what) {
				case 1001: {
					//得到支付信息，或者错误信息
					try {
						JSONObject oResult = new JSONObject((String) msg.obj);		
						// A non-zero result only shows a toast with the code appended, and the
						// activity stays open.
						if (oResult.getInt("result") != 0) {
							String str = m_activity.getResources().getString(R.string.pay_init_error);
							str += "(" + oResult.getInt("result") + ")";
							SDKHelp.ShowToast(m_activity, str, Toast.LENGTH_LONG);
						}
						else {
							m_payInfo = oResult.getString("msg");
							// pay() blocks, so it runs on a new thread; m_payInfo is set before
							// start() so the thread sees it.
							Thread thread = new Thread(this);
							thread.start();
						}
					} catch (Exception e) {	
						SDKHelp.ShowToast(m_activity, R.string.result_error_unknow, Toast.LENGTH_LONG);
						m_activity.finish();
					}
				} break;
				default:
				{
					//alipay支付结果，取出memo字段显示
					String resultInfo = "";
					// The result is split on ';' and each part's text between the first '{' and
					// the last '}' is taken; the part starting with memo wins, so
					// "a={x};memo={done}" gives "done". A part without braces makes substring
					// throw, and an empty memo leaves the screen open with no toast.
					String[] resultStr = ((String)msg.obj).split(";");
					for (String str : resultStr) {
						String key = str.substring(str.indexOf("{")+1, str.lastIndexOf("}"));
						if (str.startsWith("memo"))
							resultInfo = key;
					}	
					if (!resultInfo.equals("")) {
						SDKHelp.ShowToast(m_activity, resultInfo, Toast.LENGTH_LONG);
						m_activity.finish();
					}
				}
				}
			}

			@Override
			public void run() {
				try {					
					// The constructor taking an Activity and pay(String) are looked up at runtime.
					// Any failure, including an exception thrown inside pay, finishes the activity
					// without a toast.
					Constructor<?> construct = m_alipayClass.getDeclaredConstructor(Activity.class);
					construct.setAccessible(true);				
					Method method = m_alipayClass.getMethod("pay", String.class);
					Object object = construct.newInstance(m_activity);
					String paystring = (String) method.invoke(object, m_payInfo);
					
					// A new Message has what 0, which routes it to the default branch.
					Message message = new Message();
					message.obj = paystring;
					sendMessage(message);
				} catch (Exception e) {
					m_activity.finish();
				}
			}
		};
		
		Handler handler = new PayHandler(m_activity);
		
		// Values are appended raw except the three free-text fields, which go through
		// SDKHelp.encode.
		String url = m_activity.getResources().getString(R.string.alipay_url);
		url += "?gid=" + m_gid;
		url += "&money=" + m_money;
		url += "&producename=" + SDKHelp.encode(m_produceName);
		url += "&chargetype=" + m_chargeType;
		url += "&gccid=" + m_gccid;
		url += "&userid=" + m_user;
		url += "&charid=" + m_charid;
		url += "&charName=" + SDKHelp.encode(m_charName);
		url += "&charLevel=" + m_charLevel;
		url += "&context=" + SDKHelp.encode(m_extends);
		
		SDKHelp.RequestURL(1001, false, url, handler);
	}
	
	private void pribetra(boolean wechat)
	{
		// m_isLogoHidden doubles as the wechat flag. When true, the parameters go straight to
		// PribetraPlugin.pay as one comma-joined string. When false, PribetraServiceHelper first
		// checks for the service and then pays from its callback message.
		class PayHandler extends Handler
		{
			private Activity m_activity;
		    private String m_tokenID;
		    private String m_agentID;
		    private String m_billNo;
		    private boolean m_isLogoHidden;
		    private String m_nPayType;
		    PribetraServiceHelper m_pribetraHelper;

			
			public PayHandler(Activity activity, boolean wechat) {
				m_activity = activity;
				m_isLogoHidden	= wechat;
				m_nPayType		= wechat ? "30" : "18";
			}
			
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1001: {
					//得到支付参数，或者错误信息
					try {
						JSONObject oResult = new JSONObject((String) msg.obj);		
						// A non-zero result is dropped with no toast or finish.
						if (oResult.getInt("result") == 0)
						{
						    m_tokenID = oResult.getString("token_id");
						    m_agentID = oResult.getString("agent_id");
						    m_billNo  = oResult.getString("bill_id");

						    if (m_isLogoHidden) 
						    {
						    	// For example, token "t", agent "7", bill "b" and the wechat flag
						    	// give "t,7,b,30".
						    	String paramStr = m_tokenID + "," + m_agentID + "," + m_billNo + "," + m_nPayType;
						    	PribetraPlugin.pay(m_activity, paramStr);
						    }
						    else
						    {
						    	m_pribetraHelper = new PribetraServiceHelper(m_activity);
						    	// Passes this handler so the check answer comes back as the
						    	// 1048581 message handled below.
						    	m_pribetraHelper.isPribetraServiceInstalled(this);
						    }
						}					
					} catch (Exception e) {	
						SDKHelp.ShowToast(m_activity, R.string.result_error_unknow, Toast.LENGTH_LONG);
					}
				} break;
				case 1048581:
				{
					//isPribetraServiceInstalled的回调，开始支付
					Bundle payInfoBundle = new Bundle();
					payInfoBundle.putString("tid", m_tokenID);
					// parseInt throws NumberFormatException if agent_id is not numeric, and
					// nothing here catches it.
					payInfoBundle.putInt("aid", Integer.parseInt(m_agentID));
					payInfoBundle.putString("bn", m_billNo);
					payInfoBundle.putBoolean("hidden", m_isLogoHidden);
					try {
						// The app name and package id text is turned into gb2312 bytes,
						// Base64-encoded, then URL-encoded as UTF-8. If gb2312 is unsupported,
						// meta_option is simply left out of the bundle.
						payInfoBundle.putString("meta_option", 
												URLEncoder.encode(Base64.encodeToString(("{[\"s\":\"Android\", " +
												"\"n\":\"" + m_activity.getResources().getString(R.string.app_name) + "\"," + "\"id\":\"" + m_activity.getPackageName() + "\"" +
												"]}").getBytes("gb2312"), Base64.DEFAULT), "UTF-8"));

					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					m_pribetraHelper = new PribetraServiceHelper(m_activity);
					m_pribetraHelper.pay(payInfoBundle, this, 1048578);
					// The activity finishes right after the bundle is handed over, without waiting
					// for a result message.
					m_activity.finish();
					break;
				}
				case 1048579:
				{
					//显示返回结果中的third_status
					try 
					{							
						// Only a reply carrying third_status shows anything; parse errors are just
						// logged.
						JSONObject jsonObject = new JSONObject(msg.obj.toString());
						if (jsonObject.has("third_status")) {
							SDKHelp.ShowToast(m_activity, jsonObject.getString("third_status"), Toast.LENGTH_SHORT);
						}
					} 
					catch (JSONException e) {
						e.printStackTrace();
					}
				    break;
				}
				}
			}
		};
		
		// wechat drives both the handler's flag and pay type and the paytype parameter in the URL.
		Handler handler = new PayHandler(m_activity, wechat);
		
		String url = m_activity.getResources().getString(R.string.pribetra_url);
		url += "?gid=" + m_gid;
		url += "&paytype=" + (wechat ? "30" : "18");			//18代表银行卡；30代表微信；
		url += "&money=" + m_money;
		url += "&producename=" + SDKHelp.encode(m_produceName);
		url += "&chargetype=" + m_chargeType;
		url += "&gccid=" + m_gccid;
		url += "&userid=" + m_user;
		url += "&charid=" + m_charid;
		url += "&charName=" + SDKHelp.encode(m_charName);
		url += "&charLevel=" + m_charLevel;
		url += "&context=" + SDKHelp.encode(m_extends);
		
		SDKHelp.RequestURL(1001, false, url, handler);
	}
}

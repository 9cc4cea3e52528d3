/*
 * Bridges a native game library and Android through one activity base class. Native code reaches
 * it through sendCommand, which answers SDK-info queries at once and posts all other commands to
 * the UI thread. handleMessage then routes them to protected hooks that subclasses override for
 * login, payment, sharing and similar actions. Results travel back through the on* methods into
 * onResult, which passes them to the native postResult. Other helpers copy and load the native
 * library, restart the app or hand it an APK to install, and rewrite the notification config.
 */
package com.jallevio.shellclient;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.view.WindowManager;

import com.jallevio.gammacommon.GammaActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ShellClient extends GammaActivity {
	/**
	 * Result IDs sent back through postResult.
	 */
	static final int SWITH_ACCOUNT_SUCCESS = 0;
    static final int SWITH_ACCOUNT_FAILED = 1;
    static final int LOGIN_SUCCESS = 2;
    static final int LOGIN_FAILED = 3;
    static final int PAY_SUCCESS = 4;
    static final int PAY_FAILED = 5;
    static final int SDK_INFO = 6;
    static final int LOGOUT_SUCCESS = 7;
    static final int ON_SHARE = 8;
    static final int ON_INVITE = 9;
    static final int CMDMAX = 10;
    
    /**
     * Command IDs accepted by sendCommand; they share numeric values with the result IDs but form
     * a separate space.
     */
    static final int LOGIN = 1;
    static final int LOGOUT = 2;
    static final int PAY = 3;
    static final int QuerySDKInfo = 4;
    static final int SUBMITROLEINFO = 5;
    static final int SWITCHACCOUNT = 6;
    static final int UPDATENOTIFICATIONFILE = 7;
    static final int CREATEROLE = 8;
    static final int SHARE = 9;
    static final int INVITE = 10;
    
	private Handler m_cmdHandler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		// Bound to the thread that created the activity, so every command reaches handleMessage on
		// the UI thread.
		m_cmdHandler = new Handler() {
		      public void handleMessage(Message msg) {
		    	  ShellClient.this.handleMessage(msg);
		      }
		};
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);		
	}
	
	/**
	 * Copies the ShellClient native library into files/modules and returns the copied path. It
	 * prefers a copy under a "bin" folder, in external files if available or else internal files,
	 * over the APK's nativeLibraryDir. Any failure is rethrown as RuntimeException.
	 */
	public String copyShellLib() {
        ActivityInfo ai = null;
        PackageManager pm = getPackageManager();
        try {
            ai = pm.getActivityInfo(getIntent().getComponent(), PackageManager.GET_META_DATA);
            File fileExt = getExternalFilesDir(null);
            File fileDes = new File(getFilesDir(), "modules");
            File currentBin;
            if (fileExt == null) {
            	currentBin = new File(getFilesDir(), "bin");
            }
            else {
            	currentBin = new File(fileExt, "bin");
            }
            if (!fileDes.exists()) {
            	fileDes.mkdir();
            }
            String strShellLibName = System.mapLibraryName("ShellClient");
            File fileDes1 = new File(fileDes, strShellLibName);
            File fileSrc = null;
            if (!currentBin.exists() || 
            	!(fileSrc = new File(currentBin, strShellLibName)).exists()) {
                fileSrc = new File(ai.applicationInfo.nativeLibraryDir, strShellLibName);
            }
            if (!fileSrc.exists()) {
            	throw new Exception("source shell lib not exist!!!");
            }
            InputStream inStream = new FileInputStream(fileSrc);
            FileOutputStream outStream = new FileOutputStream(fileDes1);
            // 每次读取的字节数
            byte[] buffer = new byte[1024];
            int byteread = 0;    
            while ((byteread = inStream.read(buffer)) > 0) {
            	outStream.write(buffer, 0, byteread);
            }
            outStream.close();
            inStream.close();                   
            return fileDes1.getPath();
        } catch (Exception e) {
            throw new RuntimeException("Error getting activity info", e);
        }
	}
	
	public void loadShellLib(String strLibName){
		System.load(strLibName);
	}
	
	/**
	 * A path containing ".apk" opens the package installer on that file; any other value,
	 * including null, relaunches the app's launcher activity.
	 */
	public void rebootByUpdated(String str) {		
		if(str != null && str.indexOf(".apk") >= 0){
			Intent reboot = new Intent(Intent.ACTION_VIEW);
			
			File module = new File(str);
			Uri uri;
			if(Build.VERSION.SDK_INT < 24){
				uri = Uri.fromFile(module);
			}
			else{
		        try {
		            String strPackageName = getPackageName();
		            PackageInfo pi = getPackageManager().getPackageInfo(strPackageName, PackageManager.GET_PROVIDERS);
		            // On API 24 and later a content URI is required, taken from the first
		            // FileProvider authority declared in the package.
		            if(pi.providers == null || pi.providers.length == 0){
		            	throw new RuntimeException("Error getting providers info");
		            }
		            String strAuth = pi.providers[0].authority;
					 uri = FileProvider.getUriForFile(this, strAuth, module);
					 reboot.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		        } catch (PackageManager.NameNotFoundException e) {
		            throw new RuntimeException("Error getting activity info", e);
		        }
			}
			reboot.setDataAndType(uri, "application/vnd.android.package-archive");
			startActivity(reboot);
		}
		else{
			Intent reboot = getPackageManager().getLaunchIntentForPackage(getPackageName());
			reboot.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(reboot);
		}
		exit();
	}
	
	private void handleMessage(Message msg)
	{
		switch(msg.what)
		{
		case SWITCHACCOUNT:
			switchAccount();
			break;
		case LOGIN:
			login((String)msg.obj);
			break;
		case PAY:
			pay((String)msg.obj);
			break;
		case LOGOUT:
			logout((String)msg.obj);
			break;
		case SUBMITROLEINFO:
			submitRoleInfo((String)msg.obj);
			break;
		case CREATEROLE:
			createRole((String)msg.obj);
			break;
		case SHARE:
			share((String)msg.obj);
			break;
		case INVITE:
			invate((String)msg.obj);
			break;
		case UPDATENOTIFICATIONFILE:
			updateNotificationFile((String)msg.obj);
			break;			
		}
	}
	
	protected boolean IsHavaExitWnd()
	{
		return false;
	}	

	/**
	 * Command IDs above CMDMAX are rejected. QuerySDKInfo is answered synchronously, and other IDs
	 * are queued for handleMessage. The return is true only when IsHavaExitWnd says so.
	 */
	public boolean sendCommand(int cmdID, String cmdValue) {
		if (cmdID <= CMDMAX) {
			if (cmdID == QuerySDKInfo) {
				String str = "{\"GID\":\"" + GetGID() + "\", \"PID\":\"" + GetPID() + "\"}";
				onResult(SDK_INFO, str);
				return true;
			}
			m_cmdHandler.sendMessage(m_cmdHandler.obtainMessage(cmdID, cmdValue));
			if (IsHavaExitWnd()) {
				return true;
			}
		}
		return false;
	}
	
    /**
     * Sends the value as a zero-terminated char array, so "ab" becomes ['a','b',0] and null
     * becomes [0].
     */
    private void onResult(int resultID, String resultValue) {
		char[] sz = new char[(resultValue != null) ? resultValue.length()+1 : 1];
		if (resultValue != null) {
			resultValue.getChars(0, resultValue.length(), sz, 0);
		}
		sz[(resultValue != null) ? resultValue.length() : 0] = 0;
    	postResult(resultID, sz);
    }
    
    private native void postResult(int resultID, char[] sz);
    
    /**
     * The default hooks report immediate success; subclasses replace them with real SDK calls.
     */
    protected void login(String loginInfo)
    {
    	onLoginSuccess(loginInfo);
    }
    
    protected void setCurServer(String serverInfo){}
    
    protected void share(String info){}
    
    protected void invate(String info){}
    
    protected void logout(String logoutInfo)
    {
    	onLogoutSuccess();
    }
    
    protected void pay(String payInfo)
    {
    	onPaySuccess(payInfo);
    }
    
    protected void submitRoleInfo(String roleInfo){}
        
    protected void switchAccount(){}
    
    protected void createRole(String createInfo) {}
    
    protected Intent getNotifyServiceIntent(){
    	return new Intent(this, NotificationService.class);  
    }
    /**
     * The service reads the file only in its onCreate, so it is stopped before the write and
     * started again after it to reload.
     */
    protected void updateNotificationFile(String content){
    	Intent notify = getNotifyServiceIntent();
    	stopService(notify);
		try {
			FileOutputStream stream = openFileOutput("NotificationCfg.txt", MODE_PRIVATE);
			stream.write(content.getBytes());
			stream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
    	startService(notify);
    }
    
    protected void onSwitchAccountSuccess(String result){
    	onResult(SWITH_ACCOUNT_SUCCESS, result);
    }
    
    protected void onSwitchAccountFailed(String result){
    	onResult(SWITH_ACCOUNT_FAILED, result);
    }
    
    protected void onLoginSuccess(String result){
    	onResult(LOGIN_SUCCESS, result);
    }
    
    protected void onLoginFailed(String result){
    	onResult(LOGIN_FAILED, result);
    }
    
    protected void onPaySuccess(String result){
    	onResult(PAY_SUCCESS, result);
    }
    
    protected void onPayFailed(String result){
    	onResult(PAY_FAILED, result);
    }
    
    protected void onLogoutSuccess() {    //退出游戏界面回调
    	onResult(LOGOUT_SUCCESS, null);
    }
    
    protected String GetGID() {
    	return "";
    }
    
    
    protected String GetPID() {
    	return "";
    }
    
    protected void onShare(int error, String msg) {
    	// For error 0 and msg "ok" this sends {"error":"0", "msg":"ok"}.
    	onResult(ON_SHARE, "{\"error\":\"" + error + "\", \"msg\":\"" + msg + "\"}");
    }
    
    protected void onInvite(int error, String msg) {
    	onResult(ON_INVITE, "{\"error\":\"" + error + "\", \"msg\":\"" + msg + "\"}");
    }
}

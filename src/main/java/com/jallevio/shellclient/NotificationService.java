/*
 * Schedules local notifications from a JSON file, NotificationCfg.txt, while the app's own process
 * is in the background. onCreate reads the file into two collections: a time-ordered queue of
 * calendar entries, and a list of entries that fire a number of minutes after the app goes to the
 * background. A one-minute Handler loop drives both. Each tick drains due calendar entries and
 * reschedules repeating ones, and it arms or cancels the delayed entries as the background state
 * changes. Tapping a notification opens the first declared activity that is a ShellClient
 * subclass.
 */
package com.jallevio.shellclient;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Stack;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationService extends Service {
	/**
	 * Delayed "after going background" notification; it never shows between 00:00 and 07:59 and
	 * reposts itself until 08:00 instead.
	 */
	private class OfflineNotification implements Runnable {
		private NotificationTimeArrive m_notification = null;
		
		public OfflineNotification(NotificationTimeArrive notification) {
			m_notification = notification;
		}
		
		@Override
		public void run() {
			try {
				Calendar now = Calendar.getInstance();
				int curHour = now.get(Calendar.HOUR_OF_DAY);
				int minute = now.get(Calendar.MINUTE);
				if(curHour >= 0 && curHour < 8){
					// At 03:20 the delay is (8-3-1)*60 min + (60-20) min = 4 h 40 min, landing
					// exactly on 08:00.
					m_handler.postDelayed(this, (8 - curHour - 1) * 60 * 60000 + (60 - minute) * 60000);
				}
				else{
					showIntentActivityNotify(m_notification.title, m_notification.context, m_notification.id);						
				}
			} catch (Exception e) {
				e.printStackTrace();
			}			
		}
	}
	
	/**
	 * One calendar entry; the queue orders entries by nextNotiTime, so the earliest due entry is
	 * always at the head.
	 */
	private class NotificationTimeArrive implements Comparable<NotificationTimeArrive> {
		public int id = 0;
		public String title = "";
		public String context = "";
		public String iconName = "";
		public int minute = 0;
		public Calendar nextNotiTime = null;
		public boolean repeatMonth = false;
		public boolean repeatWeek = false;

		@Override
		public int compareTo(NotificationTimeArrive arg0) {
			return this.nextNotiTime.compareTo(arg0.nextNotiTime);
		}	
		
		/**
		 * Advances nextNotiTime to the next occurrence and returns whether the entry should be
		 * requeued. Month-only repeats move one month ahead, keeping the week of month and
		 * weekday. Week-only repeats add one week, but only while still in the same month. Both
		 * flags add one week unconditionally. Neither flag returns false, so one-shot entries are
		 * dropped.
		 */
		public boolean calNextNotiTime(){
			boolean ret = false;
			if(repeatMonth || repeatWeek){
				if(!repeatMonth || !repeatWeek){
					if(repeatMonth){
						int mounth = nextNotiTime.get(Calendar.MONTH);
						int week = nextNotiTime.get(Calendar.WEEK_OF_MONTH);
						int weekDay = nextNotiTime.get(Calendar.DAY_OF_WEEK) ;
						nextNotiTime.set(Calendar.MONTH, mounth+1);
						nextNotiTime.set(Calendar.WEEK_OF_MONTH, week); 
						nextNotiTime.set(Calendar.DAY_OF_WEEK, weekDay);
						ret = true;
					}
					else{
						int month = nextNotiTime.get(Calendar.MONTH);
						nextNotiTime.add(Calendar.WEEK_OF_MONTH, 1);
						if(month == nextNotiTime.get(Calendar.MONTH)){
							ret = true;
						}
					}
				}
				else{
					nextNotiTime.add(Calendar.WEEK_OF_MONTH, 1);
					ret = true;
				}
			}
			return ret;
		}
		
	}

	/**
	 * Polling period of the background check, in milliseconds.
	 */
	private int m_checkTime = 60000;
	private Handler m_handler = new Handler();
	/**
	 * Last background state seen, so offline notifications are armed once per transition instead
	 * of on every tick.
	 */
	private boolean m_offline = false;
	/**
	 * Every OfflineNotification posted, so returning to the foreground can cancel them all.
	 */
	private Stack<Runnable > m_delayRunnableStk = new Stack<Runnable>();
	private PriorityQueue<NotificationTimeArrive> m_notiQueue = new PriorityQueue<NotificationTimeArrive>();
	private Vector<NotificationTimeArrive > m_offlineStarNoti = new Vector<NotificationTimeArrive>();

	/**
	 * Drains the queue head-first and stops at the first entry still in the future, since the
	 * queue is sorted.
	 */
	private void checkTimeNotification(){
		Calendar now = Calendar.getInstance();
		while(true){
			if(m_notiQueue.size() == 0){
				break;
			}
			NotificationTimeArrive cur = m_notiQueue.peek();
			int hour = cur.nextNotiTime.get(Calendar.HOUR_OF_DAY);
			// Entries due between midnight and 08:00 are moved to 08:00 the same day and re-sorted
			// rather than shown at night.
			if(hour >= 0 && hour < 8){
				//移动到八点~~~
				cur.nextNotiTime.set(Calendar.HOUR_OF_DAY, 8);
				cur.nextNotiTime.set(Calendar.MINUTE, 0);
				m_notiQueue.poll();
				m_notiQueue.add(cur);
				continue;
			}
			Calendar preNow = Calendar.getInstance();
			preNow.add(Calendar.MINUTE, -1);
			preNow.add(Calendar.MILLISECOND, -1);
			// Shows the entry only if it fell due in the last minute, matching the polling period;
			// older overdue entries are rescheduled silently.
			if(cur.nextNotiTime.before(now)){
				if(cur.nextNotiTime.after(preNow)){
					showIntentActivityNotify(cur.title, cur.context, cur.id);
				}
			}
			if(cur.nextNotiTime.before(now)){
				m_notiQueue.poll();
				if(cur.calNextNotiTime()){
					m_notiQueue.add(cur);
				}
			}
			else{
				break;
			}
		}
		
	}
	

	
	private Runnable m_checkTimeArrive = new Runnable(){
		@Override
		public void run() {
			try {
				// Reposts first so an exception later in the tick cannot stop the loop.
				m_handler.postDelayed(this, m_checkTime);
				boolean bBack = isBackground();
				if(bBack){
					checkTimeNotification();
				}
				if(bBack){
					setOffline(true);
				}
				else{
					setOffline(false);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}			
	};

	private void clearAllDelay(){
		while(true){
			if(m_delayRunnableStk.size() == 0){
				break;
			}
			m_handler.removeCallbacks(m_delayRunnableStk.pop());
		}		
	}
	
	/**
	 * Going to the foreground cancels pending offline notifications. Only a
	 * foreground-to-background change posts them, each delayed by its configured minute count.
	 */
	private void setOffline(boolean offline){		
		if(!offline){
			clearAllDelay();
		}
		else if(!m_offline){
			for(int i = 0; i < m_offlineStarNoti.size(); i++){
				OfflineNotification tmp = new OfflineNotification(m_offlineStarNoti.get(i));
				m_handler.postDelayed(tmp, m_offlineStarNoti.get(i).minute * 60000);	
				m_delayRunnableStk.add(tmp);
			}			
		}
		m_offline = offline;
	}
	
	@Override
	public void onCreate() {
		createNotification();
		m_handler.postDelayed(m_checkTimeArrive, m_checkTime);
		try {
			// Expects {"notification":[{id,title,context,iconName,type,time}]}; a caught failure
			// stops loading, but entries read before it are kept.
			FileInputStream stream = openFileInput("NotificationCfg.txt");
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len = 0;
			while((len = stream.read(buffer)) != -1){
				outStream.write(buffer, 0, len);				
			}
			stream.close();
			outStream.close();
			byte[] byteCon = outStream.toByteArray();
			String notiCon = new String(byteCon);
			JSONObject data = new JSONObject(notiCon);
			JSONArray array = data.getJSONArray("notification");
			for(int i = 0; i < array.length(); i++){
				NotificationTimeArrive tmp = new NotificationTimeArrive();
				tmp.id = array.getJSONObject(i).getInt("id");
				tmp.title = array.getJSONObject(i).getString("title");
				tmp.context = array.getJSONObject(i).getString("context");
				tmp.iconName = array.getJSONObject(i).getString("iconName");
				tmp.repeatMonth = false;
				tmp.repeatWeek = false;
				int type = array.getJSONObject(i).getInt("type");
				// Type 2: "time" is the minute delay after the app goes to the background.
				if(type == 2){
					tmp.minute = array.getJSONObject(i).getInt("time");
					m_offlineStarNoti.add(tmp);
				}
				else if(type == 1){
					// Type 1: "time" is "MM-FF-WW-HH-mm", meaning month, weekday, week of month,
					// hour and minute; a '9' in the month or week field marks a monthly or weekly
					// repeat.
					String time = array.getJSONObject(i).getString("time");
					if(time.charAt(0) == '9' && time.charAt(6) == '9'){
						tmp.repeatMonth = true;
						tmp.repeatWeek = true;
						// When both fields repeat, month and week are reset to 01 while the
						// weekday is kept from index 3-4.
						time = "01-" + time.substring(3, 5) + "-01" + time.substring(8);
					}
					else if(time.charAt(0) == '9'){
						tmp.repeatMonth = true;
						time = "01" + time.substring(2);
					}
					else if(time.charAt(6) == '9'){
						tmp.repeatWeek = true;
						time = time.substring(0, 6) + "01" + time.substring(8);
					}					
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-FF-WW-HH-mm");
					Calendar nextCal = Calendar.getInstance();
					Calendar now = Calendar.getInstance();
					String parseStr = String.valueOf(now.get(Calendar.YEAR)) + "-" + time;
					Date nextDate = sdf.parse(parseStr);
					nextCal.setTime(nextDate);
					// The weekday field is applied again explicitly after parsing.
					nextCal.set(Calendar.DAY_OF_WEEK, Integer.valueOf(time.substring(3, 5)));
					
					
					tmp.nextNotiTime = nextCal;
					if(tmp.repeatMonth || tmp.repeatWeek){
						m_notiQueue.add(tmp);						
					}
					else{
						// One-shot entries are kept only if the parsed date stayed in the
						// requested month.
						if(nextCal.get(Calendar.MONTH) == Integer.valueOf(time.substring(0, 2)) - 1){
							m_notiQueue.add(tmp);
						}
					}					
				}				
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}	
		super.onCreate();
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Class<?> gameClass = getGameClientClass();
		if(gameClass == null){
			return START_NOT_STICKY;
		}
		return START_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void onDestroy() {
		m_handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}	
	
	
	/**
	 * Returns false when the package's process is not listed or its importance is anything other
	 * than IMPORTANCE_BACKGROUND.
	 */
	private boolean isBackground() {
		boolean bBack = false;
	    ActivityManager activityManager = (ActivityManager) getApplicationContext()
	            .getSystemService(Context.ACTIVITY_SERVICE);
	    List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
	            .getRunningAppProcesses();
	    if(appProcesses.size() != 0){
		    for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
		    	if (appProcess.processName.equals(getApplicationContext().getPackageName())) {
		    		bBack = (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND);
		    		break;
		        }
		    }
	    }
	    return bBack;
	}
	
	private NotificationManager m_notiMgr;  
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void createNotification(){
		m_notiMgr=(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// One shared builder; each showIntentActivityNotify call overwrites its title, text and
		// intent before building.
		m_builder = new  NotificationCompat.Builder(this);
		m_builder.setContentText("").setContentTitle("")  
		.setContentIntent(getDefalutIntent(0))  
		.setWhen(System.currentTimeMillis())  
		.setPriority(Notification.PRIORITY_DEFAULT)
		.setOngoing(false)  
		.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
		.setSmallIcon(R.drawable.icon);  
	}	  
	public PendingIntent getDefalutIntent(int flags){
		PendingIntent pendingIntent= PendingIntent.getActivity(this, 1, new Intent(), flags);
		return pendingIntent;
	}
	
	/**
	 * Scans the package's declared activities and returns the first class assignable to
	 * ShellClient, or null.
	 */
	private Class<?> getGameClientClass(){
        PackageInfo packageInfo = null;  
        try {  
       	 packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);  
        } catch (Exception e) {  
	       	e.printStackTrace();  
        }  
        if (packageInfo == null) {  
        	return null;  
        }  
      
        //  遍历Activity类获取类名  
        for (int i = 0; i < packageInfo.activities.length; i++) {
       	 	try {
       	 		Class<?> shellClass = ShellClient.class; 
					Class<?> myClass = Class.forName(packageInfo.activities[i].name);
					if(shellClass.isAssignableFrom(myClass)){
						return myClass;
					}					
				} catch (Exception e) {
					e.printStackTrace();
				}       	
        }
        return null;
	}
	
	NotificationCompat.Builder m_builder; 	
	public void showIntentActivityNotify(String title, String text, int notifyID){ 
		m_builder.setAutoCancel(true)
		.setContentTitle(title)
		.setContentText(text)
		.setTicker(text);
		Intent resultIntent = new Intent(this, getGameClientClass());	 
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
		// PendingIntent, updated on each call.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		m_builder.setContentIntent(pendingIntent);
		// Notifications with the same id replace one another.
		m_notiMgr.notify(notifyID, m_builder.build());  
	} 	
}

package com.torvilia.unityplugin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds a list of local notification rules and checks them every 5 seconds against the current
 * time.
 */
public class PushNotificationService extends Service {
	Timer _timer = null;
	ArrayList<NotificationDataObject> _listNotificatons = new ArrayList<NotificationDataObject>();
	String _TAG = "WODONG";
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * local notification in following json format
	 * {
	 * 	local:
	 * 	[
	 * 	{
	 * 		id:	1, //notifaction id
	 *		open:	true,      //true to aldreay open
	 *		yy:             -1,         //-1 for ignore
	 *		mm:             -1,         //-1 for ignore
	 *		dd:             -1,         //-1 for ignore
	 *		week:           -1,         //1 for sunday...-1 for ignore
	 *		hour:           -1,         //-1 for ignore
	 *		minute:         -1,         //-1 for ignore
	 *		title:          "默认标题",         //title
	 *		text:           "默认内容",         //content
	 * 	},
	 * 	......
	 * 	]
	 * }
	 * @param strJson
	 * @throws JSONException 
	 */
	private void parseJsonText (String strJson) throws JSONException {
		// Every key is required; a missing one throws, leaving entries parsed before it in the
		// list and starting no timer.
		JSONObject joRoot = new JSONObject(strJson);
		JSONArray jArray = joRoot.getJSONArray("local");
		for (int i = 0; i < jArray.length(); i ++) {
			JSONObject jo = (JSONObject) jArray.get(i);  
			NotificationDataObject nfObject = new NotificationDataObject();
			nfObject.id = jo.getInt("id");
			nfObject.open = jo.getBoolean("open");
			nfObject.yy = jo.getInt("yy");
			nfObject.mm = jo.getInt("mm");
			nfObject.dd = jo.getInt("dd");
			nfObject.week = jo.getInt("week");
			nfObject.hour = jo.getInt("hour");
			nfObject.minute = jo.getInt("minute");
			nfObject.title = jo.getString("title");
			nfObject.text = jo.getString("text");
			// Entries are appended, so each start command adds to what earlier commands parsed.
			_listNotificatons.add(nfObject);
		}
	}
	private void resetNotification () {
		for (int i = 0; i < _listNotificatons.size(); i ++) {
			_listNotificatons.get(i).reset();
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null == intent) {
			return super.onStartCommand(intent, Service.START_REDELIVER_INTENT, startId);
		}
		String strJson = intent.getStringExtra("jsText");
		try {
			parseJsonText(strJson);
		} catch (JSONException e1) {
			//error
			return super.onStartCommand(intent, flags, startId);
		}
		//check every 5 seconds
		long lPeriod = 5000; //5 seconds
		// A later start command replaces the timer, so the earlier one must stop.
		if (null != _timer) {
			_timer.cancel();
		}
		_timer = new Timer();
		
		TimerTask tt = new TimerTask() {
			@Override
			public void run() {
				int nHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
				// Rules fired today are reset in the midnight hour.
				if (0 == nHour) {
					resetNotification();
				}
				
				for (int i = 0; i < _listNotificatons.size(); i ++) {
					try {
						_listNotificatons.get(i).fire();
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
				}
			}
		};
		// First run is immediate, then every 5000 ms on the timer's own thread.
		_timer.schedule(tt, 0, lPeriod);
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * A field of -1 matches anything. mm follows Calendar.MONTH (0 = January), hour is 0..23,
	 * week is 1 = Sunday..7 = Saturday.
	 */
	class NotificationDataObject {
		public int id		= 0;	//notifaction id
		public boolean open	= false;//true to aldreay open
		public int yy		= 0;	//-1 for ignore
		public int mm		= 0;	//-1 for ignore
		public int dd		= 0;	//-1 for ignore
		public int week		= 0;	//1 for sunday...7 for satarday  -1 for ignore
		public int hour		= 0;	//-1 for ignore
		public int minute	= 0;	//-1 for ignore
		public String title = "";
		public String text	= "";
		public boolean used = false;
		public void fire () throws PackageManager.NameNotFoundException {
			// Closed entries and entries marked used are skipped; reset clears used.
			if (!open || used) return;
			final Calendar c = Calendar.getInstance();
			int nYear	= c.get(Calendar.YEAR);
			int nMonth	= c.get(Calendar.MONTH);			// start from 0
			int nDate	= c.get(Calendar.DATE);				// start from 1
			int nHour	= c.get(Calendar.HOUR_OF_DAY);		// 0..23
			int nWeek	= c.get(Calendar.DAY_OF_WEEK);		// 1 for sunday
			int nMinute	= c.get(Calendar.MINUTE);
			// e.g. yy, mm, dd = -1, week 2, hour 9, minute 30 match every Monday at 9:30, once until
			// the daily reset.
			if (yy == -1 || yy == nYear) {
				if ((mm == -1 || mm == nMonth) && (dd == -1 || dd == nDate)) { //same year and month and date and hour and minute
					  if ((week == -1 || week == nWeek) && (hour == -1 || hour == nHour) && (minute == -1 || minute == nMinute)) {
							if (null != SystemUtilsOperation._contextUnity) {
								PackageManager pkgMgr = getApplicationContext().getPackageManager();
								ApplicationInfo appInfo = pkgMgr.getApplicationInfo(SystemUtilsOperation._contextUnity.getPackageName(), PackageManager.GET_META_DATA);
								if (null != appInfo) {
									Intent intent = new Intent(Intent.ACTION_MAIN); 
									intent.addCategory(Intent.CATEGORY_LAUNCHER); 
									intent.setClass(SystemUtilsOperation._contextUnity, SystemUtilsOperation._activityUnity.getClass()); 
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED); 
									// id is the request code, giving each entry its own
									// PendingIntent.
									PendingIntent pi = PendingIntent.getActivity(SystemUtilsOperation._contextUnity, id, intent, 0);
									NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
									Notification.Builder builder = new Notification.Builder(PushNotificationService.this);
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
										nm.createNotificationChannel(new NotificationChannel(_TAG, _TAG, NotificationManager.IMPORTANCE_DEFAULT));
										builder.setChannelId(_TAG);
									}
									builder.setSmallIcon(appInfo.icon).setContentTitle(title).setContentText(text).setContentIntent(pi);
									nm.notify(id, builder.build());
									used = true;
								}
							}
					  }
				}
			}
		}
		
		public void reset () {
			used = false;
		}
	}
	
	@Override
	public void onDestroy() {
	  super.onDestroy();
	  if (null != _timer) {
		  // Stops polling; no rule is checked after this.
		  _timer.cancel();
	  }
	  _listNotificatons.clear();
	}

}

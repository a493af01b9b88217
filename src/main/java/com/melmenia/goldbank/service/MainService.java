/*
 * Fetches a JSON message from a remote address once a day at noon and shows it as a status-bar
 * notification. onStartCommand builds a timer task, cancels any earlier timer and schedules the
 * task after getDelayTime, then repeats it every 24 hours. Each run does an HTTP GET, parses four
 * fields and passes them to sendNotice, which posts a notification that opens MainActivity.
 */
package com.melmenia.goldbank.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.melmenia.goldbank.MainActivity;
import com.melmenia.goldbank.R;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MainService extends Service {
	
	public String notification_url = "http://notify.example/notification.php";
	private Timer timer;

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported, so the service works only when started.
		throw new UnsupportedOperationException("Not yet implemented");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		System.out.println("onStartCommand");
		
		// The task runs on the Timer's own background thread, so the network call does not block
		// the main thread.
		TimerTask task  = new TimerTask() {
	        @Override
	        public void run() {
	        	
	        	System.out.println("service运行时间=" + System.currentTimeMillis());
	        	
	        	//查询远程消息推送json
	        	String json = "";
	    		try {
	    			HttpClient httpClient = new DefaultHttpClient();
	    			HttpGet httpGet = new HttpGet(notification_url);// 创建httpget.
	    			HttpResponse httpResponse = httpClient.execute(httpGet);// 执行get请求
	    			// The body is read only on status 200; otherwise json stays empty and the run
	    			// ends without a notification.
	    			if (httpResponse.getStatusLine().getStatusCode() == 200) {
	    				json = EntityUtils.toString(httpResponse.getEntity(),
	    						"UTF-8");
	    				System.out.println("远程notification json = " + json);
	    			}
	    			httpClient.getConnectionManager().shutdown();
	    		} catch (Exception e) {
	    			e.printStackTrace();
	    			System.out.println("异常信息：访问远程notification地址异常");
	    		}
	    		if (!json.equals("")){
	    			//解析json
	    			int notify_id = 0;
	    			CharSequence notify_ticker = "";
	    			CharSequence notify_title = "";
	    			CharSequence notify_content = "";
	    			try {
						JSONObject json_object = new JSONObject(json);
						// notify_id is read first, so a body that fails to parse or lacks
						// notify_id leaves it at 0 and nothing is sent.
						notify_id = json_object.getInt("notify_id");
						notify_ticker = json_object.getString("notify_ticker");
						notify_title = json_object.getString("notify_title");
						notify_content = json_object.getString("notify_content");
					} catch (JSONException e) {
						e.printStackTrace();
						System.out.println("异常信息：解析json失败");
					}
	    			
	    			//通知栏操作
	    			if (notify_id > 0) {
	    				sendNotice(notify_id, notify_ticker, notify_title, notify_content);
					}
	    		}
	        }
	    };
	      
	    // Cancelling the previous timer keeps a single daily schedule when the service receives
	    // several start commands.
	    if (timer != null) {
	    	timer.cancel();
	    }
	    timer = new Timer();
	    int delayTime = getDelayTime();
	    // The period 1000*60*60*24 is 86,400,000 ms, one day.
	    timer.schedule(task, delayTime, 1000 * 60 * 60 * 24);
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns the milliseconds until the next 12:00:00. At 14:30:20 it gives 21 h, 29 min and 40
	 * s, which ends at noon the next day. At 09:15:10 it gives 2 h, 44 min and 50 s.
	 */
	public int getDelayTime() {
		int getMsgHour = 12;
		
		int currentHour = new Date().getHours();
		int currentMinute = new Date().getMinutes();
		int currentSecond = new Date().getSeconds();
		
		int delayHour = 0;
		if (currentHour >= getMsgHour) {
			delayHour = 24 - currentHour + getMsgHour - 1;
		} else {
			delayHour = getMsgHour - currentHour - 1;
		}
		int delayMinute = 60 - currentMinute - 1;
		int delaySecond = 60 - currentSecond;
		
		System.out.println("delayHour = " + delayHour);
		System.out.println("delayMinute = " + delayMinute);
		System.out.println("delaySecond = " + delaySecond);
		
		return delayHour * 60 * 60 * 1000 + delayMinute * 60 * 1000 + delaySecond * 1000;
	}

	/**
	 * notify_id is the notification's id, so a later message with the same id replaces the one
	 * shown.
	 */
	public void sendNotice(int notify_id, CharSequence notify_ticker, CharSequence notify_title, CharSequence notify_content) {
		// 发送通知
		// 通知的图标
		int icon = R.drawable.ic_launcherx;
		// 通知发送的时间
		long when = System.currentTimeMillis();

		Notification notification = new Notification(icon, notify_ticker, when);

		// 点击后自动取消通知
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		Context context = getApplicationContext();

		Intent notificationIntent = new Intent(this, MainActivity.class);
		// Request code 0 with FLAG_UPDATE_CURRENT makes every notice reuse one PendingIntent that
		// opens MainActivity.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		notification.setLatestEventInfo(context, notify_title, notify_content,
				contentIntent);

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		mNotificationManager.notify(notify_id, notification);
	}
}

/*
 * Forwards system notification events to one static NotificationListener. A posted notification is
 * reported as its package name with type 1, a removed one with type -1, and nothing is reported
 * while listener is null.
 */
package com.example.oldmanphone;

import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import androidx.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NotificationMonitor extends NotificationListenerService {
	
	/**
	 * Static, so all instances share one listener; the callbacks copy it to a local first so a
	 * change to null between the check and the call cannot cause a null dereference.
	 */
	public static NotificationListener listener;
	
	@Override
	public IBinder onBind(Intent intent) {
		return super.onBind(intent);
	}
 
	public NotificationMonitor() {
		new MonitorBinder();
	}
	
	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		// 通知触发
		NotificationListener current = listener;
		if (current != null) {
			String packageName = sbn.getPackageName();
			// Only the posting package name and the event type are passed on, not the notification
			// content.
			current.onNotification(packageName, 1);		
		}	
	}

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
		// 通知消失
		NotificationListener current = listener;
		if (current != null) {
			String packageName = sbn.getPackageName();
			current.onNotification(packageName, -1);		
		}
	}
		
	//通知事件监听接口
	public interface NotificationListener {
		void onNotification(String packageName, int type);
	}
	
	public class MonitorBinder extends Binder {
	}
	
}

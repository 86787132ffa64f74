/*
 * Runs as a foreground service that keeps a full-screen, non-focusable overlay window holding an
 * AbsoluteLayout of Fly views. A notification with add and remove buttons sends broadcasts to the
 * receiver registered here, which adds flies (at most 10 on that path) or removes the newest one.
 * The flies list follows the layout's children: addFly appends to it, and the hierarchy listener
 * drops any view taken out of the layout, including a fly tapped away. A timer thread checks the
 * list once per second; while the list is empty it counts down in the notification and then stops
 * the service, and onDestroy tears down the receiver, the threads and the overlay.
 */
package com.peldevo.onscreen.asj;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class OnScreenServer extends Service {

	WindowManager wm;
	WindowManager.LayoutParams params;
	View v;
	int dwidth;
	int dheight;
	NotificationManager nm;
	
	AbsoluteLayout mainLayout;
	List<Fly> flies = new ArrayList<Fly>();
	/**
	 * Seconds of countdown once no flies remain; the value 10 also means no countdown is under
	 * way.
	 */
	int timeLeftToStopSelf = 10;
	Thread timer;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// One receiver is registered twice, once for each action; the single unregisterReceiver in
		// onDestroy removes both.
		IntentFilter filter = new IntentFilter(Fly.FLAG_ADD_FLY);
		registerReceiver(receiver, filter);
		
		filter = new IntentFilter(Fly.FLAG_REMOVE_FLY);
		registerReceiver(receiver, filter);
		nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        Intent main = new Intent(getApplicationContext(), MainActivity.class);
		main.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		main.putExtra("tiv", 15);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setOngoing(true);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, main, 0);
		RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.custom_notification);
		Intent intent = new Intent(Fly.FLAG_ADD_FLY);
		// Both broadcast PendingIntents use request code 0 but differ by action, so they stay
		// separate.
		PendingIntent pIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
		contentView.setOnClickPendingIntent(R.id.addFly, pIntent);
		
		intent = new Intent(Fly.FLAG_REMOVE_FLY);
		pIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
		contentView.setOnClickPendingIntent(R.id.removeFly, pIntent);
		builder.setContent(contentView);
		builder.setContentIntent(pendingIntent);
		builder.setSmallIcon(R.drawable.ic_launcher);
		Notification notification = builder.build();
		// ID 73 is shared with nm.notify in the timer, so later notifications replace this one.
		startForeground(73, notification);
		params = new WindowManager.LayoutParams( WindowManager.LayoutParams.MATCH_PARENT, 
				WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY, 
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);
		
		params.gravity = Gravity.RIGHT|Gravity.TOP;
		params.setTitle("");
		wm = (WindowManager) getSystemService(Service.WINDOW_SERVICE);
		
		// The display size is passed to each fly as the bounds it turns and centres by.
		dwidth = wm.getDefaultDisplay().getWidth();
		dheight = wm.getDefaultDisplay().getHeight();
		mainLayout = new AbsoluteLayout(getApplicationContext());
		// Keeps the list in step when a Fly removes itself on a tap, so the timer sees the list
		// empty.
		mainLayout.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			public void onChildViewAdded(View parent, View child) {}
			public void onChildViewRemoved(View parent, View child) {
				flies.remove(child);
			}
		});
		wm.addView(mainLayout, params);
		addFly();
		startTimer();
	}
	
	private void startTimer(){
		timer = new Thread(new Runnable(){

			public void run() {
				while(true){
					
					// When flies return during a countdown, the add/remove notification is rebuilt
					// and the countdown is reset.
					if(timeLeftToStopSelf != 10 && flies.size() != 0){
						timeLeftToStopSelf = 10;
						Intent main = new Intent(getApplicationContext(), MainActivity.class);
						main.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						main.putExtra("tiv", 15);
						NotificationCompat.Builder builder = new NotificationCompat.Builder(OnScreenServer.this);
						builder.setOngoing(true);
						PendingIntent pendingIntent = PendingIntent.getActivity(OnScreenServer.this, 0, main, 0);
						RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.custom_notification);
						
						Intent intent = new Intent(Fly.FLAG_ADD_FLY);
						PendingIntent pIntent = PendingIntent.getBroadcast(OnScreenServer.this, 0, intent, 0);
						contentView.setOnClickPendingIntent(R.id.addFly, pIntent);
						
						intent = new Intent(Fly.FLAG_REMOVE_FLY);
						pIntent = PendingIntent.getBroadcast(OnScreenServer.this, 0, intent, 0);
						contentView.setOnClickPendingIntent(R.id.removeFly, pIntent);
						builder.setContent(contentView);
						builder.setContentIntent(pendingIntent);
						builder.setSmallIcon(R.drawable.ic_launcher);
						Notification notification = builder.build();
						nm.notify(73, notification);
						
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						// onDestroy() was called
						return;
					}
					// The countdown runs only while the list is empty.
					if(flies.size() != 0)
						continue;
					// Trace: empty ticks show 10 down to 1, decrementing after each, and the
					// eleventh tick calls stopSelf. The loop keeps going until onDestroy
					// interrupts the sleep.
					if(timeLeftToStopSelf == 0){
						stopSelf();
						continue;
					}
					
					Intent main = new Intent(getApplicationContext(), MainActivity.class);
					main.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					NotificationCompat.Builder builder = new NotificationCompat.Builder(OnScreenServer.this);
					builder.setOngoing(true);
					PendingIntent pendingIntent = PendingIntent.getActivity(OnScreenServer.this, 0, main, 0);
					// This layout offers only an add button, plus the seconds left.
					RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_no_flies);
					Intent intent = new Intent(Fly.FLAG_ADD_FLY);
					PendingIntent pIntent = PendingIntent.getBroadcast(OnScreenServer.this, 0, intent, 0);
					contentView.setOnClickPendingIntent(R.id.addFlyNoFly, pIntent);
					StringBuilder stringBuilder = new StringBuilder(getResources().getString(R.string.service_left_time));
					stringBuilder.append(" ").append(timeLeftToStopSelf).append(" ").append(getResources().getString(R.string.second));
					
					contentView.setTextViewText(R.id.appCloseTextView, stringBuilder.toString());
					timeLeftToStopSelf--;
					builder.setContent(contentView);
					builder.setContentIntent(pendingIntent);
					builder.setSmallIcon(R.drawable.ic_launcher);
					Notification notification = builder.build();
					nm.notify(73, notification);
				}
				
			}
			
		});
		timer.start();
		
	}
	
	public void addFly() {
		Random rn = new Random();
		Fly fly = new Fly(getApplicationContext(), rn.nextInt(360), dwidth, dheight);
		
		flies.add(fly);
		// The start is chosen in [0, 80% of the size). For example, dwidth 1080 gives x from 0 to
		// 863, which keeps a new fly away from the right and bottom edges.
		int x = rn.nextInt(dwidth - dwidth * 2 / 10);
		int y = rn.nextInt(dheight - dheight * 2 / 10);
		int size = (int) getResources().getDimension(R.dimen.fly_size);
		
		AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams(size , size, x, y);
		// addView passes these params to Fly.setLayoutParams, which seeds the fly's position, so
		// start() comes after it.
		mainLayout.addView(fly, layoutParams);

		fly.start();
		
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			try{
				if (intent.getAction().equals(Fly.FLAG_ADD_FLY)) {
					// The limit of 10 is checked only on this broadcast path.
					if(flies.size() < 10)
						addFly();	
				}
				if (intent.getAction().equals(Fly.FLAG_REMOVE_FLY)) {
					removeFly();
				}
			}catch(Exception e){}
		}
	};
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		unregisterReceiver(receiver);
		// The interrupt ends the timer at its sleep, and each fly's thread is interrupted before
		// the overlay is removed.
		timer.interrupt();
		for (Fly fly : flies)
			fly.stop();
		wm.removeView(mainLayout);
	}
	
	public void removeFly() {
		if (flies.size() != 0) {
			// The most recently added fly is removed first.
			Fly lastElement = flies.get(flies.size() - 1);
			lastElement.stop();

			AbsoluteLayout parent = (AbsoluteLayout) lastElement.getParent();
	
			parent.removeView(lastElement);
			
			// The hierarchy listener has already dropped this fly during removeView, so this
			// remove finds nothing.
			flies.remove(lastElement);
		}
		// The broadcast is sent whenever the list is empty after the call, including when it was
		// already empty.
		if(flies.size() == 0)
			sendBroadcast(new Intent(Fly.FLAG_LAST_FLY_REMOVED));
		
	}
}

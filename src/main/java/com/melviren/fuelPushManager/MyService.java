/*
 * A started Android service that keeps six countdown timers in the "TimeToNotify"
 * SharedPreferences and posts a notification when each one runs out. onCreate resets the static
 * flags and schedules updateTime once a second on a Handler. The first tick loads the counters
 * from preferences, and every tick decrements them, writes them back and calls showPush for any
 * counter in its one-tick window. Setting the public static StopService flag makes the next tick
 * write -1 to every counter and stop the service. Otherwise the tick reposts itself until all
 * counters are past their windows.
 */
package com.melviren.fuelPushManager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

public class MyService extends Service {
    
	 /**
	  * False until updateTime has loaded the stored counters; onCreate and a stop request reset it
	  * so the next run reloads them from preferences.
	  */
	 public static boolean isServiceActive = false;
	 /**
	  * When true, the next tick clears every stored counter and stops the service instead of
	  * counting down; onCreate resets it to false.
	  */
	 public static boolean StopService 	= false;
	 
	    /**
	     * Package whose icon and launch intent are used for every notification this service posts.
	     */
	    public final String PackageName    = "com.tgb.devil.prison.escape.adventure";
	    
	 
	    /**
	     * Created without a Looper argument, so it uses the thread that constructs the service
	     * (the main thread), and every tick runs there.
	     */
	    private final Handler mHandler 		= new Handler();
	
	Runnable mUpdateTime;
	
	
	public MyService()
	{
		mUpdateTime = new Runnable()
		{
			 public void run() 
			 { 
				 // An exception thrown during a tick stops the service; no further tick is posted
				 // in that case.
				 try { updateTime(); } catch (Exception e) {
					
					 stopSelf(); 
				 }
			 }
		};
		
	}
	
	@Override
	public void onCreate()
	{	
		super.onCreate();
		isServiceActive  = false;
		StopService 	 = false;
		 // Removes any tick of this runnable already queued, so only one chain of ticks runs.
		 stopTimer();
		Log.e("", " Service Start");
		// First tick comes after one second; each later tick is posted by the one before it.
		mHandler.postDelayed(mUpdateTime,1000);
	}
	
	@Override
	 public int onStartCommand(Intent intent, int flags, int startId)
	{
		// START_STICKY lets the system recreate the service after it is killed; onCreate then
		// reloads the saved counters because isServiceActive was reset.
		return START_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// Binding is not supported; the service only runs when started.
		return null;
	}
	
	/**
	 * In-memory copies of the stored counters: the energy counter is in milliseconds, the other
	 * five count one-second ticks.
	 */
	int energyPushTimeLeft;
	int reminderTimeLeft;
	int healthTimeLeft;
	int dailyTimeLeft;
	int weaklyTimeLeft;
	int monthlyTimeLeft;
	public static String EnergyText;
	public static String ReminderText;
	
	 void updateTime()                          // called when the timer fires
	 {
		 
		 Log.e("", " timer started ");
		 // A stop request sets every stored counter to -1, which is already past its window, and
		 // ends without scheduling another tick.
		 if (StopService)
		 {
			 mHandler.removeCallbacks(mUpdateTime);
			 Log.e("", " pause service called");
			 
			 
			 SharedPreferences settings = getApplicationContext().getSharedPreferences("TimeToNotify", MODE_PRIVATE);
			 SharedPreferences.Editor prefEditor = settings.edit();
			 
			 // For Energy Push
			 prefEditor.putInt("TimeInMilis", -1);
			 prefEditor.commit();
			 
			
			 // For Reminder Push
			 prefEditor.putInt("ReminderCallDuration",  -1);
			 prefEditor.commit();
			 
			 //For health Game push
			
			prefEditor.putInt("healthTimer", -1);
			prefEditor.commit();
			
			//For Leader board Push 1
			
			
			prefEditor.putInt("dailyLeaderBoardTimer", -1);
    		
    		prefEditor.commit();
    		
        	//For Leader board Push 2
			
			
        	prefEditor.putInt("weaklyLeaderBoardTimer", -1);
    		
    		prefEditor.commit();
        	
        	//For Leader board Push 3
    		
        	prefEditor.putInt("MonthlyLeaderBoardTimer", -1);
    		
    		prefEditor.commit();
			 
			 isServiceActive = false;
			 stopSelf();
		 }
		 else
		 {
			 
			 // load the stored timers only on the first tick; a missing one is -1, past its window
			 if (!isServiceActive)
			 {isServiceActive =true;
				 
				 SharedPreferences settings = getSharedPreferences("TimeToNotify", MODE_PRIVATE);
				 energyPushTimeLeft = settings.getInt("TimeInMilis", -1);
				 
				 Log.e("", " energyPushTime = "+energyPushTimeLeft);
				 
				 reminderTimeLeft = settings.getInt("ReminderCallDuration", -1);
				 
				 Log.e("", " timeReminder = "+reminderTimeLeft);
				 
				 //For health Game push
					healthTimeLeft 	   			= settings.getInt("healthTimer", -1);
					//For Leader board Push 1
					dailyTimeLeft 	   			= settings.getInt("dailyLeaderBoardTimer", -1);
		        	//For Leader board Push 2
		        	weaklyTimeLeft 	   			= settings.getInt("weaklyLeaderBoardTimer", -1);
		        	//For Leader board Push 3
		        	monthlyTimeLeft 	   		= settings.getInt("MonthlyLeaderBoardTimer", -1);
		        	
			 }
			 
			 // The energy counter drops 1000 per one-second tick, e.g. 2500 becomes 1500, then
			 // 500, then -500, which fires the energy push.
			 energyPushTimeLeft  = (energyPushTimeLeft-1000);
			 
			 Log.e("", ""+energyPushTimeLeft);
			 
				SharedPreferences settings = getApplicationContext().getSharedPreferences("TimeToNotify", MODE_PRIVATE);
		    	SharedPreferences.Editor prefEditor = settings.edit();
		    	
		    	
		    	// Each counter is committed right after it changes, so a restarted service resumes
		    	// from the last tick.
		    	prefEditor.putInt("TimeInMilis", energyPushTimeLeft);
		    	prefEditor.commit();
			 	
			 // For Reminder Push
			 reminderTimeLeft = (reminderTimeLeft-1);
			 
			 Log.e("", ""+reminderTimeLeft);
		    	
		    	prefEditor.putInt("ReminderCallDuration", reminderTimeLeft);
		    	prefEditor.commit();
		    	
		    	
		        healthTimeLeft 	   		= (healthTimeLeft-1);
				
				Log.e("Health Time Left", ""+healthTimeLeft);
	    		
	    		prefEditor.putInt("healthTimer", healthTimeLeft);
	    		
	    		prefEditor.commit();
	    		
	    		
	    		
	    		
	    		dailyTimeLeft 	   		= (dailyTimeLeft-1);
				
				Log.e("Daily Time Left", ""+dailyTimeLeft);
	    		
	    		prefEditor.putInt("dailyLeaderBoardTimer", dailyTimeLeft);
	    		
	    		prefEditor.commit();
	    	
				
				weaklyTimeLeft 	   		= (weaklyTimeLeft-1);
				
				Log.e("Weekly Time Left", ""+weaklyTimeLeft);
	    		
	    		prefEditor.putInt("weaklyLeaderBoardTimer", weaklyTimeLeft);
	    		
	    		prefEditor.commit();
				
				monthlyTimeLeft 	   		= (monthlyTimeLeft-1);
				
				Log.e("Monthly Time Left", ""+monthlyTimeLeft);
	    		
	    		prefEditor.putInt("MonthlyLeaderBoardTimer",monthlyTimeLeft);
	    		
	    		prefEditor.commit();
	    		
	    		
	    		// Because the counter falls by 1000 each tick, exactly one tick lands in
	    		// -1000..-1. A missing key loads as -1, becomes -1001 on the first tick and never
	    		// fires.
	    		if (energyPushTimeLeft <0 && energyPushTimeLeft >=  -1000)
				 {
					 showPush("Energy is Full" , "Your Energy is now Full!!\nCome back and continue your escape quest.", 1);
				 }
				 // The one-step counters fire only when they equal -1: a stored 3 fires on the
				 // fourth tick, and a missing key (-1) becomes -2 and never fires.
				 if (reminderTimeLeft <0 && reminderTimeLeft >=  -1)
				 {
					 showPush("Come Back!", "The word about your escape is spreading. " +
					 "Come and continue your escape quest." , 2);
				 }
				 
				 // IDs 1 to 6 are both notification IDs and PendingIntent request codes, so a
				 // repeat of one kind replaces its earlier notification rather than adding
				 // another.
				 if (healthTimeLeft <0 && healthTimeLeft >=  -1)
				 {	
				
					 showPush("Your purchase is complete", "Your purchase is complete" , 3);
					
				 }
				 
				 if (dailyTimeLeft <0 && dailyTimeLeft >=  -1)
				 {	
				
					 showPush("Your upgrade is complete", "Your upgrade is complete" , 4);

					 
				 }
				 
				 if (weaklyTimeLeft <0 && weaklyTimeLeft >=  -1)
				 {	
				
					 showPush("Weekly competition has ended", "Click to Claim Your Rewards" , 5);
					 
				 }
				 
				 if (monthlyTimeLeft <0 && monthlyTimeLeft >=  -1)
				 {	
				
					 showPush("Monthly competition has ended", "Click to Claim Your Rewards" , 6);
					
					 
				 }
			 
				 // The tick chain ends only when all six counters are below their windows; while
				 // any is still counting down or inside its window, the next tick is posted.
				 if (monthlyTimeLeft < -1 && weaklyTimeLeft < -1 && dailyTimeLeft < -1 &&
				healthTimeLeft < -1 && reminderTimeLeft < -1 && energyPushTimeLeft < -1000)
			     {
					 
					 
					 Log.e(""," Stopping Service ");
					stopSelf();	
				 
			    }
				 else
				 {
					 mHandler.postDelayed(mUpdateTime,1000);
				 }
				 
			  }
	 
		 }
	 
	  void showPush(CharSequence title, CharSequence disc , int id) 
	    {
		  
		  Log.e("showPush", title.toString());
		  
	        NotificationManager mNotificationManager = (NotificationManager )getSystemService(NOTIFICATION_SERVICE);
	        int icon=0;
	        
	        Resources res = getResources();
	        
	    	try {
	    		// If the named package is not installed, the icon falls back to a drawable named
	    		// "app_icon", looked up under that package name in this service's resources.
	    		icon = getPackageManager().getApplicationInfo(PackageName, 0).icon;
			} catch (PackageManager.NameNotFoundException e) {
				icon = res.getIdentifier("app_icon", "drawable", PackageName);
				e.printStackTrace();
			}
	        
	      
             
	        Notification notification = new Notification(icon, title, System.currentTimeMillis());
	        Intent notificationIntent =getPackageManager().getLaunchIntentForPackage(PackageName);
	       
	        // Tapping the notification opens the launch activity of the named package.
	        PendingIntent contentIntent = PendingIntent.getActivity(this, id, notificationIntent, 0);
	
	        notification.setLatestEventInfo(this, title, disc, contentIntent);
	        // Auto-cancel removes the notification once it is tapped, and the two defaults add the
	        // device's default sound and vibration.
	        notification.flags |= Notification.FLAG_AUTO_CANCEL;
	        
	        notification.defaults |= Notification.DEFAULT_SOUND; 
	        notification.defaults |= Notification.DEFAULT_VIBRATE;
	        
	        
	        if (mNotificationManager != null)
	        mNotificationManager.notify(id, notification);

	    }
	
	 
	 /**
	  * Removes pending ticks only, leaving the stored counters and both flags unchanged; any
	  * exception it throws is ignored.
	  */
	 public void stopTimer()
	  {
	      try
	      {
	          mHandler.removeCallbacks(mUpdateTime);
	      }
	      catch (Exception e)
	      {
	      }
	  }
	
}

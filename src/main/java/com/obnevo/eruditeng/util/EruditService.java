/*
 * Foreground service that posts an ongoing notification in onCreate and starts a thread which,
 * about once a second, passes the elapsed seconds to a registered tick listener. Other code
 * reaches the running service through the static Instance or the binder, and updates the
 * notification with setNotifyText or setNotifyData. Both reuse the builder made in
 * initNotification, so they need onCreate to have run first. onDestroy ends the tick loop and
 * clears Instance. downloadString is a standalone helper that fetches the first line of a URL.
 */
package com.obnevo.eruditeng.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.obnevo.eruditeng.Game;
import com.obnevo.eruditeng.R;
import com.obnevo.eruditeng.Settings;
import com.obnevo.eruditeng.dictionary.Tools;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class EruditService extends Service {
    /**
     * The same id goes to startForeground and to every later notify call, so each update replaces
     * the foreground notification instead of adding a new one.
     */
    private static int NOTIFY_ID = 1977;
    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever the service is not alive.
     */
    public static EruditService Instance;
    public static final int MSG_SAY_HELLO = 1;
    public static final NumberFormat nf = new DecimalFormat("0.00");
    private NotificationCompat.Builder mNotifyBuilder;
    /**
     * Written by the main thread in onDestroy and read by the tick thread.
     */
    private volatile boolean interrupted;
    /**
     * Wall-clock time of the previous tick in ms; setTickListener resets it.
     */
    private long mLastTickTime = 0;
    private MyBinder mBinder;
    private EruditServiceTimeCall mTickListener;
    /**
     * Called by the system when the service is first created. 
     */
    @Override
    public void onCreate() {
        Instance = this;
        initNotification();
        Log.v(Game.TAG,"service on create");
        
        try {
            // If the thread cannot be started, the service stops itself instead of running without
            // its tick loop.
            beginService();
        }
        catch (Throwable e) {
            stopSelf();
            return;
        }
    }

    /**
     * Starts a background thread that ticks the listener once a second until the service is destroyed.
     */
    private void beginService() {
        new Thread( new Runnable() {
            public void run() {
            	Log.v(Game.TAG,"service thread start");
                // Runs until onDestroy sets interrupted; the field is volatile, so the loop sees
                // the change at its next pass.
                while(!interrupted) {
                	try {
						// Because dt is measured from the clock, a late wake-up is counted, for
						// example 1.004 instead of 1.
						Thread.sleep(1000);
		                if (
		                		Game.Instance == null) {
		                	Log.v(Game.TAG,"Game Activity Died!!!");
		                }
		                else if (!Game.Instance.isPaused()) {
		                }
		                if (mTickListener != null) {
		                	// If the last tick was 1500 ms ago, dt = 1500 / 1000 = 1.5 seconds.
		                	float dt = (System.currentTimeMillis() - mLastTickTime) / 1000f;
		                	mLastTickTime = System.currentTimeMillis();
		                	mTickListener.tick(dt);
		                }
					}
                	catch (InterruptedException e) {
						e.printStackTrace();
					}
                }
            }
        }, "Erudit Service Check Thread").start();
    }
    /* (non-Javadoc)
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Built on the first bind and reused for every later bind.
        if(mBinder == null) mBinder = new MyBinder();
        return mBinder; 
    }
    
    /**
     * Gives bound clients in the same process a direct reference to the service object.
     */
    public class MyBinder extends Binder {
    	public EruditService getService() {
			return EruditService.this;
		}
    }
    
    
    /* (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	Log.v(Game.TAG,"service onStartCommand");
    	Log.i(Game.TAG, "onStartCommand: Start EruditService");
        // START_STICKY makes the system recreate the service after it is killed, and onCreate then
        // sets up the notification and thread again.
        return Service.START_STICKY;
    }
    
    private void initNotification() {
         // Each combination of the sound and badge settings gets its own channel, because an app
         // cannot change a channel's sound or badge after creating it. For example, sound on and
         // badge off gives the suffix "_01_02".
         String channelId = "com.obnevo.eruditeng.channel_"+
         (Settings.NOTIFICATION_SOUND? "01" : "02")+"_"+(Settings.NOTIFICATION_BADGE? "01" : "02");
         if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            String channelName = "My Background Service Notification Channel 03";
            int channelImportance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notifyChannel = new NotificationChannel(channelId, channelName,channelImportance);
            notifyChannel.setLightColor(Color.BLUE);
            if(!Settings.NOTIFICATION_SOUND)notifyChannel.setSound(null,null);
            notifyChannel.setShowBadge(Settings.NOTIFICATION_BADGE);
            notifyChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager notifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notifyManager.createNotificationChannel(notifyChannel);

        }
        Intent notificationIntent = new Intent(this, Game.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, Tools.pendindIntentImmutableFlag());
        // These fallbacks stay in place if the label resource cannot be looked up, for example
        // when labelRes is 0.
        String tickerText = getApplication().getApplicationInfo().name;
        String notificationTitle = getApplication().getApplicationInfo().name;
        try {
            ApplicationInfo applicationInfo = getApplication().getApplicationInfo();
            PackageManager packageManager = getApplication().getPackageManager();
            Resources resources = packageManager.getResourcesForApplication(applicationInfo);
            notificationTitle = resources.getString(applicationInfo.labelRes);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        String notificationText = "";
        

        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
        	mNotifyBuilder = new NotificationCompat.Builder(this, channelId);
        }
        else {
        	mNotifyBuilder = new NotificationCompat.Builder(this);
        }
        
         mNotifyBuilder.setContentTitle(notificationTitle).setContentText("")
        .setLargeIcon(BitmapFactory.decodeResource(
                this.getResources(),R.drawable.icon))
        .setSmallIcon(R.drawable.erudit_bitmap_small_icon)
        .setContentIntent(pendingIntent).setContentText(notificationText)
        .setTicker(tickerText);
         mNotifyBuilder.setPriority(Notification.PRIORITY_LOW);
        Notification notification;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        	notification = mNotifyBuilder.getNotification();
        }
        else {
        	notification = mNotifyBuilder.build();
        }
        // Before O there are no channels, so sound and vibration are cleared on the notification
        // itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        	notification.sound = null;
        	notification.vibrate = null;
        	notification.defaults &= ~Notification.DEFAULT_SOUND;
        	notification.defaults &= ~Notification.DEFAULT_VIBRATE;
        }
        
        // Runs inside onCreate, so the service is in the foreground from the moment it exists.
        startForeground(NOTIFY_ID, notification);
    }

    /* (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The loop sees this only after its current sleep, so one more tick can still reach the
        // listener after onDestroy.
        interrupted = true;
        Instance = null;
        Log.i(Game.TAG,"onDestroy: Destroy EruditService");
    }
    
    
    /**
     * Only the text, priority and defaults change here. Title, icon and big-text style stay as the
     * last setNotifyData call left them on the shared builder.
     */
    public void setNotifyText(String txt) {
        NotificationManager mNotificationManager = ((NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE));


        mNotifyBuilder.setPriority(Notification.PRIORITY_LOW);
        mNotifyBuilder.setDefaults(0);
        mNotifyBuilder.setContentText(txt);
        Notification n = mNotifyBuilder.build();
        // Assigning the flags replaces any flags the builder set, leaving only FLAG_ONGOING_EVENT,
        // which stops the user from swiping the notification away.
        n.flags = Notification.FLAG_ONGOING_EVENT;
        mNotificationManager.notify(NOTIFY_ID,n );

    }
    /**
     * txt fills the expanded view and short_txt the collapsed one. attentionShow switches to the
     * inverted small icon. withAlert turns on sound, vibration, lights and maximum priority.
     */
    public void setNotifyData(String txt,String title,String short_txt,boolean attentionShow, boolean withAlert) {
        NotificationManager mNotificationManager = ((NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE));


        mNotifyBuilder.setSmallIcon(attentionShow?R.drawable.erudit_bitmap_small_icon_invert:R.drawable.erudit_bitmap_small_icon)
                .setContentText(short_txt)
                .setContentTitle(title);
        // Defaults are set on the shared builder on every call and cleared when withAlert is false, and
        // setNotifyText clears them too, so no quiet update carries them; the block below also clears
        // sound and vibration on each quiet notification.
        mNotifyBuilder.setDefaults(withAlert ? Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND|Notification.DEFAULT_LIGHTS : 0);
        // The style stays on the builder, so a later setNotifyText still shows this expanded text.
        mNotifyBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(txt));
        mNotifyBuilder.setPriority(withAlert?Notification.PRIORITY_MAX:Notification.PRIORITY_LOW);
        Notification n = mNotifyBuilder.build();

        n.flags = Notification.FLAG_ONGOING_EVENT;
        if(!withAlert){
            n.sound = null;
            n.vibrate = null;
            n.defaults &= ~Notification.DEFAULT_SOUND;
            n.defaults &= ~Notification.DEFAULT_VIBRATE;
        }
        mNotificationManager.notify(NOTIFY_ID,n );

    }
    
    
  

    public interface EruditServiceTimeCall {
    	public void tick(float dt);
    }

    /**
     * The time is reset before the listener is stored, so the first dt is measured from
     * registration and not from an earlier listener or from the service start.
     */
    public void setTickListener(EruditServiceTimeCall listener) {
    	mLastTickTime = System.currentTimeMillis();
    	mTickListener = listener;
    }
    
    
    /**
     * Returns the first line of the response, trimmed. It returns null on any error or an empty
     * body. The network call is synchronous, so it cannot run on the Android main thread.
     */
    static public String downloadString(String address)  {
        String res = null;
        try {
            URL url = new URL(address);
            BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
            String answer = in.readLine();
            if(answer!=null) res = answer.trim();
            in.close();
        }
        catch (Exception e) {
        }
        return res;
    }
    
    
    
    
}

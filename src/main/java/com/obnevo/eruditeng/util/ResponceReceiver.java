/*
 * Broadcast receiver that acts on the alarm action or on boot completion. It reads "last_start"
 * from the default shared preferences, works out the whole days since that time, and on day 3, 5
 * or 11 posts a reminder notification whose text comes from reminder_array. Tapping the reminder
 * opens Game. Any other action is ignored.
 */
package com.obnevo.eruditeng.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.obnevo.eruditeng.Game;
import com.obnevo.eruditeng.R;
import com.obnevo.eruditeng.dictionary.Tools;

public class ResponceReceiver extends BroadcastReceiver {
	public static final String ALARM_ACTION = "com.obnevo.minnersdemo.ALARM_ACTION";    	
	public static final String BOOT_COMPLETE = "android.intent.action.BOOT_COMPLETED";
    public static final String POWER_CONNECTED = "android.intent.action.ACTION_POWER_CONNECTED";
    public static final String POWER_DISCONNECTED = "android.intent.action.ACTION_POWER_DISCONNECTED";

    private final EruditService mService;
    public static long lastCall  = 0;
    /**
     * This differs from the service's notification id, so a reminder never replaces the ongoing
     * service notification; each new reminder replaces the previous reminder.
     */
    private static final int NOTIFY_ID = 1976;
    private NotificationCompat.Builder mNotifyBuilder;

    private static boolean request_process = false;
    public static long lastOnlineChange  = 0;

    /** No-argument constructor used when the system instantiates the receiver. */
    public ResponceReceiver() {
        super();
        mService = null;
    }
    public ResponceReceiver(EruditService service) {
        super();
        mService = service;
    }
    @Override
    public void onReceive(Context context, Intent intent) {

        // BroadcastReceiver ignores all exceptions.  This means you must
        // be careful about bubbling exceptions up from here into code you
        // don't control.  Best bet is just wrap everything in an 
        // exception handler

        try {
            // Calling equalsIgnoreCase on the constant makes a null action compare as false.
            if(ALARM_ACTION.equalsIgnoreCase(intent.getAction()) || BOOT_COMPLETE.equalsIgnoreCase(intent.getAction())) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                // A missing key gives 0, so dt becomes the number of days since the epoch, which
                // is never 3, 5 or 11, and no reminder is posted.
                long lastTime = prefs.getLong("last_start", 0);
                // Converts milliseconds to days. For example, 302400000 ms gives dt = 3.5 and nt =
                // 3.
                float dt = (System.currentTimeMillis() - lastTime) / 1000f / 3600f / 24f;
                int nt = (int) dt;
                // Only these exact whole-day counts post a reminder. The text index is one less
                // than the day count: 2, 4 or 10.
                if(nt == 3 || nt == 5 || nt == 11) {
                    notifyUser(context, nt - 1);
                }
                Log.v(Game.TAG, "A: ResponceReceiver:  "+dt);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

    }




    private void notifyUser(Context context, int dayCount) {
        String tickerText = "Words With AI";
		String notificationTitle = "Words With AI";
        NotificationManager mNotificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created on every reminder; creating it again with the same id leaves any
        // settings the user has changed in place.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            String channelId = "com.obnevo.eruditeng.channel_alert_manager_01";
            String channelName = "My Background Service Notification Channel 03";
            int channelImportance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notifyChannel = new NotificationChannel(channelId, channelName,channelImportance);
            notifyChannel.setLightColor(Color.YELLOW);
            notifyChannel.setShowBadge(true);
            notifyChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            if(mNotificationManager!=null)mNotificationManager.createNotificationChannel(notifyChannel);
        }


        Intent notificationIntent = new Intent(context, Game.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, Tools.pendindIntentImmutableFlag());

        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            String channelId = "com.obnevo.eruditeng.channel_alert_manager_01";
            mNotifyBuilder = new NotificationCompat.Builder(context, channelId);
        }
        else {
            mNotifyBuilder = new NotificationCompat.Builder(context);
        }

        // The index is clamped to the last entry. For example, dayCount 10 with a 5-entry array
        // uses index 4.
        String notificationText = context.getResources().getStringArray(R.array.reminder_array)[
                Math.min(dayCount, context.getResources().getStringArray(R.array.reminder_array).length-1)];
        mNotifyBuilder.setContentTitle(notificationTitle).setContentText("")
                .setLargeIcon(BitmapFactory.decodeResource(
                        context.getResources(),R.drawable.icon))
                .setSmallIcon(R.drawable.erudit_bitmap_small_icon)
                .setContentIntent(pendingIntent).setContentText(notificationText)
                .setTicker(tickerText);
        mNotifyBuilder.setStyle(
                new NotificationCompat.BigTextStyle().bigText(notificationText));
        mNotifyBuilder.setPriority(Notification.PRIORITY_HIGH);
        Notification notification;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            notification = mNotifyBuilder.getNotification();
        }
        else {
            notification = mNotifyBuilder.build();
        }
        // The auto-cancel flag is added with OR, keeping the builder's other flags, so tapping the
        // reminder also dismisses it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        mNotificationManager.notify(NOTIFY_ID, notification);
    }
    
}

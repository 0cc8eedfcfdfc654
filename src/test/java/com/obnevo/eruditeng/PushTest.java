/*
 * Robolectric tests for push messages, the daily reminder alarm and the foreground service.
 * deliver turns alternating key/value strings into a message's data map and hands it to a freshly
 * created MessagingService. The message tests then look for the dialog it opens on the running
 * Game. The alarm test moves the "last_start" preference back by whole and half days and resends
 * the alarm Game scheduled. The service test drives EruditService through its controller, checking
 * its tick listener, its notification text and that its static Instance is cleared on destroy.
 */
package com.obnevo.eruditeng;

import static com.obnevo.eruditeng.GameTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.obnevo.eruditeng.util.EruditService;
import com.obnevo.eruditeng.util.ResponceReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PushTest {

    /**
     * kv must have an even length; with an odd count the last key reads kv[i + 1] past the end and
     * throws.
     */
    static void deliver(String title, String body, String... kv) {
        Map<String, String> data = new HashMap<String, String>();
        for (int i = 0; i < kv.length; i += 2) data.put(kv[i], kv[i + 1]);
        // create() runs the service's onCreate before onMessageReceived, and each call builds its
        // own service instance.
        Robolectric.buildService(MessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage("server", data, title, body));
        run(100);
    }

    // A dialog message with a url shows dialog 107, whose OK opens the url.
    @Test
    public void dialogMessageOpensLink() {
        Game g = start("0", "127.0.0.1:1");
        // "lang" "en" gets this message shown, while the "ru" message in
        // chatMessageAndOtherLanguage is dropped.
        deliver("News", "New words added", "type", "dialog", "url", "http://127.0.0.1/news", "lang", "en");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals("New words added", ((TextView) d.findViewById(R.id.message)).getText().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run(100);
        // The OK button's effect is read from the activity's record of started intents: an
        // ACTION_VIEW carrying the url as its data.
        Intent view = shadowOf(g).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1/news", view.getDataString());
    }

    // A chat message shows the done dialog with the sender; a message in another language is dropped.
    @Test
    public void chatMessageAndOtherLanguage() {
        start("0", "127.0.0.1:1");
        // With "ru" nothing is shown, so both checks below hold only because no earlier dialog
        // exists in this test.
        deliver(null, "Привет", "type", "dialog", "lang", "ru");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(ShadowDialog.getLatestDialog());
        deliver("t", "hello", "type", "chat", "sender", "bob");
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals("Message from: bob", ((TextView) d.findViewById(R.id.title)).getText().toString());
        assertEquals("hello", ((TextView) d.findViewById(R.id.content)).getText().toString());
    }

    // Game schedules the daily alarm; when it fires the reminder is posted on day 3, not on day 2.
    @Test
    public void alarmPostsReminderOnDay3() {
        Game g = start("0", "127.0.0.1:1");
        AlarmManager am = (AlarmManager) g.getSystemService(Context.ALARM_SERVICE);
        // The scheduled PendingIntent is unwrapped to its saved Intent, which the test then
        // broadcasts by hand in place of the alarm firing.
        Intent alarm = shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(ResponceReceiver.ALARM_ACTION, alarm.getAction());
        ShadowNotificationManager nm = shadowOf((NotificationManager) g.getSystemService(Context.NOTIFICATION_SERVICE));
        long day = AlarmManager.INTERVAL_DAY;

        // 2.5 days since the last start counts as day 2, which posts nothing.
        setLastStart(g, System.currentTimeMillis() - 2 * day - day / 2);
        g.sendBroadcast(alarm);
        run(100);
        assertEquals(0, nm.size());

        // 3.5 days counts as day 3. Its text is reminder_array[2], so the index is the day minus
        // one.
        setLastStart(g, System.currentTimeMillis() - 3 * day - day / 2);
        g.sendBroadcast(alarm);
        run(100);
        assertEquals(1, nm.size());
        Notification n = nm.getAllNotifications().get(0);
        assertEquals(g.getResources().getStringArray(R.array.reminder_array)[2],
                n.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(shadowOf(n.contentIntent).isImmutable());

        // The boot broadcast reaches the receiver too (day 5 uses text 4).
        setLastStart(g, System.currentTimeMillis() - 5 * day - day / 2);
        // 5.5 days counts as day 5, which by the same rule reads reminder_array[4].
        g.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        run(100);
        assertEquals(g.getResources().getStringArray(R.array.reminder_array)[4],
                nm.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    /**
     * commit() writes synchronously, so the value is in place before the broadcast that follows
     * reads it.
     */
    static void setLastStart(Context c, long t) {
        PreferenceManager.getDefaultSharedPreferences(c).edit().putLong("last_start", t).commit();
    }

    // The service goes foreground with its notification, ticks its listener each second and updates the text.
    @Test
    public void serviceTicksAndUpdatesNotification() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        ServiceInfo si = c.getPackageManager().getServiceInfo(new ComponentName(c, EruditService.class), 0);
        // The service's foreground type of data sync is read from the manifest entry, not from the
        // running service.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, si.getForegroundServiceType());
        // startCommand(0, 1) passes no flags and start id 1, which puts the service in the
        // foreground before the check below.
        ServiceController<EruditService> sc = Robolectric.buildService(EruditService.class).create().startCommand(0, 1);
        EruditService s = sc.get();
        assertNotNull(shadowOf(s).getLastForegroundNotification());
        // An array is used so the anonymous listener can change it. Slot 0 counts the ticks and
        // slot 1 keeps the last dt.
        final float[] ticks = new float[2];
        s.setTickListener(new EruditService.EruditServiceTimeCall() {
            public void tick(float dt) {
                ticks[0]++;
                ticks[1] = dt;
            }
        });
        until(() -> ticks[0] >= 1);
        // With ticks about once a second, dt should fall strictly between 0 and 2.
        assertTrue(ticks[1] > 0 && ticks[1] < 2f);

        ShadowNotificationManager nm = shadowOf((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE));
        s.setNotifyText("Your turn");
        assertEquals("Your turn", nm.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
        // Still one notification after this call: setNotifyData replaces the title and text rather
        // than posting a second one.
        s.setNotifyData("bob played CAT for 5", "Erudit", "bob: 5", true, false);
        assertEquals(1, nm.size());
        Notification n = nm.getAllNotifications().get(0);
        assertEquals("Erudit", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("bob: 5", n.extras.getString(Notification.EXTRA_TEXT));
        // Compares the whole flags value, so any other flag set beside FLAG_ONGOING_EVENT fails
        // the test.
        assertEquals(Notification.FLAG_ONGOING_EVENT, n.flags);
        sc.destroy();
        assertNull(EruditService.Instance);
    }
}

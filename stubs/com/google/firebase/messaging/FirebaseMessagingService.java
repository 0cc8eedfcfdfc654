// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: a Service that turns each
// delivered intent into a RemoteMessage and hands it to onMessageReceived. The intent's string
// extras "from", "title" and "body" fill those parts; every other string extra goes into the data.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent != null ? intent.getExtras() : null;
        if (extras != null) {
            Map<String, String> data = new HashMap<String, String>();
            for (String key : extras.keySet()) {
                String value = extras.getString(key);
                if (value != null && !key.equals("from") && !key.equals("title") && !key.equals("body"))
                    data.put(key, value);
            }
            onMessageReceived(new RemoteMessage(extras.getString("from"), data,
                    extras.getString("title"), extras.getString("body")));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}

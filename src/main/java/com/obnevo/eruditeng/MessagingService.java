/*
 * Receives Firebase push messages and turns them into in-game dialogs. The data payload can supply
 * type, url, lang and sender; a message whose lang differs from Game.lang is dropped. Only
 * messages with a notification payload show anything: "dialog" types go through
 * Game.Instance.showOldDialog, all other types through AchievList.showDoneDialog on the UI thread.
 * Nothing is shown while Game.Instance is null.
 */
package com.obnevo.eruditeng;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.obnevo.eruditeng.dictionary.AchievList;

import java.util.Map;

public class MessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.i(Game.TAG, "From: " + remoteMessage.getFrom());
        String url = null, sender = null, lang = null;
        boolean isDialog = false, chatFlag = false;

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.i(Game.TAG, "Message data payload: " + remoteMessage.getData());
            Map<String, String> data = remoteMessage.getData();
            if (data.containsKey("type"))
            {
                // Any other type value leaves both flags false and takes the non-dialog path.
                isDialog = "dialog".equals(data.get("type"));
                chatFlag = "chat".equals(data.get("type"));
            }
            if (data.containsKey("url"))
                url = data.get("url");
            if (data.containsKey("lang"))
                lang = data.get("lang");
            if (data.containsKey("sender"))
                sender = data.get("sender");
        }

        // Messages without a lang key reach every language.
        if (lang != null && !Game.lang.equals(lang))
            return;

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.i(Game.TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            if (isDialog)
            {
                // Without a url the body is shown under the info title as dialog 101; with one,
                // the link goes into Game.m_infoLink before dialog 107 opens with the message's
                // own title.
                if (url == null)
                {
                    if (Game.Instance != null)
                        Game.Instance.showOldDialog(101, Game.r.getString(R.string.info), remoteMessage.getNotification().getBody());
                }
                else
                {
                    String text = remoteMessage.getNotification().getBody(),
                    title = remoteMessage.getNotification().getTitle();
                    Game.m_infoLink = url;
                    if (Game.Instance != null)
                        Game.Instance.showOldDialog(107, title, text);
                }
            }
            else
            {
                if (Game.Instance != null)
                {
                    // Copied into locals because the anonymous class can only capture effectively
                    // final variables, and sender and chatFlag are reassigned above.
                    String chatSender = sender;
                    boolean isChat = chatFlag;
                    Game.Instance.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String title = remoteMessage.getNotification().getTitle();
                            // Chat messages name the sender in the title; others use the
                            // notification title or "You got mail!" if it has none.
                            if (isChat)
                                AchievList.showDoneDialog(Game.Instance, remoteMessage.getNotification().getBody(),
                                        "Message from: " + chatSender);
                            else
                                AchievList.showDoneDialog(Game.Instance, remoteMessage.getNotification().getBody(),
                                        title == null ? "You got mail!" : title);
                        }
                    });
                }
            }
        }
    }
}

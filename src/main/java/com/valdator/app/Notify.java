/*
 * Builds and posts status-bar notifications: one per conversation jid, or an ongoing launcher
 * notification when the jid is null. For a jid it opens Main when a sender name is given and
 * Conversation otherwise, passes the jid as an extra, and applies sound, vibration and light from
 * the default shared preferences. Each notification is posted with the jid as its tag and a fixed
 * id, so cancel(jid) removes one conversation's entry and cancel(null) removes the untagged one.
 * Both methods use the notification manager that MChatApp.onCreate stores.
 */
package com.valdator.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.valdator.app.screens.Conversation;
import com.valdator.app.screens.Main;

public class Notify {
    /**
     * Loaded on the first invoke from the context passed then, and reused afterwards.
     */
    private static SharedPreferences preferences = null;

    public static synchronized void invoke(Integer resIdIcon, Context context, String jid, String text, String from, Long time) {
    	Intent notificationIntent = null;
    	
    	if (preferences == null)
    		preferences = PreferenceManager.getDefaultSharedPreferences(context);
    	
        final Notification notification = new Notification(resIdIcon, context.getText(R.string.app_name), time == null ? System.currentTimeMillis() : time);
        
        if (jid != null) {
        	if (from != null) {
        		notificationIntent = new Intent(context, Main.class);
        		// A per-jid action keeps each jid's PendingIntent separate; with
        		// FLAG_UPDATE_CURRENT a later notification for the same jid only replaces its
        		// extras.
        		notificationIntent.setAction("action_" + jid);
        		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	} else {
        		notificationIntent = new Intent(context, Conversation.class);
        		notificationIntent.setAction("action_" + jid);
        	}
        	notificationIntent.putExtra("jid", jid);
        	// Starts with no defaults so that only the enabled preferences add sound or vibration.
        	notification.defaults = 0;
        	if (preferences.getBoolean("notification_preference_state", true)) {
        		if (preferences.getBoolean("sound_notification_state", true)) {
        			// An unset preference or the literal "DEFAULT_RINGTONE_URI" selects the system
        			// default sound; any other stored string is parsed as a sound URI.
        			if (preferences.getString("sound_notification_melody", "DEFAULT_RINGTONE_URI").equals("DEFAULT_RINGTONE_URI")) {
        				notification.defaults = Notification.DEFAULT_SOUND;
        			} else {
        				notification.sound = Uri.parse(preferences.getString("sound_notification_melody", "DEFAULT_RINGTONE_URI"));
        			}
        		}
        		if (preferences.getBoolean("vibrate_notification_state", true)) {
        			notification.defaults |= Notification.DEFAULT_VIBRATE;
        		}
        		if (preferences.getBoolean("light_notification_state", true)) {
        			notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        			// The LED blinks green, 2000 ms on and 1000 ms off.
        			notification.ledOnMS = 2000;
        			notification.ledOffMS = 1000;
        			notification.ledARGB = Color.GREEN;
        		}
        	}
        } else {
        	notificationIntent = new Intent(context, Main.class);
        	notification.flags |= Notification.FLAG_ONGOING_EVENT;
            notificationIntent.setAction("android.intent.action.MAIN");
            notificationIntent.addCategory("android.intent.category.LAUNCHER");         
        }
        
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
          
        // Without a sender name, the title uses the stored contact's name, so the jid must be in
        // contactsByJid.
        notification.setLatestEventInfo(context,jid == null ? context.getText(R.string.app_name) : context.getText(R.string.notification_from) + " " + (from == null ? MChatApp.getInstance().getContactsByJid().get(jid).getName() : from), text, contentIntent);        
        
        MChatApp.getInstance().getNotificationManager().notify(
        		jid,
        		2348234, 
                notification);
    }
     
    public static void cancel(String jid) {
    	if (jid == null) {
    		MChatApp.getInstance().getNotificationManager().cancel(2348234);
    	} else {
    		MChatApp.getInstance().getNotificationManager().cancel(jid, 2348234);
    	}
    }
}

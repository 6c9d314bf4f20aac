/*
 * Runs as an unbound background service that polls an HTTP endpoint on a repeating timer and turns
 * each returned chat message into stored contact and message records plus a notification. onCreate
 * loads the poll period, registers a broadcast receiver that can change it, and starts the timer;
 * onDestroy undoes both. Each tick reads account and session values from MChatStore, asks for
 * messages newer than the saved lastId, and walks the JSON array, creating missing contacts,
 * skipping messages already stored under the same hash, and saving progress back to MChatStore.
 * The timer field is shared by the receiver, onCreate and onDestroy, so onCreate must run before
 * the other two touch it.
 */
package com.valdator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import com.j256.ormlite.android.apptools.OrmLiteBaseService;
import com.valdator.app.Notify;
import com.valdator.app.data.MChatStore;
import com.valdator.db.MChatDatabaseHelper;
import com.valdator.entitys.Account;
import com.valdator.entitys.Contact;
import com.valdator.entitys.DeliveryState;
import com.valdator.entitys.Device;
import com.valdator.entitys.Direction;
import com.valdator.entitys.Message;
import com.valdator.entitys.MessageState;
import com.valdator.entitys.Status;
import com.valdator.tools.Util;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MChatPushService extends OrmLiteBaseService<MChatDatabaseHelper> {

    private static Logger logger = Logger.getLogger("com.mChat");

    /**
     * Poll interval in milliseconds, used both as the first delay and as the repeat period.
     */
    private Long      period = 0L;
    /**
     * Keeps onCreate from registering the receiver twice; onDestroy clears it after unregistering.
     */
    private boolean   periodReceiverRegistered = false;
    private Timer     pushTimer = null;

    private BroadcastReceiver periodReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Without the extra, the current period is kept; the value is also persisted so the
            // next onCreate starts with it. Example: an extra of 30000 polls every 30 seconds,
            // first after 30 seconds. Timer.schedule rejects a non-positive period, so the extra
            // must be greater than zero.
            period = intent.getLongExtra("push_period", period);
            MChatStore.putLong(context, "push_period", period);
            // A cancelled java.util.Timer cannot take new tasks, so a fresh one replaces it;
            // cancelling first keeps two timers from polling side by side.
            pushTimer.cancel();
            // The true flag makes the timer thread a daemon, so it does not keep the process alive
            // by itself.
            pushTimer = new Timer("PUSH", true);
            pushTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the timer's own thread, so the network and database work stays off
                    // the main thread.
                    getPushMessages(getApplicationContext());
                }
            }, period, period);
            logger.info("PUSH Interval Changed: " + String.valueOf(period));
        }
    };


    @Override
    public void onCreate() {
        super.onCreate();

        period = MChatStore.getLong(this, "push_period");
        // A stored 0 means no period was ever saved, so the default becomes 60000 ms, one poll per
        // minute.
        if (period == 0) period = (long) 60*1000;
        if (!periodReceiverRegistered) {
            IntentFilter filter = new IntentFilter("com.valdator.action.ACTION_PERIOD");
            registerReceiver(periodReceiver, filter);
            periodReceiverRegistered = true;
        }


        pushTimer = new Timer("PUSH", true);
        // The first poll waits one full period rather than running at once.
        pushTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                getPushMessages(getApplicationContext());
            }
        }, period, period);

    }

    @Override
    public void onDestroy() {
        unregisterReceiver(periodReceiver);
        periodReceiverRegistered = false;
        pushTimer.cancel();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service only runs when started.
        return null;
    }

    private void getPushMessages(Context context) {
        // Polling happens only on API level 7 or lower; on newer platforms every tick returns
        // without doing anything.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1) {
            MChatPushService.logger.entering("com.valdator.app.C2DMReceiver",
                    "getPushMessages(" + context + ")");
            try {
                String accountJid = MChatStore.getString(context, "account_jid");
                if (accountJid == null) {
                    return;
                }

                Account account = getHelper().getAccountDao().getAccountByJid(accountJid);

                String ip = MChatStore.getString(context, "ip");
                String mchatSession = MChatStore.getString(context,
                        "mchat-session");
                String fbToken = MChatStore.getString(context, "fb-token");

                // Any missing login value or an unknown account silently skips this tick; the next
                // tick tries again.
                if (ip == null || mchatSession == null || fbToken == null || account == null) {
                    return;
                }

                // THIS RETURNS LAST ID OF PSEUDO MESSAGE
                String lastId = MChatStore.getString(context, "lastId");
                String last;

                // With no saved id, "0" is sent, asking the server for messages from the start.
                if (lastId == null) {
                    last = "0";
                } else {
                    last = "" + lastId;
                }

                // Values are concatenated into the query exactly as stored; the token itself is
                // not sent, only its MD5 hash.
                URL url = new URL("https://push-api.example/?ip=" + ip
                        + "&user_id=" + mchatSession + "&fb_hash=" + Util.md5(fbToken)
                        + "&last_message_id=" + last);
                // the query carries the session and token hash, so only host and path are logged
                MChatPushService.logger.info("PSEUDO::connectUrl=" + url.getProtocol() + "://" + url.getHost() + url.getPath());

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                // Only a 200 response is read; any other code ends the tick with nothing stored.
                int response = connection.getResponseCode();

                if (response == HttpURLConnection.HTTP_OK) {
                    InputStreamReader is = new InputStreamReader(connection.getInputStream(), "UTF-8");
                    StringBuilder builder = new StringBuilder();
                    int ch;
                    // The body is read one decoded character at a time until end of stream.
                    while ((ch = is.read()) != -1) {
                        builder.append((char) ch);
                    }
                    is.close();
                    String resp = builder.toString();
                    MChatPushService.logger.info("Pseudo PUSH resp=" + resp);
                    if (resp.length() > 0) {
                        // Only a body starting with a JSON array is processed; any other non-empty
                        // reply is logged and dropped.
                        if (resp.startsWith("[")) {
                            JSONArray messages = new JSONArray(resp);
                            if (messages.length() > 0) {

                                Long lastTimestamp = 0L;
                                for (int i = 0; i < messages.length(); i++) {
                                    JSONObject jsonObject = messages.getJSONObject(i);
                                    // The id is saved before the entry is handled, so skipped
                                    // entries still advance the cursor; if parsing fails partway,
                                    // the ids of earlier entries stay saved but lastTimestamp is
                                    // not written.
                                    MChatStore.putString(context, "lastId", jsonObject.getString("id"));

                                    String senderName = jsonObject.getString("sender");
                                    String messageBody = jsonObject.getString("message");

                                    String senderJid = jsonObject.getString("jid");
                                    Long timestamp = jsonObject.getLong("timestamp");
                                    // Ends as the timestamp of the last element in array order,
                                    // not necessarily the largest.
                                    lastTimestamp = timestamp;

                                    // An empty jid is skipped, yet its id was already saved above,
                                    // so the server will not send it again.
                                    if ("".equals(senderJid)) {
                                        MChatPushService.logger.info("Broken JID when get pseudo::PUSH from server = " + senderJid);
                                        continue;
                                    }

                                            //get contact
                                    Contact contact = getHelper().getContactDao()
                                            .findContactByAccountAndJid(account, senderJid + "@chat.facebook.com");

                                    // Contacts are keyed by the sender jid with
                                    // "@chat.facebook.com" appended; a new one gets offline
                                    // status, no avatar and empty status fields, while an existing
                                    // one is only flagged as chatting.
                                    if (contact == null) {
                                                // if contact does not exists create new fake contact with fake device, state etc.
                                        contact = new Contact(account, senderJid + "@chat.facebook.com", senderName);
                                        contact.setDao(getHelper().getContactDao());
                                        contact.setChat(true);
                                        contact.setComposing(false);
                                        contact.setDevice(Device.OTHER);
                                        contact.setPhotoHash("");
                                        contact.setHaveAvatar(false);
                                        contact.setFacebookStatus("");
                                        contact.setStatus(Status.OFFLINE);
                                        contact.create();
                                    } else {
                                        contact.setChat(true);
                                        contact.update();
                                    }

                                    MChatPushService.logger.info("Contact: "+contact);

                                            // get message
                                    String hashCode = Util.getMessageHash(account.getJid(), messageBody);

                                    // Duplicates are found by a hash of the account jid and the
                                    // body within this contact. Example: if the same contact sends
                                    // "ok" twice, both get the same hash and the second is
                                    // dropped.
                                    Message msg = getHelper().getMessageDao().getMessageByHash(contact, hashCode);
                                    MChatPushService.logger.info("Message: " + msg);
                                    if (msg == null) {
                                        Message newMessage = new Message(contact, messageBody, hashCode, true);
                                        newMessage.setDatetime(timestamp);
                                        newMessage.setDeliveryState(DeliveryState.DELIVERED_TO_CONTACT);
                                        newMessage.setDirection(Direction.IN);
                                        newMessage.setMessageState(MessageState.DEFAULT);
                                        newMessage.setMessageType(Util.checkType(messageBody));
                                        newMessage.setDao(getHelper().getMessageDao());
                                        newMessage.create();

                                        // A notification is raised only for a newly stored
                                        // message, never for a duplicate.
                                        Notify.invoke(R.drawable.mji_status_51x51, context, contact.getJid(), messageBody, senderName, timestamp);

                                    }
                                }
                                // Written only when the array had at least one element; an empty
                                // array leaves the previous value.
                                MChatStore.putLong(context, "lastTimestamp", lastTimestamp);
                            }
                        }
                    }
                }

            } catch (MalformedURLException e) {
                // Each handled failure is logged and the tick ends; the timer keeps running and
                // the next tick retries from the saved lastId.
                MChatPushService.logger.throwing("com.valdator.app.C2DMReceiver", "getPushMessages", e);
            } catch (IOException e) {
                MChatPushService.logger.throwing("com.valdator.app.C2DMReceiver", "getPushMessages", e);
            } catch (JSONException e) {
                MChatPushService.logger.throwing("com.valdator.app.C2DMReceiver", "getPushMessages", e);
            }catch (SQLException s) {
                 MChatPushService.logger.throwing("com.valdator.MChatPushService", "getPushMessages", s);
            }

            MChatPushService.logger.exiting("com.valdator.app.C2DMReceiver", "getPushMessages");
        }
    }

}

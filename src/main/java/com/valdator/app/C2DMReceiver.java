/*
 * Receives push-service broadcasts and this app's own start, stop and boot broadcasts, and turns
 * them into registration, connection and stored-message actions. onReceive dispatches by action.
 * Registration results go to handleRegistration, which stores the id and broadcasts
 * com.valdator.client.CONNECT. Incoming pushes go to handleMessage, which parses the JSON payload,
 * saves the sender Contact and an incoming Message, and raises a notification. The "registration"
 * value in MChatStore is shared state: START connects with it or asks the push service to
 * register, and STOP clears it.
 */
package com.valdator.app;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.valdator.app.data.MChatStore;
import com.valdator.db.MChatDatabaseHelper;
import com.valdator.entitys.Account;
import com.valdator.entitys.Contact;
import com.valdator.entitys.DeliveryState;
import com.valdator.entitys.Device;
import com.valdator.entitys.Direction;
import com.valdator.entitys.Message;
import com.valdator.entitys.MessageState;
import com.valdator.tools.Util;

import java.sql.SQLException;
import java.util.Date;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @class C2DMReceiver
 * @package com.valdator.app
 * 
 * Класс предназначен для приема сообщений Google PUSH Service
 * Вызывается системой Андроид при получении сообщения.
 * 
 */
public class C2DMReceiver extends BroadcastReceiver {

    /**
     * Логгер
     */
    private static Logger logger = Logger.getLogger("com.mChat");
    
    /**
     * Метод обработки принятых сообщений
     */
    @Override
    public synchronized void onReceive(Context context, Intent intent) {
    	logger.entering("com.valdator.app.C2DMReceiver", "onReceive");
    	if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
    		// Сообщение с регистрационным идентификатором
    		handleRegistration(context, intent);
        } else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
        	// Пришло сообщение
            handleMessage(context, intent);
        } else if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
        	// Событие загрузки телефона
        	new Thread(new Runnable() {
				
				@Override
				public void run() {
					logger.info("C2DMReceiver: android.intent.action.BOOT_COMPLETED");
					// The service is started from a separate thread so onReceive returns at once;
					// setPackage keeps the intent inside this application.
					context.startService(new Intent("com.valdator.service.MChatService").setPackage(context.getPackageName()));
				}
			}).start();
        } else if (intent.getAction().equals("com.valdator.service.START")) {
        	// Команда на старт сервиса
        	logger.info("C2DMReceiver: com.valdator.service.START");
        	// A non-empty stored id means registration already succeeded, so the client connects
        	// with it right away; null or "" (stored by handleRegistration after a failure) sends
        	// a fresh REGISTER request instead.
        	String registration = MChatStore.getString(context, "registration");
        	if (registration != null && !"".equals(registration)) {
        		Intent startIntent = new Intent("com.valdator.client.CONNECT");
				startIntent.putExtra("registration", MChatStore.getString(context, "registration"));
				context.sendBroadcast(startIntent);
        	} else {
        		// Регистрируемся
        		logger.info("C2DMReceiver: send REGISTER");
                // The REGISTER request goes to the Google services framework package, and the
                // PendingIntent in "app" identifies this application; the answer arrives later as
                // a REGISTRATION broadcast handled by handleRegistration.
                Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
                registrationIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
                registrationIntent.putExtra("sender", "push-sender@messenger.example");
                registrationIntent.setPackage("com.google.android.gsf");
                context.startService(registrationIntent);
        	}
        } else if (intent.getAction().equals("com.valdator.service.STOP")) {
        	// Unregistering is asynchronous: the push service later answers with a REGISTRATION
        	// broadcast carrying "unregistered", which handleRegistration only reports.
        	Intent unregIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
        	unregIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
        	unregIntent.setPackage("com.google.android.gsf");
        	context.startService(unregIntent); 
        	
        	MChatStore.putString(context, "registration", null);
        }
        logger.exiting("com.valdator.app.C2DMReceiver", "onReceive");
    }    

    /**
     * Обработчик сообщений приложения
     * @param context
     * 			Контекст
     * @param intent
     * 			Интент
     */
    private synchronized void handleMessage(Context context, Intent intent) {
    	// A new helper is opened per message and closed after the try block, whether saving
    	// succeeded or one of the two caught exceptions was logged.
    	MChatDatabaseHelper databaseHelper = new MChatDatabaseHelper(context);
    	logger.entering("com.valdator.app.C2DMReceiver", "handleMessage(" + context + ", " + intent + ")");
    	logger.info("C2DMReceiver: message {" + intent.getStringExtra("data") + "}");

    	try {
    		// Получен JSON
    		JSONObject json = new JSONObject(intent.getStringExtra("data"));
			// All four keys are required: a missing one throws JSONException before anything is
			// stored, so the push is dropped with only a log entry.
			String sender = json.getString("sender");
			String message = json.getString("message");
			String jid = json.getString("jid");
			// The payload timestamp is in seconds and is converted to milliseconds, e.g.
			// 1300000000 becomes 1300000000000, the unit Date and the message datetime use.
			Long timestamp = json.getLong("timestamp") * 1000L;

			logger.info("timestamp: " + timestamp + " = " + System.currentTimeMillis() + " " + new Date(timestamp));
			
			// lastTimestamp is written before any database work, so it advances even if saving the
			// contact or message fails later.
			MChatStore.putLong(context, "lastTimestamp", timestamp);
			
			Account currentAccount = databaseHelper.getAccountDao().getAccountByJid(MChatStore.getString(context, "account_jid"));

			// Находим Контакт
			Contact fromContact = databaseHelper.getContactDao().findContactByAccountAndJid(currentAccount, jid);
			
			// Если контакта нет, то его нужно добавить в БД
			if (fromContact == null) {
				// A sender not yet stored becomes a new contact of the account saved under
				// "account_jid", named by the push's sender field, with no avatar and device
				// OTHER; in both branches the chat flag ends up true and is persisted.
				fromContact = new Contact(currentAccount, jid, sender);
				fromContact.setChat(true);
				fromContact.setDevice(Device.OTHER);
				fromContact.setPhotoHash("");
				fromContact.setHaveAvatar(false);
				fromContact.setDao(databaseHelper.getContactDao());
				fromContact.create();
			} else {
				fromContact.setChat(true);
				fromContact.update();
			}
			
			logger.info("" + fromContact);
			
			// Создаем сообщение
			String fringerprint = Util.getMessageHash(currentAccount.getJid(), message);
			
			// The fingerprint hashes the account jid with the text, and the message is stored as
			// incoming and already delivered, with its type detected from the text by
			// Util.checkType.
			Message incomeMessage = new Message(fromContact, message, fringerprint, true);
			incomeMessage.setDatetime(timestamp);
			incomeMessage.setDirection(Direction.IN);
			incomeMessage.setMessageType(Util.checkType(message));
			incomeMessage.setMessageState(MessageState.DEFAULT);
			incomeMessage.setDeliveryState(DeliveryState.DELIVERED_TO_CONTACT);
			
			// Сохраняем в БД
			incomeMessage.setDao(databaseHelper.getMessageDao());
			incomeMessage.create();
			
			// Инвоикем оповещение
			Notify.invoke(R.drawable.mji_status_51x51, context, jid, message, sender, timestamp);
    	} catch (JSONException e) {
			logger.throwing("com.valdator.app.C2DMReceiver", "handleMessage", e);
		} catch (SQLException e) {
			logger.throwing("com.valdator.app.C2DMReceiver", "handleMessage", e);
		}
    	databaseHelper.close();
    	logger.exiting("com.valdator.app.C2DMReceiver", "handleMessage");
    }

    /**
     * Обработчик сообщений с регистрационным идентификатором при регистрации
     * @param context
     * 			Контекст
     * @param intent
     * 			Интент
     */
    private void handleRegistration(Context context, Intent intent) {
    	logger.entering("com.valdator.app.C2DMReceiver", "handleRegistration(" + context + ", " + intent + ")");
    	String registrationId = intent.getStringExtra("registration_id");
        // The error extra is checked first, so an intent carrying both an error and an id takes
        // the failure path. On failure "" is stored and CONNECT is still broadcast with "", so the
        // client connects without push, and the next START tries to register again.
        if (intent.getStringExtra("error") != null) {
        	logger.info("error PUSH registration. error = " + intent.getStringExtra("error"));
        	Toast.makeText(context, R.string.cant_register_c2dm, Toast.LENGTH_LONG).show();
        	logger.info("Connect without PUSH");
        	MChatStore.putString(context, "registration", "");
        	Intent startIntent = new Intent("com.valdator.client.CONNECT");
			startIntent.putExtra("registration", "");
			context.sendBroadcast(startIntent);
        	
        } else if (intent.getStringExtra("unregistered") != null) {
        	logger.info("PUSH unregistered success.");
        	Toast.makeText(context, "PUSH unregistered success.", Toast.LENGTH_LONG).show();
        	
        } else if (registrationId != null) {
        	logger.info("registration_id=" + registrationId);
        	
        	// The id is persisted before the broadcast so a later START reuses it instead of
        	// registering again.
        	MChatStore.putString(context, "registration", registrationId);
        	
        	Intent startIntent = new Intent("com.valdator.client.CONNECT");
			startIntent.putExtra("registration", registrationId);
			context.sendBroadcast(startIntent);        	
        }
        logger.exiting("com.valdator.app.C2DMReceiver", "handleRegistration");
    }
}

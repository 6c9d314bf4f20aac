/*
 * Timer task that refreshes Facebook statuses for the current account and its contacts at most
 * once a day. It fetches a jid-to-status map through Util.getFbStatusFql, updates the account and
 * each matching contact, then posts UI refreshes to the Main activity with runOnUiThread.
 */
package com.valdator.app;

import android.text.format.DateUtils;

import com.valdator.app.data.MChatStore;
import com.valdator.app.screens.Main;
import com.valdator.entitys.Contact;
import com.valdator.facebook.FacebookError;
import com.valdator.tools.Util;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.TimerTask;
import java.util.logging.Logger;

import org.json.JSONException;

public class FacebookStatusTimerTask extends TimerTask {

	private Main mainActivity;
	private Logger logger;
	
	public FacebookStatusTimerTask(Main mainActivity, Logger logger) {
		this.mainActivity = mainActivity;
		
		this.logger = logger;
	}

	@Override
	public void run() {
		logger.entering("com.valdator.app.FacebookStatusTimerTask", "run");
		try {
			// The last run time is stored per account under "fql-time_" plus the jid. If the
			// stored time is T, a fetch happens only once now exceeds T + 86400000 ms, and always
			// when no time is stored.
			Long timeStatus = MChatStore.getLong("fql-time" + "_" + MChatApp.getInstance().getAccount().getJid());
			// Проверяем надо ли получать статусы анцкупы
			if (timeStatus == null || timeStatus + DateUtils.DAY_IN_MILLIS < System.currentTimeMillis()) {		
				logger.info("Request FB statuses");
												
				Hashtable<String, String> fbMap = Util.getFbStatusFql();
				// Если надо обновить, то обновляем статусы моей учетной записи
				if (fbMap.containsKey(MChatApp.getInstance().getAccount().getJid())) {
					MChatApp.getInstance().getAccount().setFacebookStatus(fbMap.get(MChatApp.getInstance().getAccount().getJid()));
					MChatStore.putString(mainActivity, MChatApp.getInstance().getAccount().getJid() + "_fb", fbMap.get(MChatApp.getInstance().getAccount().getJid()));
					
					mainActivity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							mainActivity.updateAccountInfo();
						}
					});
				}
				
				logger.info("Update FB statuses: ");
				// Перебираем все контакты и вытаскиваем для каждого статусы анцкупы
				for (Contact c : MChatApp.getInstance().getContactsByJid().values()) {
					if (fbMap.containsKey(c.getJid())) {
						try {
							// Each contact is reloaded from the database before its status is set,
							// and a failed refresh or update is logged without stopping the loop.
							c.refresh();
							c.setFacebookStatus(fbMap.get(c.getJid()));
							
							logger.info(c.getName() + " = " + c.getFacebookStatus());
							c.update();
						} catch (SQLException e) {
							logger.throwing("com.valdator.app.FacebookStatusTimerTask", "run", e);
						}
					}
				}
				logger.info("Update FB statuses end");
								
				mainActivity.runOnUiThread(new Runnable() {				
					@Override
					public void run() {
						mainActivity.getContactAdapter().notifyDataSetChanged();
					}
				});
				
				// The time is stored only after a full pass; any caught exception skips this, so
				// the next run tries again.
				MChatStore.putLong("fql-time" + "_" + MChatApp.getInstance().getAccount().getJid(), System.currentTimeMillis());
			}
		} catch (IOException e) {
			logger.throwing("com.valdator.app.FacebookStatusTimerTask", "run", e);
		} catch (FacebookError e) {
			logger.throwing("com.valdator.app.FacebookStatusTimerTask", "run", e);
		} catch (JSONException e) {
			logger.throwing("com.valdator.app.FacebookStatusTimerTask", "run", e);
		} catch (RuntimeException e) {
			// Catching RuntimeException keeps it from reaching java.util.Timer, whose thread stops
			// running all tasks when one throws.
			logger.throwing("com.valdator.app.FacebookStatusTimerTask", "run", e);
		}
		logger.exiting("com.valdator.app.FacebookStatusTimerTask", "run");
	}

}

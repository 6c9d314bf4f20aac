/*
 * Callbacks for client events: connection and state changes, authentication result, resource
 * binding, roster items, presence, vCards, messages, read and delivery reports, delivery
 * confirmations, broadcasts, the end of presence data and logout, plus getContext, which supplies
 * an Android Context to the implementer's callers.
 */
package com.valdator.xmpp;

import android.content.Context;

public interface XmppListener {
	void         			  doConnect();
	void         				doStateChanged(MChatXmppClient.ConnectionState state);
	void         			  doAuthSuccess(String ip, String session, int timeout);
	void         			  doAuthFail();
	void         			  doBind(String jid);
	void         				doRosterItem(String name, String jid, String subscription);
	void         			 	doPresence(String jid, String resource, String type,
																    String show, String photo);
	void        				doVCard(String contactJid, String name, String photo);
	void         			  doMessage(String state, String from, String body,
	                    		    String msgDelivery, String type, String name);
	void         			  doReadReport(String from, String hashes);
	void         			  doDeliveryReport(String from, String hash);
	void         			  doMessageDelivered(String hash);
	void                doBrd(String message, String execute, String version);
	void                doPresenceEnd();	
	void                doLogout();
	Context             getContext();
}

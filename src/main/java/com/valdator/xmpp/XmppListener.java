package com.valdator.xmpp;

import android.content.Context;

public interface XmppListener {
	void         			  doConnect();
	void         				doStateChanged(MChatXmppClient.ConnectionState state);
	void         			  doAuthSuccess(String token, String session, int count);
	void         			  doAuthFail();
	void         			  doBind(String jid);
	void         				doRosterItem(String contactItem, String jid, String name);
	void         			 	doPresence(String jid, String resource, String type,
																    String status, String show);
	void        				doVCard(String contactJid, String file, String photo);
	void         			  doMessage(String contactItem, String text, String jid,
	                    		    String unread, String recipient, String smilie);
	void         			  doReadReport(String from, String to);
	void         			  doDeliveryReport(String from, String to);
	void         			  doMessageDelivered(String jid);
	void                doBrd(String inviteTitle, String inviteText, String jid);
	void                doPresenceEnd();	
	void                doLogout();
	Context             getContext();
}

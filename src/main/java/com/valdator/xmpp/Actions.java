/*
 * Tags each message posted to MChatHandler. handleMessage switches on the constant found in
 * msg.obj and reads that message's data from its Bundle.
 */
package com.valdator.xmpp;

/**
 * What a message to MChatHandler carries in its obj: the client's state change or the reply a
 * parser read (its data in the message's Bundle).
 */
public enum Actions {
	STATE_CHANGED, HOST_CONNECTED, AUTH_RESPONSE, BIND_RESPONSE, ROSTER_RESPONSE,
	VCARD_RESPONSE, PRESENCE_RESPONSE, PRESENCE_END, MESSAGE_RESPONSE, MESSAGE_DELIVERY,
	DELIVERY_REPORT_RESPONSE, READ_REPORT_RESPONSE, MCHAT_RESPONSE, BROADCAST,
	RECONNECT_RESPONSE, LOGOUT_RESPONSE, PONG;
}

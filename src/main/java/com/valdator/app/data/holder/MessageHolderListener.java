/*
 * Callbacks the hosting Context must provide: contact refresh and the XMPP client.
 */
package com.valdator.app.data.holder;

import com.valdator.xmpp.MChatXmppClient;

public interface MessageHolderListener {
	public void updateContact();
	public MChatXmppClient getClient();
}

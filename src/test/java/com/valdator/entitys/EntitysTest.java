/*
 * Checks two entity rules. Message equality and hashing must ignore the body, so an edited copy
 * with the same id, contact, direction and type matches the stored one in a HashSet. Also, the
 * first Smile in MChatApp's list, image included, must survive Java serialization.
 */
package com.valdator.entitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valdator.Stubs;
import com.valdator.app.MChatApp;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EntitysTest {

	/** A stored message and its edited copy are one message: equal, and found in a hash set. */
	@Test
	public void messageCopyWithOtherBodyIsTheSameMessage() {
		Account account = new Account();
		account.setId(1);
		account.setJid("-1001@chat.facebook.com");
		Contact contact = new Contact(account, "-1002@chat.facebook.com", "Boris Ivanov");
		contact.setId(2);
		Set<Message> set = new HashSet<Message>();
		Message stored = message(contact, "hello");
		set.add(stored);
		Message edited = message(contact, "hello, edited");
		assertEquals(stored, edited);
		// HashSet.contains uses hashCode before equals, so this also proves the two hash codes
		// match.
		assertTrue(set.contains(edited));
	}

	private static Message message(Contact contact, String body) {
		Message m = new Message(contact, body, "", false);
		// Both messages get id 7, so they differ only in their body.
		m.setId(7);
		m.setDirection(Direction.IN);
		m.setMessageType(MessageType.TEXT);
		return m;
	}

	/** The app's smiles, images included, can be passed on as Serializable. */
	@Test
	public void smilesSerialize() throws Exception {
		// The smiles list is filled in the background, so the test polls until it has an entry.
		Stubs.waitFor(() -> MChatApp.SMILES_LIST.size() > 0);
		Smile smile = MChatApp.SMILES_LIST.get(0);
		assertTrue(smile.getImg() != null);
		// writeObject throws if anything reachable from the smile, its image among them, is not
		// serializable; no exception means the test passes.
		new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(smile);
	}
}

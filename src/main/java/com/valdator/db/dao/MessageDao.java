package com.valdator.db.dao;

import com.j256.ormlite.dao.Dao;
import com.valdator.entitys.Account;
import com.valdator.entitys.Contact;
import com.valdator.entitys.DeliveryState;
import com.valdator.entitys.Message;

import java.sql.SQLException;
import java.util.List;

public interface MessageDao extends Dao<Message, Integer> {

    /**
     * Only queries the contact's temporary messages with this body and hash.
     */
    List<Message> mergeMessageData(Contact contact, String body, String hash) throws SQLException;

    /**
     * Sets the state on every message with this hash and saves each one.
     */
    List<Message> updateMessageDeliveryByHash(Account account, String hash, DeliveryState state) throws SQLException;

    Message getMessageByHash(Contact contact, String hash) throws SQLException;

    /**
     * Counts the contact's messages flagged tmp.
     */
    int getTmpMessageCount(Contact contact) throws SQLException;
}

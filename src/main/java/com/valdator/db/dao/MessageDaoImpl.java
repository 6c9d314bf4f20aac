package com.valdator.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.ReferenceObjectCache;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.valdator.entitys.Account;
import com.valdator.entitys.Contact;
import com.valdator.entitys.DeliveryState;
import com.valdator.entitys.Message;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageDaoImpl extends BaseDaoImpl<Message, Integer> implements MessageDao {

    public MessageDaoImpl(ConnectionSource connectionSource, DatabaseTableConfig<Message> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
        setObjectCache(ReferenceObjectCache.makeSoftCache());
    }

    public MessageDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, Message.class);
        setObjectCache(ReferenceObjectCache.makeSoftCache());
    }

    public List<Message> mergeMessageData(Contact contact, String tmpBody, String hash) throws SQLException {
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("contact_id", contact.getId());
        values.put("body", tmpBody);
        values.put("hash", hash);
        // The tmp flag limits results to temporary messages; the list is empty when none match.
        values.put("tmp", true);

        // The Args variant passes the values as SQL arguments instead of as text inside the query.
        return queryForFieldValuesArgs(values);
    }

    public List<Message> updateMessageDeliveryByHash(Account account, String hash, DeliveryState state) throws SQLException {
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("hash", hash);
        // Matches by hash only, so messages of every contact that share the hash are updated.
        List<Message> messageList = queryForFieldValuesArgs(values);
        for (Message item : messageList) {
            item.setDeliveryState(state);
            // Each message is saved separately, so a failure partway leaves the earlier ones
            // already updated.
            item.update();
        }
        return messageList;
    }

    public Message getMessageByHash(Contact contact, String hash) throws SQLException {
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("hash", hash);
        values.put("contact_id", contact.getId());
        List<Message> messageList = queryForFieldValuesArgs(values);
        // Returns the first match, or null when this contact has no message with the hash.
        return messageList.size() > 0 ? messageList.get(0) : null;
    }

    public int getTmpMessageCount(Contact contact) throws SQLException {
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("contact_id", contact.getId());
        values.put("tmp", true);

        // Every matching row is loaded just to count the rows.
        List<Message> messages = queryForFieldValuesArgs(values);
        return messages.size();
    }
}

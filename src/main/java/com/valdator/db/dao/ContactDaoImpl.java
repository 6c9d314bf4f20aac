package com.valdator.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.ReferenceObjectCache;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.valdator.entitys.Account;
import com.valdator.entitys.Contact;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactDaoImpl extends BaseDaoImpl<Contact, Integer> implements ContactDao {

    public ContactDaoImpl(ConnectionSource connectionSource, DatabaseTableConfig<Contact> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
        setObjectCache(ReferenceObjectCache.makeSoftCache());
    }

    public ContactDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, Contact.class);
        setObjectCache(ReferenceObjectCache.makeSoftCache());
    }

    /**
     * Both values must match. account must be non-null because its id is read. Returns the first
     * match or null.
     */
    public Contact findContactByAccountAndJid(Account account, String jid) throws SQLException {
        Contact retVal = null;

        Map<String, Object> fieldValues = new HashMap<String, Object>();
        // Keys are database column names, so the foreign key is addressed as account_id.
        fieldValues.put("account_id", account.getId());
        fieldValues.put("jid", jid);

        List<Contact> contactList = queryForFieldValues(fieldValues);

        if (contactList.size() > 0) {
            retVal = contactList.get(0);
        }

        return retVal;
    }
}

package com.valdator.db.dao;

import com.j256.ormlite.dao.Dao;
import com.valdator.entitys.Account;
import com.valdator.entitys.Contact;

import java.sql.SQLException;

public interface ContactDao extends Dao<Contact, Integer> {

    /**
     * Finds a contact by owning account and jid; null when none matches.
     */
    Contact findContactByAccountAndJid(Account account, String jid) throws SQLException;

}

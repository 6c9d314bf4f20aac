package com.valdator.db.dao;

import com.j256.ormlite.dao.Dao;
import com.valdator.entitys.Account;

import java.sql.SQLException;

public interface AccountDao extends Dao<Account, Integer> {

    /**
     * Looks up an account by its jid; null when none matches.
     */
    Account getAccountByJid(String jid) throws SQLException;
}

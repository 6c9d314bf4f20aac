package com.valdator.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.ReferenceObjectCache;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.valdator.entitys.Account;

import java.sql.SQLException;
import java.util.List;

public class AccountDaoImpl extends BaseDaoImpl<Account, Integer> implements AccountDao {

    public AccountDaoImpl(ConnectionSource connectionSource, DatabaseTableConfig<Account> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
        // With a soft cache, reads of the same id return one instance until memory pressure clears
        // it.
        setObjectCache(ReferenceObjectCache.makeSoftCache());
    }

    public AccountDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, Account.class);
        setObjectCache(ReferenceObjectCache.makeSoftCache());
    }

    public Account getAccountByJid(String jid) throws SQLException {
        List<Account> accounts = queryForEq("jid", jid);
        // If several rows share the jid, the first returned row wins, and no rows gives null.
        return accounts.size() > 0 ? accounts.get(0) : null;
    }
}

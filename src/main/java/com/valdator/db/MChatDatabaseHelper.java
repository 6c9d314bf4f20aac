package com.valdator.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.valdator.app.data.MChatStore;
import com.valdator.db.dao.AccountDao;
import com.valdator.db.dao.ContactDao;
import com.valdator.db.dao.MessageDao;
import com.valdator.entitys.Account;
import com.valdator.entitys.Contact;
import com.valdator.entitys.Message;

import java.sql.SQLException;

/**
 * Opens m_chat.db and hands out cached DAOs for accounts, contacts and messages.
 */
public class MChatDatabaseHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Raising this triggers onUpgrade, which wipes every table; no data is migrated.
     */
    private static final int DATABASE_VERSION = 4;
    private static final String DATABASE_NAME = "m_chat.db";
    private Context context;

    private AccountDao accountDao = null;
    private ContactDao contactDao = null;
    private MessageDao messageDao = null;

    public MChatDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            Log.i(MChatDatabaseHelper.class.getName(), "onCreate");
            // Tables are created parent first, because contacts refer to accounts by id and
            // messages refer to contacts.
            TableUtils.createTable(connectionSource, Account.class);
            accountDao = getDao(Account.class);
            TableUtils.createTable(connectionSource, Contact.class);
            contactDao = getDao(Contact.class);
            TableUtils.createTable(connectionSource, Message.class);
            messageDao = getDao(Message.class);
        } catch (SQLException e) {
            Log.e(MChatDatabaseHelper.class.getName() + "::onCreate", "Can't create database", e);
            // Rethrown unchecked because the overridden method cannot declare SQLException.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            Log.i(MChatDatabaseHelper.class.getName(), "onUpgrade");
            // Runs before the drops, so the store is cleared even if a drop later fails.
            MChatStore.clean(context);
            // false makes a failed drop throw instead of being ignored.
            TableUtils.dropTable(connectionSource, Account.class, false);
            TableUtils.dropTable(connectionSource, Contact.class, false);
            TableUtils.dropTable(connectionSource, Message.class, false);
            // Recreates empty tables and fresh DAOs for the new version.
            onCreate(database, connectionSource);
        } catch (SQLException e) {
            Log.e(MChatDatabaseHelper.class.getName() + "::onUpgrade", "Can't create database", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Clearing the DAOs makes the getters fetch new ones after the helper is reopened.
     */
    public void close() {
        super.close();
        accountDao = null;
        contactDao = null;
        messageDao = null;
    }

    /**
     * Returns null, or the previously cached DAO, when creation fails; the error is only logged.
     */
    public AccountDao getAccountDao() {
        try {
            if (accountDao == null) {
                accountDao = getDao(Account.class);
            }

        } catch (SQLException e) {
            Log.e(MChatDatabaseHelper.class.getName(), "SQL", e);
        }
        return accountDao;
    }

    public ContactDao getContactDao() {
        try {
            if (contactDao == null) {
                contactDao = getDao(Contact.class);
            }
        } catch (SQLException e) {
            Log.e(MChatDatabaseHelper.class.getName(), "SQL", e);
        }
        return contactDao;
    }

    public MessageDao getMessageDao() {
        try {
            if (messageDao == null) {
                messageDao = getDao(Message.class);
            }
        } catch (SQLException e) {
            Log.e(MChatDatabaseHelper.class.getName(), "SQL", e);
        }
        return messageDao;
    }

}

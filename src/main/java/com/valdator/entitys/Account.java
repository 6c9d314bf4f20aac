/*
 * Maps one row of the accounts table through ORMLite and acts as an IUser alongside Contact. Its
 * lazily loaded contacts collection holds the Contact rows whose account_id points here. The
 * version column lets ORMLite detect conflicting updates. Sorting puts accounts in status order,
 * then by name.
 */
package com.valdator.entitys;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;
import com.valdator.db.dao.AccountDaoImpl;

@DatabaseTable(daoClass = AccountDaoImpl.class, tableName = "accounts")
public class Account extends BaseDaoEnabled<Account, Integer> implements IUser, Comparable<Account> {
    @DatabaseField(columnName = "account_id", generatedId = true)
    private Integer id;
    @DatabaseField(columnName = "jid", index = true, canBeNull = false)
    private String jid;
    @DatabaseField(canBeNull = false, defaultValue = "")
    private String name = "";
    @DatabaseField(defaultValue = "0")
    private Integer contactsCount = 0;
    @DatabaseField(defaultValue = "")
    private String facebookStatus = "";
    /**
     * Stored as the enum ordinal, so the default of 2 is OFFLINE (ONLINE 0, IDLE 1, OFFLINE 2),
     * which matches the field initializer; reordering Status would remap stored rows.
     */
    @DatabaseField(columnName = "status", dataType = DataType.ENUM_INTEGER, defaultValue = "2")
    private Status status = Status.OFFLINE;
    @DatabaseField(canBeNull = false, defaultValue = "")
    private String photoHash = "";
    /**
     * ORMLite increments this on each update and checks it in the update's where clause, so a
     * stale copy does not overwrite a newer row.
     */
    @DatabaseField(version = true, defaultValue = "0")
    private Long version = 0L;

    /**
     * Not loaded with the account; iterating it queries the Contact rows with this account_id,
     * sorted by their stored status ordinal, so online contacts come first.
     */
    @ForeignCollectionField(eager = false, orderColumnName = "status")
    private ForeignCollection<Contact> contacts;

    /**
     * ORMLite builds accounts read from the database through this no-argument constructor; the
     * values it sets match the column defaults.
     */
    public Account() {

        contactsCount = 0;
        photoHash = "";
        facebookStatus = "";
        status = Status.OFFLINE;
        version = 0L;
    }

    @Override
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getContactsCount() {
        return contactsCount;
    }

    public void setContactsCount(Integer contactsCount) {
        this.contactsCount = contactsCount;
    }

    public String getFacebookStatus() {
        return facebookStatus;
    }

    public void setFacebookStatus(String facebookStatus) {
        this.facebookStatus = facebookStatus;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getPhotoHash() {
        return photoHash;
    }

    public void setPhotoHash(String photoHash) {
        this.photoHash = photoHash;
    }

    /**
     * These three members give Account fixed IUser values: the device is always ANDROID, composing
     * is always false, and the composing setter ignores its input.
     */
    @Override
    public Device getDevice() {
        return Device.ANDROID;
    }

    public void setComposing(Boolean composing) {
        //nothing
    }

    public Boolean getComposing() {
        return false;
    }

    public Long getVersion() {
        return version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

    public ForeignCollection<Contact> getContacts() {
        return contacts;
    }

    @Override
    public String toString() {
        return "Account{" +
                "id=" + id +
                ", jid='" + jid + '\'' +
                ", name='" + name + '\'' +
                ", contactsCount=" + contactsCount +
                ", facebookStatus='" + facebookStatus + '\'' +
                ", status=" + status +
                ", photoHash='" + photoHash + '\'' +
                ", version='" + version + '\'' +
                '}';
    }

    /**
     * Two accounts are equal only when both id and jid match, and hashCode combines the same two
     * fields, so hashed collections agree with equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Account)) {
            return false;
        }

        Account that = (Account) o;
        if (!id.equals(that.id)) {
            return false;
        }
        return jid.equals(that.jid);
    }

    @Override
    public int hashCode() {
        int result = id.hashCode();
        result = 31 * result + jid.hashCode();
        return result;
    }

    /**
     * Orders by status ordinal first and compares names only when the statuses tie, so an ONLINE
     * account named Zed sorts before an OFFLINE one named Ann.
     */
    public int compareTo(Account o) {
        return status.equals(o.status) ? name.compareTo(o.name) : status.compareTo(o.status);
    }
}

/*
 * Maps one row of the contacts table. Each contact is owned by an Account through the account_id
 * column and holds its Message rows in a lazy collection ordered by time. It implements IUser like
 * Account but keeps its own device value and an in-memory composing flag. Equality and hashing
 * rest on the id and the owning account, and sorting follows status, then name.
 */
package com.valdator.entitys;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;
import com.valdator.db.dao.ContactDaoImpl;

@DatabaseTable(daoClass = ContactDaoImpl.class, tableName = "contacts")
public class Contact extends BaseDaoEnabled<Contact, Integer> implements IUser, Comparable<Contact> {
    @DatabaseField(generatedId = true)
    private Integer id;
    /**
     * Required link to the owning account; with auto-refresh on, loading a contact also queries
     * the full Account row instead of filling in only its id.
     */
    @DatabaseField(columnName = "account_id", foreign = true, foreignAutoRefresh = true, canBeNull = false)
    private Account account;
    @DatabaseField(columnName = "jid", index = true, canBeNull = false)
    private String jid;
    @DatabaseField(canBeNull = false)
    private String name = "";
    @DatabaseField(canBeNull = false, defaultValue = "")
    private String photoHash = "";
    @DatabaseField(canBeNull = false)
    private Boolean haveAvatar = false;
    /**
     * Stored by ordinal, so the default of 2 here is OFFLINE and the default of 0 on device below
     * is OTHER, both matching the initializers; reordering either enum remaps stored rows.
     */
    @DatabaseField(columnName = "status", dataType = DataType.ENUM_INTEGER, defaultValue = "2", canBeNull = false)
    private Status status = Status.OFFLINE;
    @DatabaseField(dataType = DataType.ENUM_INTEGER, defaultValue = "0", canBeNull = false)
    private Device device = Device.OTHER;
    @DatabaseField(canBeNull = false)
    private Boolean chat = false;
    @DatabaseField(canBeNull = false, defaultValue = "")
    private String facebookStatus;
    /**
     * Optimistic-lock version that ORMLite increments on each update.
     */
    @DatabaseField(version = true)
    private Long version = 0L;
    /**
     * Kept only in memory and never written to the table, so every contact read from the database
     * starts with this set to false by the no-argument constructor.
     */
    @DatabaseField(persisted = false)
    private Boolean composing;

    /**
     * Queried lazily on iteration and returns this contact's messages sorted by the datetime
     * column, oldest first.
     */
    @ForeignCollectionField(eager = false, orderColumnName = "datetime")
    private ForeignCollection<Message> messages;

    /**
     * ORMLite builds loaded rows through this constructor; it also gives facebookStatus and
     * composing values, since their declarations leave them null.
     */
    public Contact() {
        photoHash = "";
        composing = false;
        status = Status.OFFLINE;
        device = Device.OTHER;
        chat = false;
        facebookStatus = "";
        version = 0L;
    }

    /**
     * Builds a new contact for the given account with the same defaults; the id stays null until
     * ORMLite assigns one on create.
     */
    public Contact(Account account, String jid, String name) {
        this.account = account;
        this.jid = jid;
        this.name = name;
        photoHash = "";
        status = Status.OFFLINE;
        device = Device.OTHER;
        chat = false;
        facebookStatus = "";
        composing = false;
        version = 0L;
    }

    @Override
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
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

    public String getPhotoHash() {
        return photoHash;
    }

    public void setPhotoHash(String photoHash) {
        this.photoHash = photoHash;
    }

    public Boolean getHaveAvatar() {
        return haveAvatar;
    }

    public void setHaveAvatar(Boolean haveAvatar) {
        this.haveAvatar = haveAvatar;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public Device getDevice() {
        return device;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public Boolean getChat() {
        return chat;
    }

    public void setChat(Boolean chat) {
        this.chat = chat;
    }

    public String getFacebookStatus() {
        return facebookStatus;
    }

    public void setFacebookStatus(String facebookStatus) {
        this.facebookStatus = facebookStatus;
    }

    public Boolean getComposing() {
        return composing;
    }

    public void setComposing(Boolean composing) {
        this.composing = composing;
    }

    public ForeignCollection<Message> getMessages() {
        return messages;
    }

    public Long getVersion() {
        return version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

    /**
     * Same ordering as Account: status ordinal first, then name, so an IDLE contact sorts after
     * every ONLINE one whatever their names.
     */
    @Override
    public int compareTo(Contact o) {
        return getStatus().equals(o.getStatus()) ? getName().compareTo(o.getName()) : getStatus().compareTo(o.getStatus());
    }

    /**
     * Includes the owning account's own toString, so the account's fields appear nested inside the
     * output.
     */
    @Override
    public String toString() {
        return "Contact{" +
                "id=" + id +
                ", account=" + account +
                ", jid='" + jid + '\'' +
                ", name='" + name + '\'' +
                ", photoHash='" + photoHash + '\'' +
                ", haveAvatar=" + haveAvatar +
                ", status=" + status +
                ", device=" + device +
                ", chat=" + chat +
                ", facebookStatus='" + facebookStatus + '\'' +
                ", composing=" + composing +
                ", version=" + version +
                '}';
    }

    /**
     * Equal only with the same id and an equal account, which in turn means the same account id
     * and jid; hashCode mixes the same two values through Account.hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Contact)) {
            return false;
        }

        Contact that = (Contact) o;
        if (!id.equals(that.id)) {
            return false;
        }
        return account.equals(that.account);
    }

    @Override
    public int hashCode() {
        int result = id.hashCode();
        result = 31 * result + account.hashCode();
        return result;
    }
}

/*
 * Maps one row of the messages table, each tied to a Contact whose Account is loaded along with
 * it. Besides the text and a hash, a message records its time, direction, type, local state and
 * delivery progress, and every one of these enums is stored by ordinal. A version column lets
 * ORMLite detect conflicting updates, and sorting orders messages by time.
 */
package com.valdator.entitys;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;
import com.valdator.db.dao.MessageDaoImpl;

@DatabaseTable(daoClass = MessageDaoImpl.class, tableName = "messages")
public class Message extends BaseDaoEnabled<Message, Integer> implements Comparable<Message> {
    @DatabaseField(columnName = "message_id", generatedId = true)
    private Integer id;
    /**
     * Unlike Contact's link to its account, this one may be null; when it is set, loading a
     * message also loads the contact, whose own auto-refresh then loads the account.
     */
    @DatabaseField(columnName = "contact_id", foreign = true, foreignAutoRefresh = true)
    private Contact contact;
    @DatabaseField(columnName = "body", canBeNull = false, defaultValue = "")
    private String body = "";
    @DatabaseField(columnName = "hash", canBeNull = false, defaultValue = "")
    private String hash = "";
    /**
     * Milliseconds since the epoch, defaulting to the moment the object is built; for rows read
     * from the database the stored value then replaces it.
     */
    @DatabaseField(columnName = "datetime", dataType = DataType.LONG)
    private long datetime = System.currentTimeMillis();
    /**
     * Each enum column here stores the ordinal, so DELIVERED_TO_SERVER is 1 and READ_BY_CONTACT is
     * 3; inserting a constant in the middle of an enum would remap existing rows.
     */
    @DatabaseField(dataType = DataType.ENUM_INTEGER, canBeNull = false)
    private DeliveryState deliveryState = DeliveryState.NOT_DELIVERED;
    @DatabaseField(dataType = DataType.ENUM_INTEGER, canBeNull = false)
    private Direction direction = Direction.IN;
    @DatabaseField(dataType = DataType.ENUM_INTEGER, canBeNull = false)
    private MessageType messageType = MessageType.TEXT;
    @DatabaseField(dataType = DataType.ENUM_INTEGER, canBeNull = false)
    private MessageState messageState = MessageState.DEFAULT;
    /**
     * Starts at -1 until a size is set.
     */
    @DatabaseField(dataType = DataType.INTEGER, canBeNull = false)
    private int messageSize = -1;
    @DatabaseField(columnName = "tmp", dataType = DataType.BOOLEAN, canBeNull = false)
    private boolean tmp = false;
    /**
     * Has no initializer, unlike the version in Account and Contact, so a new message holds null
     * here until a value is set or loaded, while the column itself defaults to 0.
     */
    @DatabaseField(dataType = DataType.LONG_OBJ, defaultValue = "0", version = true)
    private Long version;

    /**
     * ORMLite builds loaded messages through this constructor, and every field keeps its
     * initializer until the row's values are applied.
     */
    public Message() {
    }

    /**
     * Creates a new message for a contact; the time is taken at construction, and direction, type
     * and states start as IN, TEXT, DEFAULT and NOT_DELIVERED.
     */
    public Message(Contact contact, String body, String hash, boolean tmp) {
        this.contact = contact;
        this.body = body;
        this.hash = hash;
        this.tmp = tmp;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Contact getContact() {
        return contact;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public long getDatetime() {
        return datetime;
    }

    public void setDatetime(long datetime) {
        this.datetime = datetime;
    }

    public DeliveryState getDeliveryState() {
        return deliveryState;
    }

    public void setDeliveryState(DeliveryState deliveryState) {
        this.deliveryState = deliveryState;
    }

    public Direction getDirection() {
        return direction;
    }

    public void setDirection(Direction direction) {
        this.direction = direction;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public void setMessageType(MessageType messageType) {
        this.messageType = messageType;
    }

    public MessageState getMessageState() {
        return messageState;
    }

    public void setMessageState(MessageState messageState) {
        this.messageState = messageState;
    }

    public int getMessageSize() {
        return messageSize;
    }

    public void setMessageSize(int messageSize) {
        this.messageSize = messageSize;
    }

    public boolean isTmp() {
        return tmp;
    }

    public void setTmp(boolean tmp) {
        this.tmp = tmp;
    }

    public Long getVersion() {
        return version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

    /**
     * Compares the timestamps directly instead of subtracting them, so the result is always -1, 0
     * or 1; a message at 1000 ms sorts before one at 2000 ms.
     */
    public int compareTo(Message o) {
        return (datetime < o.datetime) ? -1 : (datetime == o.datetime) ? 0 : 1;
    }

    /**
     * Nests the contact's toString, which nests its account's, so one call prints all three
     * objects.
     */
    @Override
    public String toString() {
        return "Message{" +
                "id=" + id +
                ", contact=" + contact +
                ", body='" + body + '\'' +
                ", hash='" + hash + '\'' +
                ", datetime=" + datetime +
                ", deliveryState=" + deliveryState +
                ", direction=" + direction +
                ", messageType=" + messageType +
                ", messageState=" + messageState +
                ", messageSize=" + messageSize +
                ", tmp=" + tmp +
                ", version=" + version +
                '}';
    }

    /**
     * Equal only when id, contact, direction and type all match; body, time and states are
     * ignored, and hashCode combines the same four values in that order.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Message)) {
            return false;
        }

        Message message = (Message) o;
        if (!id.equals(message.id)) {
            return false;
        }
        if (!contact.equals(message.contact)) {
            return false;
        }
        if (direction != message.direction) {
            return false;
        }
        return messageType == message.messageType;
    }

    @Override
    public int hashCode() {
        int result = id.hashCode();
        result = 31 * result + contact.hashCode();
        result = 31 * result + direction.hashCode();
        result = 31 * result + messageType.hashCode();
        return result;
    }
}

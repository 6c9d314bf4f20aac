/*
 * Common view of Account and Contact as chat users, covering identity, display name, photo hash,
 * status text, presence, typing state and device.
 */
package com.valdator.entitys;

public interface IUser {
    Integer getId();

    void setId(Integer id);

    String getJid();

    void setJid(String jid);

    String getName();

    void setName(String name);

    String getPhotoHash();

    void setPhotoHash(String photoHash);

    String getFacebookStatus();

    void setFacebookStatus(String facebookStatus);

    Status getStatus();

    void setStatus(Status status);

    Boolean getComposing();

    void setComposing(Boolean composing);

    Device getDevice();
}

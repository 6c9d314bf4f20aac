/*
 * Local handling state of a message, stored in Message by ordinal.
 */
package com.valdator.entitys;

public enum MessageState {
    DEFAULT,
    PREVIEW,
    DOWNLOADED,
    DELETED,
    SENDING
}

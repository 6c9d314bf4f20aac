/*
 * Delivery progress of a message, stored in Message by ordinal.
 */
package com.valdator.entitys;

public enum DeliveryState {
    NOT_DELIVERED,
    DELIVERED_TO_SERVER,
    DELIVERED_TO_CONTACT,
    READ_BY_CONTACT
}

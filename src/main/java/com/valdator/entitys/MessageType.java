/*
 * Kinds of message content, stored in Message by ordinal, each mapped to the
 * MessageHolder.HolderType of the same name.
 */
package com.valdator.entitys;

import com.valdator.app.data.holder.MessageHolder;

public enum MessageType {
    TEXT {
        public MessageHolder.HolderType getHolderType() {
            return MessageHolder.HolderType.TEXT;
        }
    }, PHOTO {
        @Override
        public MessageHolder.HolderType getHolderType() {
            return MessageHolder.HolderType.PHOTO;
        }
    }, AUDIO {
        @Override
        public MessageHolder.HolderType getHolderType() {
            return MessageHolder.HolderType.AUDIO;
        }
    }, VIDEO {
        @Override
        public MessageHolder.HolderType getHolderType() {
            return MessageHolder.HolderType.VIDEO;
        }
    }, LOCATION {
        @Override
        public MessageHolder.HolderType getHolderType() {
            return MessageHolder.HolderType.LOCATION;
        }
    };

    /**
     * Each constant must override this, so a new type also needs its own holder type chosen here.
     */
    public abstract MessageHolder.HolderType getHolderType();
}

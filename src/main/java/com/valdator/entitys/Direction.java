package com.valdator.entitys;

/**
 * Message stores this by ordinal. Each constant supplies its own drawable resource id.
 */
public enum Direction {
    IN {
        @Override
        public int getResourceId() {
            // drawable resource id
            return 2130837556;
        }
    }, OUT {
        @Override
        public int getResourceId() {
            // drawable resource id
            return 2130837568;
        }
    };

    public abstract int getResourceId();
}

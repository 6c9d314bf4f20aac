/*
 * Whether a message was received or sent, stored in Message by ordinal; each direction names the
 * drawable that marks it.
 */
package com.valdator.entitys;

import com.valdator.R;

public enum Direction {
    IN {
        @Override
        public int getResourceId() {
            // drawable resource id
            return R.drawable.direction_in;
        }
    }, OUT {
        @Override
        public int getResourceId() {
            // drawable resource id
            return R.drawable.direction_out;
        }
    };

    public abstract int getResourceId();
}

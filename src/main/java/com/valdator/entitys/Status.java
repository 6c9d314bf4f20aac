/*
 * Presence states, each with a display name and a drawable; stored by ordinal, so ONLINE, IDLE and
 * OFFLINE are 0, 1 and 2.
 */
package com.valdator.entitys;

import com.valdator.R;

public enum Status {

    // second argument is a drawable resource id
    ONLINE("Online",  R.drawable.status_online),
    IDLE("Idle", R.drawable.status_idle),
    OFFLINE("Offline",  R.drawable.status_offline);

    protected String name;
    protected int resourceId;

    Status(String name, int resourceId) {
        this.name = name;
        this.resourceId = resourceId;
    }

    /**
     * ONLINE with ANDROID gives "Online on Android", while OTHER, whose code is empty, or a null
     * device gives just "Online".
     */
    public String getStatusName(Device device) {
        return toString() + (device == null || device.equals("") ? "" : " on " + device.toString());
    }

    public int getResourceId() {
        return resourceId;
    }

    @Override
    public String toString() {
        return name;
    }
}

package com.torsazo.android.wearable.internal;

/**
 * How the phone reaches the watch: the peer's Bluetooth name and address, the channel type, the
 * role (5001 wear server, 5002 mobile client, 5003 mock, 5004 iOS server) and whether the
 * connection is enabled.
 */
public class ConnectionConfiguration {
    private final String name;
    private final String address;
    private final int type;
    private final int role;
    private final boolean enabled;

    public ConnectionConfiguration(String name, String address, int type, int role, boolean enabled) {
        this.name = name;
        this.address = address;
        this.type = type;
        this.role = role;
        this.enabled = enabled;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public int getType() {
        return type;
    }

    public int getRole() {
        return role;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String toString() {
        return "ConnectionConfiguration[name=" + name + ", address=" + address + ", type=" + type
                + ", role=" + role + ", enabled=" + enabled + "]";
    }
}

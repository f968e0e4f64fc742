// A stand-in for RongCloud IM (io.rong.*), a chat SDK that no registry here serves. No server:
// the coordinate system of a shared location.
package io.rong.imlib.location;

public enum RealTimeLocationType {
    WGS84(1),
    GCJ02(2),
    BD09(3);

    private final int value;

    RealTimeLocationType(int value) { this.value = value; }

    public int getValue() { return value; }
}

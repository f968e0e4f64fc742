// A stand-in for RongCloud IM (io.rong.*), a chat SDK that no registry here serves. No server:
// told of this device's own location.
package io.rong.imkit.plugin.location;

public interface IMyLocationChangedListener {
    void onMyLocationChanged(AMapLocationInfo locationInfo);
}

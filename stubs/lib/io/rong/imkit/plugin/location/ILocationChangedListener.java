// A stand-in for RongCloud IM (io.rong.*), a chat SDK that no registry here serves. No server:
// told of shared locations of the conversation's members.
package io.rong.imkit.plugin.location;

import io.rong.imlib.location.RealTimeLocationConstant;

public interface ILocationChangedListener {
    void onError(RealTimeLocationConstant.RealTimeLocationErrorCode errorCode);

    void onLocationChanged(double latitude, double longitude, String userId);

    void onParticipantJoinSharing(String userId);

    void onParticipantQuitSharing(String userId);
}

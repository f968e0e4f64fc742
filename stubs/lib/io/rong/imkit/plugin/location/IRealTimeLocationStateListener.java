// A stand-in for RongCloud IM (io.rong.*), a chat SDK that no registry here serves. No server:
// told who shares their location, and of failures.
package io.rong.imkit.plugin.location;

import java.util.List;

public interface IRealTimeLocationStateListener {
    void onParticipantChanged(List<String> userIdList);

    void onErrorException();
}

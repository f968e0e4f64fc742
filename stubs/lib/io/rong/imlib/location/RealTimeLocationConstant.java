// A stand-in for RongCloud IM (io.rong.*), a chat SDK that no registry here serves. No server:
// the states and errors of real-time location sharing (which never starts here).
package io.rong.imlib.location;

public class RealTimeLocationConstant {

    public enum RealTimeLocationErrorCode {
        RC_REAL_TIME_LOCATION_NOT_INIT(-1, "Not init"),
        RC_REAL_TIME_LOCATION_SUCCESS(0, "Success"),
        RC_REAL_TIME_LOCATION_GPS_DISABLED(1, "GPS disabled"),
        RC_REAL_TIME_LOCATION_CONVERSATION_NOT_SUPPORT(2, "Conversation not support"),
        RC_REAL_TIME_LOCATION_IS_ON_GOING(3, "Is on going"),
        RC_REAL_TIME_LOCATION_EXCEED_MAX_PARTICIPANT(4, "Exceed max participant"),
        RC_REAL_TIME_LOCATION_JOIN_FAILURE(5, "Join failure"),
        RC_REAL_TIME_LOCATION_START_FAILURE(6, "Start failure"),
        RC_REAL_TIME_LOCATION_NETWORK_UNAVAILABLE(7, "Network unavailable");

        private final int value;
        private final String message;

        RealTimeLocationErrorCode(int value, String message) {
            this.value = value;
            this.message = message;
        }

        public int getValue() { return value; }

        public String getMessage() { return message; }
    }

    public enum RealTimeLocationStatus {
        RC_REAL_TIME_LOCATION_STATUS_IDLE(0, "Idle"),
        RC_REAL_TIME_LOCATION_STATUS_INCOMING(1, "Incoming"),
        RC_REAL_TIME_LOCATION_STATUS_OUTGOING(2, "Outgoing"),
        RC_REAL_TIME_LOCATION_STATUS_CONNECTED(3, "Connected");

        private final int value;
        private final String message;

        RealTimeLocationStatus(int value, String message) {
            this.value = value;
            this.message = message;
        }

        public int getValue() { return value; }

        public String getMessage() { return message; }
    }
}

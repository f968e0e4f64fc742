/*
 * Handles location for a chat conversation on two channels: real-time location sharing through
 * RongIMClient, and the device's own position from an AMap location client. start2 records the
 * conversation and registers a Rong listener whose events update myLatLng and are passed through
 * the notify methods to locationListener and stateListener. setMyLocationListener starts the AMap
 * client on a new thread; each fix is parsed into locationInfo and sent to myLocationListener. The
 * notify methods deliver only after start2 has set appContext and the matching listener is
 * present. stopLocation halts the AMap client.
 */
package app.chat.conversation;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.model.LatLng;
import com.fenlatro.simul.SimulApp;

import com.orhanobut.logger.Logger;

import io.rong.common.RLog;
import io.rong.imkit.plugin.location.AMapLocationInfo;
import io.rong.imkit.plugin.location.ILocationChangedListener;
import io.rong.imkit.plugin.location.IMyLocationChangedListener;
import io.rong.imkit.plugin.location.IRealTimeLocationStateListener;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.location.RealTimeLocationConstant;
import io.rong.imlib.location.RealTimeLocationType;
import io.rong.imlib.model.Conversation;

import java.util.List;

public class LocationManager {

    //单例
    public static class LocationManagerHolder {

        /**
         * Created when LocationManagerHolder is first initialized, which the JVM does once and
         * thread-safely, so every getInstance call returns this one object.
         */
        public static final LocationManager instance = new LocationManager();

        public static LocationManager getInstance() {
            return instance;
        }
    }

    public static LocationManager getInstance() {
        return LocationManagerHolder.getInstance();
    }


    public AMapLocationListener locationCallback;

    public Context appContext;
    public Conversation.ConversationType conversationType;
    public String targetId;
    public ILocationChangedListener locationListener;
    public IMyLocationChangedListener myLocationListener;
    public IRealTimeLocationStateListener stateListener;
    /**
     * Last position of the current user from sharing events, already converted to AMap coordinates
     * when it arrived as a nonzero WGS84 point.
     */
    public LatLng myLatLng;
    public LocationTask locationTask;

    public AMapLocationClient locationClient;
    public AMapLocationClientOption clientOption;
    public AMapLocation lastLocation;
    public AMapLocationInfo locationInfo;

    public void start2(
            Context context,
            Conversation.ConversationType type,
            String id
    ) {

        // Keeps the application context rather than the one passed in. It also serves as the
        // started flag that the notify methods test.
        this.appContext = context.getApplicationContext();

        this.conversationType = type;
        this.targetId = id;

        // Each callback logs its event and forwards it. Joins, quits and status changes also
        // re-read the participant list before notifying.
        RongIMClient.getInstance().addRealTimeLocationListener(conversationType, targetId, new RongIMClient.RealTimeLocationListener() {
            @Override
            public void onError(RealTimeLocationConstant.RealTimeLocationErrorCode errorCode) {
                RLog.d("LocationManager", "RealTimeLocationErrorCode errorCode = " + errorCode);
                stopLocation();
                notifyLocationError(errorCode);
            }

            @Override
            public void onParticipantsJoin(String userId) {
                RLog.d("LocationManager", "onParticipantsJoin userId = " + userId);
                queryParticipants();
                //有用户加入共享
                notifyParticipantJoined(userId);
            }

            @Override
            public void onParticipantsQuit(String userId) {
                RLog.d("LocationManager", "onParticipantsQuit userId = " + userId);
                queryParticipants();
                //有用户退出
                notifyParticipantQuit(userId);
            }

            @Override
            public void onReceiveLocation(double latitude, double longitude, String userId) {
                RLog.d("LocationManager", "onReceiveLocation userId = " + userId
                        + "; latitude = " + latitude
                        + "; longitude = " + longitude);
                // Only the current user's own position is stored in myLatLng; every user's
                // position is forwarded.
                if (userId.equals(RongIMClient.getInstance().getCurrentUserId())) {
                    myLatLng = new LatLng(latitude, longitude);
                }
                notifyLocationChanged(latitude, longitude, userId);
            }

            @Override
            public void onReceiveLocationWithType(double latitude, double longitude, RealTimeLocationType type, String userId) {
                RLog.d("LocationManager",  "onReceiveLocationWithType userId = " + userId + "; latitude = " + latitude + "; longitude = " + longitude + ",type = " + type);
                // Only WGS84 points other than exactly (0.0, 0.0) are converted from GPS to AMap
                // coordinates. A WGS84 (0.0, 0.0) point, or a point of any other type, is
                // forwarded unchanged.
                if (type == RealTimeLocationType.WGS84 && (latitude != 0.0 || longitude !=0.0 )) {//如果是wgs84需要转换为高德坐标系
                    LatLng latLon = new LatLng(latitude, longitude);
                    CoordinateConverter converter  = new CoordinateConverter(appContext);
                    converter.from(CoordinateConverter.CoordType.GPS);
                    converter.coord(latLon);
                    latLon = converter.convert();

                    if (userId.equals(RongIMClient.getInstance().getCurrentUserId())) {
                        myLatLng = new LatLng(latLon.latitude, latLon.longitude);
                    }
                    notifyLocationChanged(latLon.latitude, latLon.longitude, userId);
                } else {
                    if (userId.equals(RongIMClient.getInstance().getCurrentUserId())) {
                        myLatLng = new LatLng(latitude, longitude);
                    }
                    notifyLocationChanged(latitude, longitude, userId);
                }
            }

            @Override
            public void onStatusChange(RealTimeLocationConstant.RealTimeLocationStatus status) {
                RLog.d("LocationManager", "onStatusChange status = " + status.getMessage());
                // The status callback carries no participant list, so the list is read again from
                // the client on every change.
                queryParticipants();
            }
        });

    }

    //启动定位的线程
    public class LocationStartThread extends Thread {
        @Override
        public void run() {
           startAmapLocation();
        }
    }

    /**
     * Synchronized with stopLocation, so a start on a worker thread and a stop from elsewhere do
     * not interleave. Any previous client is stopped, unregistered and destroyed before a new one
     * is built, so repeated calls end with a single active client.
     */
    public final synchronized void startAmapLocation() {
        Logger.d("location");
        if (locationClient != null) {
            locationClient.stopLocation();
            locationClient.unRegisterLocationListener(locationCallback);
            locationClient.onDestroy();
        }
        clientOption = new AMapLocationClientOption();
        // Requests a fix every 60 * 1000 = 60000 ms, that is once a minute.
        clientOption.setInterval(60*1000);
        clientOption.setLocationCacheEnable(false); // 设置是否开启缓存以及优先使用缓存后返回

        // Stored in a field so the later unregister calls pass the same object that was
        // registered.
        locationCallback = location -> {
            onAmapLocation(location);
        };

        // Built with SimulApp's application context, so it does not depend on start2 having set
        // appContext.
        locationClient = new AMapLocationClient(SimulApp.requireAppContext());
        locationClient.setLocationOption(clientOption);
        locationClient.setLocationListener(locationCallback);
        locationClient.startLocation();
    }

    /**
     * Each fix is turned into JSON and parsed into an AMapLocationInfo. That object is cached so a
     * listener set later gets it at once, then sent out.
     */
    private void onAmapLocation(AMapLocation location) {
        lastLocation = location;
        Logger.t("LocationManager").d("location->" + lastLocation.toJson(1).toString());
        locationInfo = JSON.parseObject(lastLocation.toJson(1).toString(), AMapLocationInfo.class);
        Logger.d(locationInfo.getAoiname());
        notifyMyLocationChanged(locationInfo);
    }

    public final void notifyLocationChanged(double latitude, double longitude, String userId) {
        if (appContext != null && locationListener != null) {
            locationListener.onLocationChanged(latitude, longitude, userId);
        }
    }

    public final void notifyMyLocationChanged(AMapLocationInfo locationInfo) {
        if (appContext != null && myLocationListener != null && locationInfo != null) {
            myLocationListener.onMyLocationChanged(locationInfo);
        }
    }

    /**
     * Does nothing until start2 has set appContext, so the stored conversation type and target id
     * are present when the participants are fetched.
     */
    public final void queryParticipants() {
        if (appContext != null && stateListener != null) {
            List<String> participants = RongIMClient.getInstance().getRealTimeLocationParticipants(conversationType, targetId);
            stateListener.onParticipantChanged(participants);
        }
    }

    public final void notifyParticipantJoined(String userId) {
        if (appContext != null && locationListener != null) {
            locationListener.onParticipantJoinSharing(userId);
        }
    }

    public final void notifyParticipantQuit(String userId) {
        if (appContext != null && locationListener != null) {
            locationListener.onParticipantQuitSharing(userId);
        }
    }

    /**
     * The stateListener is told even when appContext is null, unlike in the other notify methods.
     */
    public final void notifyLocationError(RealTimeLocationConstant.RealTimeLocationErrorCode errorCode) {
        if (appContext != null && locationListener != null) {
            locationListener.onError(errorCode);
        }
        if (stateListener != null) {
            stateListener.onErrorException();
        }
    }

    /**
     * A non-null listener starts a fresh AMap client on a new thread and, if a fix is already
     * cached, receives it at once. Passing null only clears the field and leaves any running
     * client on.
     */
    public void setMyLocationListener(IMyLocationChangedListener location) {
        myLocationListener = location;
        if (myLocationListener != null) {
            startLocationThread();
            if (locationInfo != null) {
                myLocationListener.onMyLocationChanged(locationInfo);
            }
        }
    }

    /**
     * Drops the client reference, so the next startAmapLocation builds a new client without
     * stopping this one again.
     */
    public synchronized void stopLocation() {
        if (locationTask != null) {
            locationTask.stopTask();
        }
        if (locationClient != null) {
            locationClient.stopLocation();
            locationClient.unRegisterLocationListener(locationCallback);
            locationClient = null;
        }
    }

    /**
     * Each call makes a new thread; the lock on startAmapLocation keeps overlapping starts from
     * running together.
     */
    public void startLocationThread() {
        LocationStartThread thread = new LocationStartThread();
        thread.start();
    }


    public class LocationTask extends Thread {
        public void stopTask() {
            throw null;
        }
    }

}

// A stand-in for JPush (cn.jpush.android.api.JPushInterface), which no registry here serves.
// Only the members the app calls; push is not rebuilt, so there is no push service to talk to
// and each call has nothing to do.
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {

    public static void stopPush(Context context) {
    }

    public static void deleteAlias(Context context, int sequence) {
    }

    public static void clearAllNotifications(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onResume(Context context) {
    }
}

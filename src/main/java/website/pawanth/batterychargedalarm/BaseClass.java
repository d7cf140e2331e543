/*
 * Application subclass that holds the shared preference file name, its keys and the action strings
 * of the app's internal broadcasts, used by AlarmService and ChargerReceiver.
 */
package website.pawanth.batterychargedalarm;

import android.app.Application;

public class BaseClass extends Application {
    public static final String MY_SHARED_PREF = "SHARED_PREF_MY";
    public static String PREF_RINGTONE_URI = "PREF_RINGTONE_URI";
    public static String PREF_SEC_RING_LEVEL = "PREF_SEC_RING_LEVEL";
    public static final String ACTION_STOP_SERVICE = "SERVICE_KILL";
    public static final String ACTION_STOP_ALARM = "STOP_ALARM";
    public static final String ACTION_SEC_ALARM_CHANGED = "SEC_ALARM_CHANGED";
    public static final String ACTION_POWER_DISCONNECTED = "POWER_DISCONNECTED";
}

/*
 * Runs while the charger is connected and watches battery-changed broadcasts. When the charge
 * reaches full, or a second user-set fraction, it rings the stored or default ringtone.
 * Preferences supply the ringtone URI and that second level. Shutdown runs through a chain of app
 * broadcasts: a power disconnect or focus loss becomes a stop-alarm, which stops playback and
 * sends a stop-service, which shows a toast and calls stopSelf. Playback uses one MediaPlayer,
 * prepared asynchronously, with the service as its listener.
 */
package website.pawanth.batterychargedalarm;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;

public class AlarmService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

    private final String TAG = AlarmService.class.getSimpleName();
    AudioManager mAudioManager;
    SharedPreferences mSharedPref;
    boolean mIsAlreadyPlaying;
    /**
     * Second alarm level as a fraction from 0 to 1, compared with checkBattery; a value of 0 or
     * below leaves only the full-charge alarm active.
     */
    float mSecAlarmLevel;
    String mStrRingUri;
    private BroadcastReceiver mReceiver;
    private MediaPlayer mPlayer;

    void initMusicPlayer() {
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The partial wake lock keeps playback going with the screen off.
        mPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnErrorListener(this);
    }

    /**
     * Reads the sticky battery-changed intent without registering a receiver and returns level
     * divided by scale, e.g. level 85 with scale 100 gives 0.85; with no sticky intent it returns
     * 0/1, which is 0.
     */
    public float checkBattery() {
        IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

        Intent batteryStatus = getApplicationContext().registerReceiver(null, iFilter);

        int level = 0;
        int scale = 1;
        if (batteryStatus != null) {
            level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        }
        return (float) level / scale;
    }


    @Override
    public IBinder onBind(Intent intent) {


        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mSharedPref = getApplicationContext().getSharedPreferences(BaseClass.MY_SHARED_PREF, Context.MODE_PRIVATE);

        mReceiver = new ActionReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BaseClass.ACTION_STOP_SERVICE);
        intentFilter.addAction(BaseClass.ACTION_STOP_ALARM);
        intentFilter.addAction(BaseClass.ACTION_SEC_ALARM_CHANGED);
        intentFilter.addAction(BaseClass.ACTION_POWER_DISCONNECTED);
        registerReceiver(mReceiver, intentFilter);
        // The battery-changed broadcast is sticky, so this receiver also gets the current state
        // soon after registering; it runs on the main thread after onCreate returns, by which time
        // mPlayer exists.
        registerReceiver(mBatInfoReceiver, new IntentFilter(
                Intent.ACTION_BATTERY_CHANGED));

        mPlayer = new MediaPlayer();
        initMusicPlayer();

        mIsAlreadyPlaying = false;
    }

    private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onBatteryChanged();
        }
    };

    private void onBatteryChanged() {
        float batteryLevel = checkBattery();
        // The 0.99 threshold also fires just below a whole charge, e.g. level 199 with scale 200
        // gives 0.995.
        if (batteryLevel == 1 || batteryLevel > .99f)
            playAlarm();

        // Fires only when the computed fraction equals the stored level exactly, e.g. 80/100
        // matching a stored 0.8f.
        if (mSecAlarmLevel > 0 && batteryLevel == mSecAlarmLevel)
            playAlarm();

    }


    @Override
    public void onDestroy() {
        Log.d("SampleDev", "Service onDestroy");
        unregisterReceiver(mReceiver);
        unregisterReceiver(mBatInfoReceiver);

        mPlayer.stop();
        mPlayer.release();
        mPlayer = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent means the system restarted the sticky service, so START_STICKY is returned
        // directly; the second level is read again on every start, including when the charger
        // receiver starts a service that is already running.
        int result = intent == null ? START_STICKY : super.onStartCommand(intent, flags, startId);

        if (mSharedPref.contains(BaseClass.PREF_SEC_RING_LEVEL))
            mSecAlarmLevel = mSharedPref.getFloat(BaseClass.PREF_SEC_RING_LEVEL, -1);

        return result;
    }

    private void secBatteryAlarmChanged() {
        mSecAlarmLevel = mSharedPref.getFloat(BaseClass.PREF_SEC_RING_LEVEL, -0f);
    }

    /**
     * mPlayer is null only after onDestroy; clearing the flag lets a later battery change ring
     * again.
     */
    private void stopAlarm() {
        if (mPlayer != null) {
            mPlayer.stop();
        }
        mAudioManager.abandonAudioFocus(mAudioFocusListener);
        mIsAlreadyPlaying = false;
    }

    private void playAlarm() {
        // Battery broadcasts keep arriving while the alarm rings; this flag makes playAlarm do
        // nothing until stopAlarm clears it.
        if (!mIsAlreadyPlaying) {
            mIsAlreadyPlaying = true;
            mStrRingUri = "";
            if (mSharedPref.contains(BaseClass.PREF_RINGTONE_URI)) {
                mStrRingUri = mSharedPref.getString(BaseClass.PREF_RINGTONE_URI, "");
            }
            Uri ringUri;
            // A missing or empty stored URI falls back to the system default ringtone.
            if (mStrRingUri.equalsIgnoreCase(""))
                ringUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            else
                ringUri = Uri.parse(mStrRingUri);
            play(ringUri);
        }
    }

    /**
     * On permanent focus loss, playback stops and the stop-alarm broadcast runs the usual shutdown
     * chain.
     */
    AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                Log.i(TAG, "Audio Focus gained successfully");

            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                mPlayer.stop();
                sendBroadcast(new Intent(BaseClass.ACTION_STOP_ALARM));
            }
        }
    };

    void play(Uri trackUri) {
        mAudioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_NOTIFICATION, AudioManager.AUDIOFOCUS_GAIN);

        // reset returns the player to the idle state, the only state in which setDataSource is
        // accepted, so a player left stopped or completed can be used again.
        mPlayer.reset();

        try {
            mPlayer.setDataSource(getApplicationContext(), trackUri);
            // Preparation finishes in onPrepared, which starts playback; the activity below is
            // launched even if setting the source failed.
            mPlayer.prepareAsync();
        } catch (IOException e) {
            Log.e(TAG, "Error setting data source ", e);
        }

        Intent intent = new Intent(getBaseContext(), Main2Activity.class);
        // A service context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        sendBroadcast(new Intent(BaseClass.ACTION_STOP_ALARM));
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false makes MediaPlayer call onCompletion, so a playback error also ends the
        // alarm and the service.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mPlayer.start();
    }

    /**
     * Handles the app's own broadcasts; stop-alarm leads into stop-service, so the ringtone and
     * the service end together.
     */
    public class ActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case BaseClass.ACTION_STOP_ALARM:
                    stopAlarm();
                    sendBroadcast(new Intent(BaseClass.ACTION_STOP_SERVICE));
                    break;
                case BaseClass.ACTION_STOP_SERVICE:
                    Toast.makeText(getBaseContext(), "Battery alarm finished!", Toast.LENGTH_SHORT).show();
                    stopSelf();
                    break;
                case BaseClass.ACTION_SEC_ALARM_CHANGED:
                    secBatteryAlarmChanged();
                    break;
                case BaseClass.ACTION_POWER_DISCONNECTED:
                    sendBroadcast(new Intent(BaseClass.ACTION_STOP_ALARM));
                    break;
            }

        }
    }

}

/*
 * Robolectric tests that drive AlarmService with sticky battery broadcasts, power broadcasts and
 * the stop broadcast. Each test then checks the MediaPlayer the service created and whether the
 * service stopped itself. setUp hooks ShadowMediaPlayer's create listener so the latest player
 * lands in player, and it registers the default tone so it can be prepared. Any other URI must be
 * registered with addTone or addException before the service plays it. The helpers are
 * package-level so MainActivityTest can reuse them through its own instance.
 */
package website.pawanth.batterychargedalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AlarmServiceTest {
    /**
     * The tone the service plays when no URI, or an empty one, is stored.
     */
    static final Uri DEFAULT_TONE = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

    final Application app = RuntimeEnvironment.getApplication();
    MediaPlayer player;
    ServiceController<AlarmService> service;

    @Before
    public void setUp() {
        // Each new MediaPlayer overwrites player, so the checks always look at the last one
        // created.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
        addTone(app, DEFAULT_TONE);
    }

    /** The device's part: a tone of one second that prepares at once. */
    static void addTone(Context context, Uri uri) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri), new MediaInfo(1000, 0));
    }

    static void idle() {
        // Runs queued main-looper work, which is where broadcasts reach their receivers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void startService() {
        // Flags 0 and start id 1.
        service = Robolectric.buildService(AlarmService.class).create().startCommand(0, 1);
    }

    void battery(int level) {
        // Sticky, so a receiver registered later still gets the latest level; a scale of 100 makes
        // level equal the percent, e.g. 80 becomes 0.8.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
        idle();
    }

    void storeSecondLevel(float level) {
        // Written straight to the file; a running service picks it up only after
        // ACTION_SEC_ALARM_CHANGED.
        app.getSharedPreferences(BaseClass.MY_SHARED_PREF, 0).edit()
                .putFloat(BaseClass.PREF_SEC_RING_LEVEL, level).apply();
    }

    boolean ringing() {
        return shadowOf(player).getState() == State.STARTED;
    }

    void assertAlarmEnded() {
        // An ended alarm means the player was stopped and the service called stopSelf.
        assertEquals(State.STOPPED, shadowOf(player).getState());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void pluggingInStartsAlarmService() {
        // The service is not started here, so only the app's own power receiver can start it.
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        idle();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AlarmService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void fullChargePlaysDefaultToneOnceAndOpensAlarmScreen() {
        startService();
        battery(99);
        assertFalse(ringing());
        assertNull(shadowOf(app).getNextStartedActivity());

        battery(100);
        assertTrue(ringing());
        assertEquals(DEFAULT_TONE, shadowOf(player).getSourceUri());
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(Main2Activity.class.getName(), screen.getComponent().getClassName());

        // A second full reading neither restarts the tone nor opens another alarm screen.
        battery(100);
        assertTrue(ringing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void toneThatCannotBeOpenedStillOpensAlarmScreenThatStopsIt() {
        Uri gone = Uri.parse("content://media/external/audio/media/404");
        // Makes setDataSource throw for this URI, as for a tone that was deleted.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, gone), new IOException());
        app.getSharedPreferences(BaseClass.MY_SHARED_PREF, 0).edit()
                .putString(BaseClass.PREF_RINGTONE_URI, gone.toString()).apply();
        startService();

        battery(100);
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(Main2Activity.class.getName(), screen.getComponent().getClassName());

        app.sendBroadcast(new Intent(BaseClass.ACTION_STOP_ALARM));
        idle();
        // Only the service is checked, since no tone ever started playing.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void secondLevelRingsAtExactlyItsLevelAndIsRereadOnChange() {
        storeSecondLevel(0.8f);
        startService();
        battery(79);
        // 79 and 81 step over 80 without landing on it, so no alarm rings: the second level needs
        // an exact match.
        battery(81);
        assertFalse(ringing());

        // A level of 0 turns the second alarm off even when the battery hits 80.
        storeSecondLevel(0f);
        app.sendBroadcast(new Intent(BaseClass.ACTION_SEC_ALARM_CHANGED));
        battery(80);
        assertFalse(ringing());

        storeSecondLevel(0.8f);
        app.sendBroadcast(new Intent(BaseClass.ACTION_SEC_ALARM_CHANGED));
        battery(80);
        assertTrue(ringing());
    }

    @Test
    public void stopOnAlarmScreenStopsToneAndService() {
        startService();
        battery(100);
        // The screen is built from the very intent the service started.
        Main2Activity screen = Robolectric
                .buildActivity(Main2Activity.class, shadowOf(app).getNextStartedActivity()).setup().get();

        screen.findViewById(R.id.stop_alarm).performClick();
        idle();

        assertAlarmEnded();
        assertTrue(ShadowToast.showedToast("Battery alarm finished!"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void unpluggingEndsRingingAlarm() {
        startService();
        battery(100);

        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        idle();

        assertAlarmEnded();
    }

    @Test
    public void toneThatCompletesEndsAlarm() {
        startService();
        battery(100);

        // Two seconds of looper time let the one-second tone play to its end and fire completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertAlarmEnded();
    }

    @Test
    public void toneErrorEndsAlarm() {
        startService();
        battery(100);

        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        idle();

        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void audioFocusLossEndsAlarm() {
        startService();
        battery(100);
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

        // Calls the listener from the focus request the service made, as the system would on a
        // permanent loss.
        shadowOf(audioManager).getLastAudioFocusRequest().listener
                .onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        idle();

        assertAlarmEnded();
    }
}

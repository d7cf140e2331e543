/*
 * Robolectric tests for MainActivity that reuse AlarmServiceTest's helpers through a field
 * instance. A tone picked or a level set on the screen is checked against the player that the
 * service really creates. open() builds the activity afresh, so preferences and installed packages
 * must be set before it is called. pickTone clicks the tone row and answers the picker with a
 * chosen result code and URI. appGrid installs one listed package before opening, so the grid has
 * an app to leave out.
 */
package website.pawanth.batterychargedalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Its helpers run the service and the battery as the alarm tests do. */
    final AlarmServiceTest alarm = new AlarmServiceTest();
    /**
     * The same preferences file the activity writes and the service reads.
     */
    final SharedPreferences prefs = alarm.app.getSharedPreferences(BaseClass.MY_SHARED_PREF, 0);
    MainActivity activity;

    @Before
    public void setUp() {
        // JUnit runs only this class's @Before, so the helper's setup must be called by hand to
        // hook the player and add the default tone.
        alarm.setUp();
    }

    void open() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    void pickTone(int resultCode, Uri picked) {
        activity.findViewById(R.id.alarm_tone).performClick();
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Confirms the click asked for the ringtone picker before faking its answer.
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, request.intent.getAction());
        // Delivers the result to onActivityResult with the request code the activity used; a null
        // picked stands for the picker's "None".
        shadowOf(activity).receiveResult(request.intent, resultCode,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
    }

    GridView appGrid() {
        PackageInfo installed = new PackageInfo();
        // A listed app, now installed, so the grid should hide it.
        installed.packageName = "example.samplestudio.musicofftimer";
        shadowOf(alarm.app.getPackageManager()).installPackage(installed);
        open();
        return (GridView) activity.findViewById(R.id.grid_container);
    }

    @Test
    public void pickedToneIsSavedAndPlayed() {
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        AlarmServiceTest.addTone(alarm.app, tone);
        open();
        pickTone(Activity.RESULT_OK, tone);
        assertEquals(tone.toString(), prefs.getString(BaseClass.PREF_RINGTONE_URI, null));

        alarm.startService();
        alarm.battery(100);
        assertEquals(tone, shadowOf(alarm.player).getSourceUri());
    }

    @Test
    public void noneSavesEmptyAndCancelKeepsThePick() {
        open();
        pickTone(Activity.RESULT_OK, null);
        assertEquals("", prefs.getString(BaseClass.PREF_RINGTONE_URI, null));

        // Even with a URI in the data, a cancelled result must leave the earlier "" in place.
        pickTone(Activity.RESULT_CANCELED, Uri.parse("content://media/internal/audio/media/7"));
        assertEquals("", prefs.getString(BaseClass.PREF_RINGTONE_URI, null));
    }

    @Test
    public void secondLevelSetOnSeekBarIsSavedAndRingsInRunningService() {
        // Stored before the service starts and the screen opens, so the bar shows 30 and the
        // service begins with 0.3.
        alarm.storeSecondLevel(0.3f);
        alarm.startService();
        open();
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.sec_level);
        assertEquals(30, seekBar.getProgress());

        seekBar.setProgress(80);
        // setProgress does not call onStopTrackingTouch, so the test calls it as a user's release
        // would.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        // Lets the changed broadcast reach the running service before the battery reading.
        AlarmServiceTest.idle();

        assertEquals(0.8f, prefs.getFloat(BaseClass.PREF_SEC_RING_LEVEL, 0), 0);
        assertEquals("Second alarm at 80%",
                ((TextView) activity.findViewById(R.id.sec_level_text)).getText().toString());
        alarm.battery(80);
        assertTrue(alarm.ringing());
    }

    @Test
    public void gridShowsListedAppsThatAreNotInstalled() {
        GridView grid = appGrid();

        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            TextView title = (TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.grid_item_text);
            titles.add(title.getText().toString());
        }
        // Seven apps remain once the installed one is left out.
        assertEquals(7, titles.size());
        assertTrue(titles.contains("Network Switch"));
        assertFalse(titles.contains("Stop music"));

        // A recycled cell is bound to its new position, icon and title both.
        View cell = grid.getAdapter().getView(0, null, grid);
        // Passing the first cell back as convertView makes the adapter rebind it to position 1.
        grid.getAdapter().getView(1, cell, grid);
        assertEquals("Toss Coin, Roll Dice", ((TextView) cell.findViewById(R.id.grid_item_text)).getText());
        ImageView icon = (ImageView) cell.findViewById(R.id.grid_item_image);
        assertEquals(R.drawable.toss_coin_dice, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void tappingAppOpensItsStorePage() {
        GridView grid = appGrid();

        // Position 1 is the coin and dice app, as the recycled cell check above shows.
        grid.performItemClick(null, 1, 1);

        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=example.sampledev.toss_coin_dice",
                store.getDataString());
    }
}

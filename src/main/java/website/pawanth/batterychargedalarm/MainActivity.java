/*
 * Lets the user choose the alarm tone and the second alarm level, and hosts AppFragment in
 * app_container. Both settings go into the shared preferences file that AlarmService reads. The
 * tone goes through the system ringtone picker, and its answer comes back in onActivityResult. The
 * level comes from a 0–100 seek bar and is saved as a fraction only when the user lets go,
 * followed by a broadcast so a running service rereads it.
 */
package website.pawanth.batterychargedalarm;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Launcher screen: picks the alarm tone, sets the second alarm level and hosts AppFragment.
 */
public class MainActivity extends FragmentActivity {

    /**
     * Request code that onActivityResult checks, so it ignores results from any other started
     * activity.
     */
    private static final int REQUEST_RINGTONE = 1;
    SharedPreferences mSharedPref;
    TextView mSecLevelText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mSharedPref = getSharedPreferences(BaseClass.MY_SHARED_PREF, MODE_PRIVATE);

        findViewById(R.id.alarm_tone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                // Limits the picker to ringtones, the same type whose default the service falls
                // back to.
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
                startActivityForResult(intent, REQUEST_RINGTONE);
            }
        });

        mSecLevelText = findViewById(R.id.sec_level_text);
        SeekBar secLevel = findViewById(R.id.sec_level);
        secLevel.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label follows the thumb while dragging, but nothing is saved until
                // onStopTrackingTouch.
                showSecLevel(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // The level is stored as a fraction, 0.8 for 80%, which AlarmService compares with
            // level / scale; 0 turns the second alarm off.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mSharedPref.edit().putFloat(BaseClass.PREF_SEC_RING_LEVEL, seekBar.getProgress() / 100f).apply();
                // Without this broadcast a running service keeps the old level until it is
                // restarted.
                sendBroadcast(new Intent(BaseClass.ACTION_SEC_ALARM_CHANGED));
            }
        });
        // Math.round undoes float error when converting back, e.g. a stored 0.3f times 100 is just
        // over 30 and rounds to 30; with nothing stored the default 0 means off.
        int progress = Math.round(mSharedPref.getFloat(BaseClass.PREF_SEC_RING_LEVEL, 0) * 100);
        secLevel.setProgress(progress);
        // Called directly because setProgress does not notify the listener when the value is
        // unchanged, e.g. 0 on a fresh bar, so the label would stay blank.
        showSecLevel(progress);

        // On recreation the fragment manager restores AppFragment itself; adding it again would
        // stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.app_container, AppFragment.newInstance(null, null))
                    .commit();
        }
    }

    void showSecLevel(int progress) {
        // For example, progress 80 gives "Second alarm at 80%", while 0 shows the off text instead
        // of "0%".
        mSecLevelText.setText(progress == 0 ? getString(R.string.sec_level_off)
                : getString(R.string.sec_level, progress));
    }

    /**
     * "None" returns no URI, saved as "", which AlarmService plays as the default ringtone.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick leaves the stored tone unchanged.
        if (requestCode == REQUEST_RINGTONE && resultCode == RESULT_OK) {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            mSharedPref.edit().putString(BaseClass.PREF_RINGTONE_URI, uri == null ? "" : uri.toString()).apply();
        }
    }
}

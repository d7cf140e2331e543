/*
 * Reacts to the system's power-connected and power-disconnected broadcasts: connecting starts
 * AlarmService, and disconnecting sends the event again as the app's own action, which the running
 * service turns into a stop-alarm and its own shutdown.
 */
package website.pawanth.batterychargedalarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

public class ChargerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String iAction = intent.getAction();
        if (iAction.equalsIgnoreCase(Intent.ACTION_POWER_CONNECTED)) {
            Intent myIntent = new Intent(context, AlarmService.class);
            // If the service is already running, this only delivers onStartCommand, which reads
            // the second alarm level again.
            context.startService(myIntent);
        } else if (iAction.equalsIgnoreCase(Intent.ACTION_POWER_DISCONNECTED)) {
            context.sendBroadcast(new Intent(BaseClass.ACTION_POWER_DISCONNECTED));

            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            am.requestAudioFocus(null, AudioManager.STREAM_ALARM, AudioManager.AUDIOFOCUS_GAIN);
            am.abandonAudioFocus(null);
        }
    }
}

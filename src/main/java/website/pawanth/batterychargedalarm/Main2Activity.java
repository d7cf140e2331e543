/*
 * Shows the alarm screen; tapping the stop button broadcasts ACTION_STOP_ALARM so the running
 * service can end the alarm, then closes this screen.
 */
package website.pawanth.batterychargedalarm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * The alarm screen that AlarmService opens while the tone plays. Its Stop button asks the service
 * to stop the alarm.
 */
public class Main2Activity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);

        findViewById(R.id.stop_alarm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendBroadcast(new Intent(BaseClass.ACTION_STOP_ALARM));
                // The screen closes at once and does not wait for the service to confirm the alarm
                // stopped.
                finish();
            }
        });
    }
}

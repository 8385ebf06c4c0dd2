/*
 * Starts TechoLiteStartupService with the action STARTFOREGROUND_ACTION whenever a broadcast
 * reaches this receiver.
 */
package org.fenrinix.techolite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class StartupReceiver extends BroadcastReceiver {

    public StartupReceiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Intent serviceIntent = new Intent(context, TechoLiteStartupService.class);
        serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        serviceIntent.setAction("STARTFOREGROUND_ACTION");

        // N_MR1 is API 25, so from API 26 the foreground variant is used, and the service must
        // then call startForeground within a short time.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            Log.d("TECHOLITE", "startForegroundService");
            context.startForegroundService(serviceIntent);
        } else {
            Log.d("TECHOLITE", "startService");
            context.startService(serviceIntent);
        }

    }
}

/*
 * Reacts to a broadcast by loading the shared Configuration with the receiver's context. Then, if
 * Settings.shouldAutoboot returns true, it shows a toast and sets an AlarmManager alarm that
 * launches the player activity CASTMILL_AUTOSTART_TIMEOUT milliseconds later.
 */
package com.evbenor;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

public class BootUpReceiver extends BroadcastReceiver {

  private static final String TAG = "BootUpReceiver";


  @Override
  public void onReceive(Context context, Intent intent) {
    // Called first so the singleton is built from this context; startApp later calls the
    // no-argument getInstance, which then returns this same instance.
    Configuration.getInstance(context);

    Log.d(TAG,"BootUpReceiver");

    Settings settings = Settings.getInstance(context);
    if (settings.shouldAutoboot()) {
        startApp(context);
    }
  }


  private void startApp(Context context) {
    Log.d(TAG, "startApp");
    Toast.makeText(context, "Starting Player in a few seconds", Toast.LENGTH_LONG).show();
    Intent intent = new Intent(context, CastmillPlayer.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
    AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    // An RTC alarm runs on wall-clock time; with a timeout of 5000 the activity starts about five
    // seconds after this call, in a new task because the caller is not an activity.
    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + (Configuration.getInstance().CASTMILL_AUTOSTART_TIMEOUT), pendingIntent);
  }
}

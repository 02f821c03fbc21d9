/*
 * Starts HypervisionService each time it receives a broadcast, without inspecting the intent.
 */
package com.evbenor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class HypervisionBroadcastReceiver extends BroadcastReceiver {


  @Override
  public void onReceive(Context context, Intent intent) {
      Log.d("HypervisionBroadcastReceiver","Hypervision stopped, restarting...");
      context.startService(new Intent(context, HypervisionService.class));
  }

}

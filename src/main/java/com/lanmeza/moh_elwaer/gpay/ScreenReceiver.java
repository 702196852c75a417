package com.lanmeza.moh_elwaer.gpay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives screen broadcasts. wasScreenOn starts true and is not changed in this class.
 */
public class ScreenReceiver extends BroadcastReceiver {
  
  public static boolean wasScreenOn = true;
  
  @Override
  public void onReceive(Context mainContext, Intent intent) {
    // The screen state is checked but not acted upon.
    intent.getAction().equals(Intent.ACTION_SCREEN_OFF);
  }
}

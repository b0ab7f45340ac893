/*
 * Passes whatever broadcast this receiver gets on to CloudHelper.onBootCompleted, after writing a
 * debug log line.
 */
package com.selnevik.egoTimer.Cloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.selnevik.egoTimer.CloudHelper;

public class BootReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
   Log.d("D", "XXX BOOT RECEIVED");

   new CloudHelper(context).onBootCompleted();
  }
}

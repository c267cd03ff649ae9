/*
 * Handles one broadcast in three steps: sets the static BUCALocationService.TIME_MODE back to 0,
 * stops that service, then sends the plain LOCATION_STOPPED_SERVICE action that other receivers
 * listen for.
 */
package com.symerio.buca;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Target of the alarm that SettingsActivity sets when sharing starts: ends the sharing when its
 * hours are over and tells Settings, which unticks its hour boxes.
 */
public class LocationStopReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		BUCALocationService.TIME_MODE = 0;
		context.stopService(new Intent(context, BUCALocationService.class));
		context.sendBroadcast(new Intent("LOCATION_STOPPED_SERVICE"));
	}
}

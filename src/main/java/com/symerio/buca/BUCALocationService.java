/*
 * Posts the device's location to the server while sharing is on. onStartCommand registers for
 * updates from every enabled provider and first sends each provider's last known location. Every
 * location goes through onLocationChanged, which posts the stored email with latitude and
 * longitude on an AsyncTask. onDestroy resets TIME_MODE and unregisters, so stopping the service
 * ends the reporting.
 */
package com.symerio.buca;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.symerio.buca.util.HttpRequests;

import java.io.IOException;

/**
 * Runs while the user shares his profiles with people near by (SettingsActivity starts it for 1, 4
 * or 8 hours) and posts the device's location to the server each time it changes.
 */
public class BUCALocationService extends Service implements LocationListener {

	/**
	 * Hours of sharing chosen in Settings: 0 when sharing is off, else 1, 4 or 8.
	 */
	public static int TIME_MODE = 0;

	private LocationManager locationManager;
	private SharedPreferences pref;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		// Removing first keeps a repeated start from registering this listener twice for a
		// provider.
		locationManager.removeUpdates(this);
		for (String provider : locationManager.getProviders(true)) {
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null) {
				onLocationChanged(location);
			}
			// Updates arrive at most once every 60000 ms and only after a move of at least 50 m.
			locationManager.requestLocationUpdates(provider, 60000, 50, this);
		}
		// START_STICKY asks the system to restart the service if it is killed.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Sharing reads as off whenever the service ends, however it was stopped.
		TIME_MODE = 0;
		if (locationManager != null) {
			locationManager.removeUpdates(this);
		}
	}

	@Override
	public void onLocationChanged(final Location location) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					// Each location is one request. A failure is only logged, and the next
					// location tries again.
					new HttpRequests().onUpdateLocation(pref.getString("email", ""),
							String.valueOf(location.getLatitude()),
							String.valueOf(location.getLongitude()));
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}
		}.execute();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}

/*
 * Tracks the newest location reported by the GPS and network providers. The constructor seeds it
 * from each provider's last known fix and then subscribes to updates with no minimum time or
 * distance. Callers read getLocation and call removeListener to stop the updates.
 */
package kr.or.zenlenia;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

// GPS 와 네트워크 위치를 듣고, 가장 최근 위치를 알려준다
public class LoadGPS implements LocationListener {

	private LocationManager manager;
	private Location location;

	public LoadGPS(Activity activity) {
		manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			try {
				onLocationChanged(manager.getLastKnownLocation(provider));
				manager.requestLocationUpdates(provider, 0, 0, this);
			} catch (Exception e) {
				Log.i("fred", "LoadGPS:" + provider, e);
			}
		}
	}

	public Location getLocation() {
		return location;
	}

	public void removeListener() {
		manager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location loc) {
		// Keeps whichever fix has the later timestamp, so an old last-known fix cannot replace a
		// newer one. On equal times the incoming fix wins, and a null fix is ignored.
		if (loc != null && (location == null || loc.getTime() >= location.getTime())) location = loc;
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

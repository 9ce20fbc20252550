/*
 * A single shared listener whose network updates are switched on or off after every register,
 * unregister or pause, by comparing the registered and paused sets. Each update replaces the
 * stored position. Until one arrives, getPosition falls back to the provider's last known fix.
 */
package com.jalvedex.core;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

/**
 * Takes location updates from the network provider while a registered user is not paused, and
 * keeps the last known position.
 */
public final class LocationService implements LocationListener {

	private static final LocationService instance = new LocationService();

	private final Set<Object> registered = new HashSet<Object>();
	private final Set<Object> paused = new HashSet<Object>();
	private Location position = null;

	public static LocationService getInstance() {
		return instance;
	}

	/**
	 * Registering a paused user resumes it, and registering twice adds nothing more.
	 */
	public synchronized void register(Object user) {
		registered.add(user);
		paused.remove(user);
		update();
	}

	public synchronized void unregister(Object user) {
		registered.remove(user);
		paused.remove(user);
		update();
	}

	/**
	 * A user that is not registered is ignored, so paused stays a subset of registered and the
	 * size comparison in update holds.
	 */
	public synchronized void pause(Object user) {
		if (registered.contains(user)) {
			paused.add(user);
		}
		update();
	}

	public synchronized Location getPosition() {
		if (position == null) {
			return locationManager().getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		return position;
	}

	@Override
	public synchronized void onLocationChanged(Location location) {
		position = location;
	}

	private void update() {
		// Updates run while at least one registered user is unpaused: 3 registered with 2 paused
		// keeps them on, while 2 with 2 stops them. Callbacks arrive on the main looper with no
		// minimum time or distance.
		if (registered.size() > paused.size()) {
			locationManager().requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this, Looper.getMainLooper());
		} else {
			locationManager().removeUpdates(this);
		}
	}

	private LocationManager locationManager() {
		return (LocationManager) ResourceStrings.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
	}
}

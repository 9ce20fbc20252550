// Stand-in for Google Maps v1 (outside code, served by no registry): the my-location overlay. While
// enabled it takes fixes from the network provider; the first fix runs the runnables queued for it.
package com.google.android.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class MyLocationOverlay extends Overlay implements LocationListener
{
	private final LocationManager locationManager;
	private final MapView mapView;
	private final List<Runnable> firstFixRunnables = new ArrayList<Runnable>();
	private Location lastFix = null;
	private boolean enabled = false;

	public MyLocationOverlay(Context context, MapView mapView)
	{
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.mapView = mapView;
	}

	public boolean enableMyLocation()
	{
		if (!enabled && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
		{
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this, Looper.getMainLooper());
			enabled = true;
		}
		return enabled;
	}

	public void disableMyLocation()
	{
		locationManager.removeUpdates(this);
		enabled = false;
	}

	public boolean isMyLocationEnabled()
	{
		return enabled;
	}

	/**
	 * No compass is drawn here, so there is none to turn off.
	 */
	public void disableCompass()
	{
	}

	public boolean runOnFirstFix(Runnable runnable)
	{
		if (lastFix != null)
		{
			runnable.run();
			return true;
		}
		firstFixRunnables.add(runnable);
		return false;
	}

	public GeoPoint getMyLocation()
	{
		if (lastFix == null)
			return null;
		return new GeoPoint((int) (lastFix.getLatitude() * 1e6), (int) (lastFix.getLongitude() * 1e6));
	}

	@Override
	public void onLocationChanged(Location location)
	{
		boolean first = lastFix == null;
		lastFix = location;
		mapView.invalidate();
		if (first)
		{
			for (Runnable runnable : firstFixRunnables)
				runnable.run();
			firstFixRunnables.clear();
		}
	}
}

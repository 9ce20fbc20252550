/*
 * Subclasses the maps library's MyLocationOverlay unchanged, passing context and map view straight
 * to its constructor.
 */
package com.jalvedex.core;

import android.content.Context;

import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

/**
 * The map's my-location overlay.
 */
public class MapLocationOverlay extends MyLocationOverlay {

	public MapLocationOverlay(Context context, MapView mapView) {
		super(context, mapView);
	}
}

// Stand-in for Google Maps v1 (outside code, served by no registry): moves and zooms its MapView.
package com.google.android.maps;

public class MapController
{
	private final MapView mapView;

	MapController(MapView mapView)
	{
		this.mapView = mapView;
	}

	public void animateTo(GeoPoint point)
	{
		if (point != null)
		{
			mapView.center = point;
			mapView.invalidate();
		}
	}

	public int setZoom(int zoomLevel)
	{
		mapView.zoom = Math.max(1, Math.min(21, zoomLevel));
		mapView.invalidate();
		return mapView.zoom;
	}
}

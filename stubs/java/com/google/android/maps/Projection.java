// Stand-in for Google Maps v1 (outside code, served by no registry): a plain linear projection around
// the map's centre, 256 pixels for the whole world at zoom 0, doubling at each zoom level.
package com.google.android.maps;

import android.graphics.Point;

public class Projection
{
	private final MapView mapView;

	Projection(MapView mapView)
	{
		this.mapView = mapView;
	}

	public Point toPixels(GeoPoint point, Point out)
	{
		if (out == null)
			out = new Point();
		double pixelsPerE6 = 256.0 * Math.pow(2, mapView.zoom) / 360e6;
		out.x = mapView.getWidth() / 2 + (int) Math.round((point.getLongitudeE6() - mapView.center.getLongitudeE6()) * pixelsPerE6);
		out.y = mapView.getHeight() / 2 - (int) Math.round((point.getLatitudeE6() - mapView.center.getLatitudeE6()) * pixelsPerE6);
		return out;
	}
}

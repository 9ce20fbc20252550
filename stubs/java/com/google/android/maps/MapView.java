// Stand-in for Google Maps v1 (outside code, served by no registry; a map renderer is not rebuilt):
// a ViewGroup with a centre and a zoom that draws its overlays over a plain background.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup
{
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Projection projection = new Projection(this);

	public MapView(Context context, String apiKey)
	{
		super(context);
		setWillNotDraw(false);
		setBackgroundColor(Color.rgb(0xe5, 0xe3, 0xdf));
	}

	public List<Overlay> getOverlays()
	{
		return overlays;
	}

	public MapController getController()
	{
		return controller;
	}

	public Projection getProjection()
	{
		return projection;
	}

	public GeoPoint getMapCenter()
	{
		return center;
	}

	public int getZoomLevel()
	{
		return zoom;
	}

	public void setBuiltInZoomControls(boolean on)
	{
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		long when = getDrawingTime();
		for (Overlay overlay : new ArrayList<Overlay>(overlays))
			overlay.draw(canvas, this, false, when);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
	}
}

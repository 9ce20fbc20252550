/*
 * Shows a Google Maps MapView inside the top web view at a given pixel rectangle, with a
 * my-location overlay and marker overlays placed at integer microdegree coordinates. showMap
 * creates the map on first use, or clears it back to the location overlay on later calls, then
 * registers with LocationService and centers on the last known position. addOverlay, removeOverlay
 * and hideMap use mapView without a null check, so they expect showMap to have run first.
 * stopLocation either pauses location updates or unregisters and removes the map.
 */
package com.jalvedex.web;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.jalvedex.core.ResourceIds;
import com.jalvedex.core.AppConfig;
import com.jalvedex.core.LocationService;
import com.jalvedex.core.MapLocationOverlay;
import com.jalvedex.core.Log2;
import com.jalvedex.core.UrlUtils;
import com.jalvedex.core.AppWebView;
import com.jalvedex.core.NetworkResponse;
import com.jalvedex.core.NetworkRequest;
import com.jalvedex.core.ContentUrlUtil;
import com.jalvedex.core.MapOverlayHandle;
import com.jalvedex.core.MainHandler;
import com.jalvedex.core.WebResources;
import com.jalvedex.core.ResourceStrings;

import java.net.URL;
import java.util.List;

public class WebViewMapController extends WebViewController {
    /**
     * Created once in showMap and placed first in the overlay list each time showMap runs.
     */
    MapLocationOverlay myLocationOverlay;
    /**
     * Null until the first showMap; animateTo and resumeMylocation return early while it is null.
     */
    MapView mapView = null;

    /**
     * Gets its thumbnail in the constructor, either directly from a content URL or the bitmap
     * cache, or later through a NetworkRequest whose reply arrives in connectionFinished.
     */
    final class MarkerOverlay
            extends Overlay
            implements NetworkResponse.ResponseListener, MapOverlayHandle {
        private Bitmap headerBitmap;
        private Bitmap myLocationBitmap;
        private WebViewMapController owner;
        private Bitmap contentBitmap = null;
        private GeoPoint point;
        private int count;
        /**
         * The pending request; connectionFinished matches replies against it and clears it once
         * the bitmap arrives.
         */
        private NetworkRequest request;

        public MarkerOverlay(GeoPoint geoPoint,
                             String imageUrl, int count) {
            this.owner = WebViewMapController.this;
            this.point = geoPoint;
            this.count = count;
            if (ContentUrlUtil.isContentUrl(imageUrl)) {
                contentBitmap = MainHandler.bitmapFromFD(WebResources.getWebCache()
                        .fdFromContentUrl(imageUrl));
            } else {
                Bitmap cachedBitmap = NetworkResponse
                        .getCachedBitmap(imageUrl);
                if (cachedBitmap == null) {
                    URL url = UrlUtils.createURL(imageUrl);
                    // If no URL can be built, no request is made and the marker never gets a
                    // thumbnail.
                    if (url != null) {
                        request = new NetworkRequest(url, true);
                        request.setRequireSid(false);
                        request.setDelegate(this);
                        request.start(false);
                    }
                } else {
                    contentBitmap = cachedBitmap;
                }
            }
        }

        /**
         * On failure the thumbnail stays null, so draw keeps showing the count label or the
         * location icon.
         */
        @Override
        public final void connectionFailed(NetworkResponse response,
                                           int code) {
        }

        @Override
        public final void connectionFinished(NetworkResponse response) {
            // Replies for any other request are ignored, and so is a second reply after request
            // has been cleared.
            if (response.getRequest() != request) {
                return;
            }
            try {
                request = null;
                contentBitmap = response.getBitmap();
                // Invalidating the map makes draw run again, this time with the new thumbnail.
                owner.mapView.invalidate();
            } catch (Exception e) {
                Log2.w("Failed to execute bitmap callback: %s", e);
            }
        }

        // Draws the marker with its thumbnail, with a "count+" label, or as a plain location icon
        public final boolean draw(Canvas canvas, MapView view,
                                  boolean shadow, long when) {
            super.draw(canvas, view, shadow);
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            paint.setTextSize(22.0F);
            Point screenPoint = new Point();
            // Converts the geo point to screen pixels for the current projection and zoom.
            view.getProjection().toPixels(this.point, screenPoint);
            // The point and all the offsets below go through MainHandler.rp in the same way.
            int x = MainHandler.rp(screenPoint.x);
            int y = MainHandler.rp(screenPoint.y);
            int halfWidth = MainHandler.rp(23);
            int height = MainHandler.rp(56);
            int padLeft = MainHandler.rp(4);
            int padSide = MainHandler.rp(5);
            int tailHeight = MainHandler.rp(10);
            int padBottom = MainHandler.rp(5);
            // Decoded on the first draw and reused for every later frame.
            if (headerBitmap == null) {
                this.headerBitmap = BitmapFactory
                        .decodeResource(ResourceStrings
                                        .getApplicationContext()
                                        .getResources(),
                                ResourceIds.drawableID("lbs_header")
                        );
            }
            if (contentBitmap != null) {
                // The header spans x ± halfWidth and runs from y − height down to y, so its bottom
                // edge sits on the point; the thumbnail is inset by padLeft on the left, padSide
                // on the top and right, and tailHeight plus padBottom at the bottom.
                canvas.drawBitmap(headerBitmap, null, new Rect(x - halfWidth,
                        y - height, x + halfWidth, y), null);
                canvas.drawBitmap(
                        contentBitmap,
                        null,
                        new Rect(x - halfWidth + padLeft, y - height + padSide, x + halfWidth - padSide, y - tailHeight
                                - padBottom), null);
            } else {
                if (count > 1) {
                    canvas.drawBitmap(headerBitmap, null, new Rect(x - halfWidth,
                            y - height, x + halfWidth, y), null);
                    // A count of 5 draws the text 5+ inside the header.
                    canvas.drawText(count + "+", x - halfWidth + MainHandler.rp(10), y - MainHandler.rp(33),
                            paint);
                } else {
                    if (myLocationBitmap == null) {
                        myLocationBitmap = BitmapFactory.decodeResource(
                                ResourceStrings.getApplicationContext()
                                        .getResources(),
                                ResourceIds.drawableID("mylocation"));
                    }
                    // Centers the icon on the point by moving it left and up by half its width and
                    // height after MainHandler.rp.
                    canvas.drawBitmap(myLocationBitmap, x
                            - MainHandler.rp(myLocationBitmap.getWidth()) / 2,
                            y - MainHandler.rp(myLocationBitmap.getHeight())
                                    / 2, null);
                }
            }
            return true;
        }
    }

    @Override
    public MarkerOverlay addOverlay(int latE6, int lngE6, String thumbnail,
                                    int count) {
        // GeoPoint takes integer microdegrees, which are degrees times one million.
        GeoPoint point = new GeoPoint(latE6, lngE6);
        MarkerOverlay overlay = new MarkerOverlay(point,
                thumbnail, count);
        // Markers are appended after the location overlay, which shifts their indices for
        // removeOverlay.
        mapView.getOverlays().add(overlay);
        mapView.invalidate();
        return overlay;
    }

    @Override
    public void animateTo(int latE6, int lngE6) {
        if (mapView == null)
            return;
        GeoPoint point = new GeoPoint(latE6, lngE6);
        mapView.getController().animateTo(point);
        // Zoom 17 matches the level that showMap sets.
        mapView.getController().setZoom(17);
    }

    @Override
    public boolean canStartGPS() {
        // Checks only the network location provider, not GPS.
        return ((LocationManager) ResourceStrings
                .getApplicationContext().getSystemService(Context.LOCATION_SERVICE))
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    @Override
    public void hideMap() {
        // Detaches the map from its parent but keeps the map and its overlays for the next
        // showMap.
        MainHandler.removeFromSuperView(mapView);
    }

    /**
     * The index counts every overlay, including the location overlay that showMap puts first, so
     * the first marker added is index 1; an out-of-range index returns false.
     */
    public boolean removeOverlay(int index) {
        List<Overlay> overlays = mapView.getOverlays();
        boolean removed = false;
        if ((index >= 0) && (index < overlays.size())) {
            overlays.remove(index);
            mapView.invalidate();
            removed = true;
        }
        return removed;
    }

    public void resumeMylocation() {
        if (mapView == null)
            return;
        myLocationOverlay.enableMyLocation();
    }

    @Override
    public void showMap(final int x, final int y, int width, int height) {
        // Registers on every call, including repeat calls where the map already exists.
        LocationService.getInstance().register(this);
        if (mapView == null) {
            this.mapView = new MapView(getOwnerActivity(), AppConfig.getInstance().mapsApiKey);
            mapView.setEnabled(true);
            mapView.setClickable(true);
            mapView.setBuiltInZoomControls(true);
            this.myLocationOverlay = new MapLocationOverlay(getOwnerActivity(), this.mapView);
            mapView.getOverlays().add(this.myLocationOverlay);
            // Once the overlay gets its first fix, the map pans to that location, and the move is
            // run through MainHandler.runInHandlerThread.
            this.myLocationOverlay.runOnFirstFix(new Runnable() {
                @Override
                public final void run() {
                    MainHandler.runInHandlerThread(new Runnable() {
                        @Override
                        public final void run() {
                            mapView
                                    .getController()
                                    .animateTo(myLocationOverlay.getMyLocation());
                        }
                    });
                }
            });
        } else {
            // A later call drops every marker, keeps only the location overlay and detaches the
            // map, so it can be added to the current top web view again.
            List<Overlay> overlays = mapView.getOverlays();
            overlays.clear();
            overlays.add(this.myLocationOverlay);
            MainHandler.removeFromSuperView(mapView);
        }
        mapView.invalidate();
        resumeMylocation();
        // Places the map at x, y with the given width and height in the owner activity's layout.
        mapView.setLayoutParams(MainHandler.rawAbsoluteLayoutParams(
                getOwnerActivity(), width, height, x, y));
        AppWebView topWebView = getTopWebView();
        // With no top web view, the map is set up but not shown.
        if (topWebView != null)
            topWebView.addView(mapView);
        Location position = LocationService.getInstance().getPosition();
        if (position != null) {
            // Multiplies degrees by 1,000,000 and truncates, so a latitude of 48.8584 becomes
            // 48858400.
            GeoPoint point = new GeoPoint(
                    (int) (position.getLatitude() * 1000000.0D),
                    (int) (position.getLongitude() * 1000000.0D));
            mapView.getController().animateTo(point);
        }
        // The zoom is set even when no position is known yet.
        mapView.getController().setZoom(17);
    }

    @Override
    public void stopLocation(boolean remove) {
        // Location and compass updates are turned off only if the map was created.
        if (mapView != null) {
            myLocationOverlay.disableMyLocation();
            myLocationOverlay.disableCompass();
            if (remove) {
                mapView.getOverlays().clear();
                MainHandler.removeFromSuperView(mapView);
            }
        }
        // With remove true the map is cleared and the controller unregisters from LocationService;
        // with false the map stays and the registration is only paused.
        if (remove) {
            LocationService.getInstance().unregister(this);
        } else {
            LocationService.getInstance().pause(this);
        }
    }
}

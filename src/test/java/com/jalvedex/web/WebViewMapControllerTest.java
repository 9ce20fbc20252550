/*
 * Robolectric tests for WebViewMapController, which places a map view inside an AppWebView,
 * centres it, adds thumbnail markers and follows the device location. setUp grants location
 * permissions and builds an activity holding the web view. It also gives the network provider a
 * last known position of 51.5, -0.125, which the map later centres on. tearDown calls
 * stopLocation(true), so each test ends with the map detached and its listener removed. Markers
 * are checked by reading their contentBitmap field through reflection and by drawing them on an
 * off-screen 400 by 400 canvas.
 */
package com.jalvedex.web;

import static com.dortalix.androidruntime.Fixtures.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.widget.AbsoluteLayout;

import com.dortalix.androidruntime.Fixtures;
import com.jalvedex.core.AppWebView;
import com.jalvedex.core.LocationService;
import com.jalvedex.core.MapLocationOverlay;
import com.jalvedex.core.NetworkResponse;
import com.jalvedex.core.ResourceStrings;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebViewMapControllerTest
{
	private static final String ICON = "src/main/res/drawable/icon.png";

	/** A content provider handing out the icon as a thumbnail. */
	public static class Thumbnails extends ContentProvider
	{
		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
		{
			// Every URI gets the icon file, so any path under this authority yields the same
			// image.
			return ParcelFileDescriptor.open(new File(ICON), ParcelFileDescriptor.MODE_READ_ONLY);
		}

		/**
		 * Only openFile matters for thumbnails; the other members return fixed values.
		 */
		public boolean onCreate()
		{
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
		{
			return null;
		}

		public String getType(Uri uri)
		{
			return "image/png";
		}

		public Uri insert(Uri uri, ContentValues values)
		{
			return null;
		}

		public int delete(Uri uri, String selection, String[] args)
		{
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args)
		{
			return 0;
		}
	}

	private AppWebView web;
	private WebViewMapController controller;
	private LocationManager locationManager;

	@Before
	public void setUp()
	{
		Application app = RuntimeEnvironment.getApplication();
		ResourceStrings.setApplicationContext(app);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		web = new AppWebView(activity);
		activity.setContentView(web);
		controller = new WebViewMapController();
		controller.setOwnerActivity(activity);
		controller.setTopWebView(web);
		locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(51.5);
		here.setLongitude(-0.125);
		shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
	}

	@After
	public void tearDown()
	{
		controller.stopLocation(true);
	}

	private static Bitmap thumbnail(Object marker) throws Exception
	{
		// contentBitmap is not public, so it is read through reflection; it stays null when no
		// thumbnail was loaded.
		Field field = marker.getClass().getDeclaredField("contentBitmap");
		field.setAccessible(true);
		return (Bitmap) field.get(marker);
	}

	private boolean draws(Object overlay)
	{
		// Casts to the controller's marker type and returns what its draw reports for a fresh 400
		// by 400 bitmap and the controller's map view.
		return ((WebViewMapController.MarkerOverlay) overlay).draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)),
				controller.mapView, false, 0L);
	}

	@Test
	public void showMapPlacesTheMapCentredOnTheLastPosition()
	{
		// Once showMap runs, the centre checked below is the last known position, not these
		// coordinates.
		controller.animateTo(1, 2);
		controller.stopLocation(false);
		controller.showMap(10, 20, 300, 200);
		assertSame(web, controller.mapView.getParent());
		AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) controller.mapView.getLayoutParams();
		assertEquals(10, params.x);
		assertEquals(20, params.y);
		assertEquals(300, params.width);
		assertEquals(200, params.height);
		assertEquals(17, controller.mapView.getZoomLevel());
		// The position is in microdegrees: 51.5 becomes 51500000 and -0.125 becomes -125000.
		assertEquals(51500000, controller.mapView.getMapCenter().getLatitudeE6());
		assertEquals(-125000, controller.mapView.getMapCenter().getLongitudeE6());
		assertTrue(controller.mapView.getOverlays().get(0) instanceof MapLocationOverlay);
		assertTrue(controller.myLocationOverlay.isMyLocationEnabled());

		// The second showMap drops this marker, leaving only the location overlay, and keeps the
		// same parent.
		controller.addOverlay(1, 2, "", 2);
		controller.showMap(0, 0, 100, 100);
		assertEquals(1, controller.mapView.getOverlays().size());
		assertSame(web, controller.mapView.getParent());
	}

	@Test
	public void markersAreAddedDrawnAndRemoved() throws Exception
	{
		Robolectric.setupContentProvider(Thumbnails.class, "thumbs");
		controller.showMap(0, 0, 400, 400);
		try (Fixtures.Server server = new Fixtures.Server())
		{
			server.put("thumb.png", Files.readAllBytes(Paths.get(ICON)));
			String thumbnail = server.url + "thumb.png";
			Object fetched = controller.addOverlay(51500000, -125000, thumbnail, 1);
			waitFor(() -> thumbnail(fetched) != null);
			// A second marker with the same URL has its bitmap at once, and the server sees a
			// single request.
			assertNotNull(thumbnail(controller.addOverlay(51400000, -125000, thumbnail, 1)));
			Thread.sleep(200);
			assertEquals(List.of("GET /thumb.png"), server.requests);
		}
		// An empty URL gives no bitmap, a content URI is read through the provider, and an unknown
		// authority leaves it null.
		assertNull(thumbnail(controller.addOverlay(51600000, -125000, "", 5)));
		assertNotNull(thumbnail(controller.addOverlay(51600000, -120000, "content://thumbs/icon.png", 1)));
		assertNull(thumbnail(controller.addOverlay(51700000, -120000, "content://missing/thumb", 1)));
		// The location overlay at index 0 plus five markers; draws is checked only for the
		// markers, from index 1.
		assertEquals(6, controller.mapView.getOverlays().size());
		for (int index = 1; index < 6; index++)
			assertTrue(draws(controller.mapView.getOverlays().get(index)));

		// Indices 6 and -1 are out of range and rejected; index 1 removes the first marker.
		assertFalse(controller.removeOverlay(6));
		assertFalse(controller.removeOverlay(-1));
		assertTrue(controller.removeOverlay(1));
		assertEquals(5, controller.mapView.getOverlays().size());
	}

	@Test
	public void locationFollowsStopResumeAndTheNetworkProvider()
	{
		controller.showMap(0, 0, 100, 100);
		// In microdegrees, 10000000 is 10 degrees of latitude.
		controller.animateTo(10000000, 20000000);
		assertEquals(10000000, controller.mapView.getMapCenter().getLatitudeE6());
		assertTrue(controller.canStartGPS());

		// stopLocation(false) turns off my-location and unregisters the location service but keeps
		// the map; resumeMylocation turns my-location back on.
		controller.stopLocation(false);
		assertFalse(controller.myLocationOverlay.isMyLocationEnabled());
		assertFalse(shadowOf(locationManager).getLocationUpdateListeners().contains(LocationService.getInstance()));
		controller.resumeMylocation();
		assertTrue(controller.myLocationOverlay.isMyLocationEnabled());

		// hideMap detaches the map, and showing it again registers the location listener again.
		controller.hideMap();
		assertNull(controller.mapView.getParent());
		controller.showMap(0, 0, 100, 100);
		assertTrue(shadowOf(locationManager).getLocationUpdateListeners().contains(LocationService.getInstance()));
		// stopLocation(true) also clears every overlay and detaches the map.
		controller.stopLocation(true);
		assertEquals(0, controller.mapView.getOverlays().size());
		assertNull(controller.mapView.getParent());
		assertFalse(shadowOf(locationManager).getLocationUpdateListeners().contains(LocationService.getInstance()));

		// With the network provider off, canStartGPS reports false.
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		assertFalse(controller.canStartGPS());
	}
}

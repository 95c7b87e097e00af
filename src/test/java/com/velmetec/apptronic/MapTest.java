/*
 * Tests the map tab. The app loads a page whose script hands the KML text back through the
 * contentCallback bridge, and the test plays that script's part. It then checks the markers and
 * the centre and span the map chooses, the handling of text that is not KML, and KMLParser's
 * reading of the same file.
 */
package com.velmetec.apptronic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.velmetec.apptronic.ui.AppView;
import com.velmetec.apptronic.ui.map.KMLParser;
import com.velmetec.apptronic.ui.map.MarkerOverlay;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class MapTest {
	/**
	 * The same file the server sends for the map page, read here to parse it directly.
	 */
	private static final File KML = new File("stubs/server/www/maps/places.kml");
	@Rule
	public final AppRunner app = new AppRunner();
	private AppActivity activity;

	@Before
	public void start() throws Exception {
		activity = app.start();
	}

	/** opens the map tab and plays its script's part: the KML it fetches, or else the given text, goes to the bridge on the script's thread */
	private AppView openMap(String content) throws Exception {
		app.tap(app.tab(5));
		AppRunner.waitFor("map page", 5000, () -> shadowOf(app.appView(5)).getJavascriptInterface("contentCallback") != null
				&& shadowOf(app.appView(5)).getLastLoadDataWithBaseURL() != null);
		AppView map = app.appView(5);
		// The base URL is the KML's address with a #mapview fragment, and the KML is fetched from
		// it.
		String url = shadowOf(map).getLastLoadDataWithBaseURL().baseUrl;
		assertEquals("http://localhost:8765/maps/places.kml#mapview", url);
		if (content == null)
			content = new String(new URL(url).openStream().readAllBytes(), "UTF-8");
		AppView.ContentCallback bridge = (AppView.ContentCallback) shadowOf(map).getJavascriptInterface("contentCallback");
		List<Overlay> before = List.copyOf(activity.getMapView().getOverlays());
		String text = content;
		// setContent runs on its own thread, as bridge calls from a page's script do.
		Thread script = new Thread(() -> bridge.setContent(text));
		script.start();
		script.join();
		// the script's thread leaves the map to the main thread
		assertEquals(before, activity.getMapView().getOverlays());
		// Running the main looper lets the work the bridge posted build the markers.
		shadowOf(Looper.getMainLooper()).idle();
		// with the content handed back, no later page of the view reaches the bridge
		assertNull(shadowOf(map).getJavascriptInterface("contentCallback"));
		// Then the page's load is reported finished, as the web view would do.
		shadowOf(map).getWebViewClient().onPageFinished(map, url);
		return map;
	}

	@Test
	public void theMapTabShowsOneMarkerPerPlacemark() throws Exception {
		AppView page = openMap(null);
		MapView map = activity.getMapView();
		AppRunner.waitFor("the map", 5000, () -> ((View) map.getParent()).getVisibility() == View.VISIBLE);
		assertEquals("Sample Places", page.getViewTitle());
		// There are four placemarks, but the area has no point, so one overlay holds 3 markers.
		assertEquals(1, map.getOverlays().size());
		assertEquals(3, ((MarkerOverlay) map.getOverlays().get(0)).size());
		// centred on the open placemarks, zoomed to their span
		assertEquals(60174950, map.getMapCenter().getLatitudeE6());
		assertEquals(24944200, map.getMapCenter().getLongitudeE6());
		assertEquals(10100, map.getLatitudeSpan());
		assertEquals(11600, map.getLongitudeSpan());

		app.tap(app.tab(1));
		AppRunner.idle(500);
		openMap(null);
		// Opening the map again replaces the overlay instead of adding a second one.
		assertEquals(1, map.getOverlays().size());
		assertEquals(3, ((MarkerOverlay) map.getOverlays().get(0)).size());

		// without open placemarks, all of them are shown
		app.tap(app.tab(1));
		AppRunner.idle(500);
		// The replaced text must match the file's indentation and line end exactly, or no
		// placemark loses its open flag.
		openMap(new String(Files.readAllBytes(KML.toPath()), "UTF-8").replace("      <open>1</open>\n", ""));
		assertEquals(60334950, map.getMapCenter().getLatitudeE6());
		assertEquals(25219200, map.getMapCenter().getLongitudeE6());
		assertEquals(330100, map.getLatitudeSpan());
		assertEquals(561600, map.getLongitudeSpan());
	}

	@Test
	public void textThatIsNotKmlShowsAnError() throws Exception {
		openMap("error");
		// A parse error still ends the page's loading state.
		assertFalse(activity.getUiState().isPageLoading());
		AppRunner.idle(200);
		assertTrue(ShadowToast.shownToastCount() > 0);
		// No overlay is added for the failed content.
		assertEquals(0, activity.getMapView().getOverlays().size());
	}

	@Test
	public void kmlCoordinatesAreLongitudeLatitudeWithOptionalAltitude() throws Exception {
		KMLParser.KML kml = KMLParser.parseStream(new FileInputStream(KML));
		assertEquals("Sample Places", kml.getName());
		assertEquals(4, kml.getPlacemarks().size());
		GeoPoint studio = kml.getPlacemarks().get(0).getPoint().getCoordinates();
		// Latitude 60.1699 degrees times 1E6, rounded, gives 60169900.
		assertEquals(60169900, studio.getLatitudeE6());
		assertEquals(24938400, studio.getLongitudeE6());
		GeoPoint hall = kml.getPlacemarks().get(1).getPoint().getCoordinates();
		assertEquals(60180000, hall.getLatitudeE6());
		assertEquals("Live shows every Friday", kml.getPlacemarks().get(1).getDescription());
		assertTrue(kml.getPlacemarks().get(1).isOpen());
		assertFalse(kml.getPlacemarks().get(2).isOpen());
		// The last placemark has no coordinates element, so its point stays null while its name is
		// still read.
		assertNull(kml.getPlacemarks().get(3).getPoint());
		assertEquals("Coverage area", kml.getPlacemarks().get(3).getName());
	}
}

// Stand-in for the Google Maps v1 add-on: moves and zooms its MapView; it renders nothing.
package com.google.android.maps;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point) { mapView.center = point; }
	/**
	 * Unlike the real controller, this returns the level unclamped.
	 */
	public int setZoom(int zoomLevel) { return zoomLevel; }
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		mapView.latitudeSpan = latSpanE6;
		mapView.longitudeSpan = lonSpanE6;
	}
}

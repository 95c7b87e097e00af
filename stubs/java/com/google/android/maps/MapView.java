// Stand-in for the Google Maps v1 add-on, a map renderer and service that can't be had here:
// a plain View that keeps its overlays, centre and span as it was told and draws no map.
package com.google.android.maps;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	public enum ReticleDrawMode { DRAW_RETICLE_OVER, DRAW_RETICLE_UNDER, DRAW_RETICLE_NEVER }

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	GeoPoint center = new GeoPoint(0, 0);
	int latitudeSpan;
	int longitudeSpan;

	public MapView(Context context, String apiKey) {
		super(context);
	}

	public void setTraffic(boolean on) {}
	public void setSatellite(boolean on) {}
	public void setStreetView(boolean on) {}
	public void setBuiltInZoomControls(boolean on) {}
	public void setReticleDrawMode(ReticleDrawMode mode) {}

	public List<Overlay> getOverlays() { return overlays; }
	public MapController getController() { return controller; }
	public GeoPoint getMapCenter() { return center; }
	/**
	 * Spans are only what zoomToSpan set, not the visible map's.
	 */
	public int getLatitudeSpan() { return latitudeSpan; }
	public int getLongitudeSpan() { return longitudeSpan; }
}

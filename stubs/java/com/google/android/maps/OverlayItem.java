// Stand-in for the Google Maps v1 add-on: a marker with a point, a title and a snippet, which
// only a real map would draw.
package com.google.android.maps;

public class OverlayItem {

	/**
	 * The arguments are dropped; the real item keeps them.
	 */
	public OverlayItem(GeoPoint point, String title, String snippet) {
	}
}

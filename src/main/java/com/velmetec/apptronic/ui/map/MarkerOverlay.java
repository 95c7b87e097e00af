/*
 * Map overlay that shows balloon markers for a list of items that grows as they are added.
 */
package com.velmetec.apptronic.ui.map;

import android.graphics.drawable.Drawable;

import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.readystatesoftware.mapviewballoons.BalloonItemizedOverlay;

import java.util.ArrayList;

public class MarkerOverlay extends BalloonItemizedOverlay {
	private ArrayList<OverlayItem> overLays = new ArrayList<OverlayItem>();

	public MarkerOverlay(Drawable defaultMarker, MapView mapView) {
		// boundCenterBottom anchors each marker's bottom centre on its map point.
		super(boundCenterBottom(defaultMarker), mapView);
	
	}
	public void addOverlay(OverlayItem overlayItem){
		overLays.add(overlayItem);
		// populate() makes the base overlay read the items again through size() and createItem(),
		// so it has to follow each add.
		populate();
	}
	@Override
	protected OverlayItem createItem(int i) {
		return overLays.get(i);
	}

	@Override
	public int size() {
		return overLays.size();
	}
}

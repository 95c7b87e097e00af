// Stand-in for the Google Maps v1 add-on: an overlay of items that a subclass creates by index.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	/**
	 * The marker is dropped; the real overlay draws with it.
	 */
	public ItemizedOverlay(Drawable defaultMarker) {
	}

	/** Anchors the marker at its bottom centre. */
	protected static Drawable boundCenterBottom(Drawable marker) {
		marker.setBounds(-marker.getIntrinsicWidth() / 2, -marker.getIntrinsicHeight(), marker.getIntrinsicWidth() - marker.getIntrinsicWidth() / 2, 0);
		return marker;
	}

	/** Would read the items again from createItem to draw them; nothing is drawn here. */
	protected final void populate() {
	}

	protected abstract Item createItem(int i);

	public abstract int size();
}

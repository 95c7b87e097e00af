// Stand-in for the Google Maps v1 add-on: something drawn over a MapView.
package com.google.android.maps;

public abstract class Overlay {
}

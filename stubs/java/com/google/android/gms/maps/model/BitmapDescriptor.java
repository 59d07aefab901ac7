// Stand-in for Google Maps (play-services-maps, not served here): only what the app calls.
package com.google.android.gms.maps.model;

/** An icon, named by its drawable resource. */
public final class BitmapDescriptor {
	final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}

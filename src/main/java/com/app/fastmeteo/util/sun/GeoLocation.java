/*
 * A named place whose coordinates may be unknown. The one-argument constructor leaves latitude and
 * longitude at 0 and latAndLongPresent false, so callers should check that flag rather than test
 * for 0, since 0,0 is a real point. It is serializable because it travels inside cached Meteo
 * objects.
 */
package com.app.fastmeteo.util.sun;

import java.io.Serializable;

/**
 * A named place. The coordinates may be unknown, as for a city known only by its name.
 */
public class GeoLocation implements Serializable {
	private static final long serialVersionUID = 1L;
	private String locationName;
	private double latitude;
	private double longitude;
	private boolean latAndLongPresent;

	public GeoLocation(String locationName) {
		this.locationName = locationName;
	}

	public GeoLocation(String locationName, double latitude, double longitude) {
		this(locationName);
		this.latitude = latitude;
		this.longitude = longitude;
		this.latAndLongPresent = true;
	}

	public String getLocationName() {
		return locationName;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public boolean isLatAndLongPresent() {
		return latAndLongPresent;
	}
}

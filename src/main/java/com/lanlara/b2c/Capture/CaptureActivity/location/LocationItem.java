/*
 * Holds one recorded position: time, longitude, latitude and accuracy.
 */
package com.lanlara.b2c.Capture.CaptureActivity.location;

import android.location.Location;

import java.util.Date;

public class LocationItem {
	public Date time;
	public double longitude;
	public double latitude;
	public float accuracy;
	
	public LocationItem(Location location) {
		// For a null location, the time is now and the accuracy stays 0.
		if (location == null) {
			time = new Date();
			longitude = 0.0;
			latitude = 0.0;
		} else {
			time = new Date(location.getTime());
			longitude = location.getLongitude();
			latitude = location.getLatitude();
			accuracy = location.getAccuracy();
		}
	}
	
	/**
	 * Coordinates and accuracy are left at 0 for the caller to fill in.
	 */
	public LocationItem() {
		time = new Date();
	}

}

package com.lanlara.b2c.Capture.CaptureActivity.location;

import android.location.Location;

import java.util.Date;

public class LocationItem {
	public Date time;
	public double longitude;
	public double latitude;
	public float accuracy;
	
	public LocationItem(Location ll) {
		if (ll == null) {
			time = new Date();
			longitude = 0.0;
			latitude = 0.0;
		} else {
			time = new Date(ll.getTime());
			longitude = ll.getLongitude();
			latitude = ll.getLatitude();
			accuracy = ll.getAccuracy();
		}
	}
	
	public LocationItem() {
		time = new Date();
	}

}

package com.lanlara.b2c.SDK;

import android.location.Location;

import java.util.Date;

public class LocationItem {
	public Date time;
	public double longitude;
	public double latitude;
	
	public LocationItem(Location ll) {
		if (ll == null) {
			time = new Date();
			longitude = 0.0;
			latitude = 0.0;
		} else {
			time = new Date(ll.getTime());
			longitude = ll.getLongitude();
			latitude = ll.getLatitude();
		}
	}
	
	public LocationItem() {
		time = new Date();
	}

}

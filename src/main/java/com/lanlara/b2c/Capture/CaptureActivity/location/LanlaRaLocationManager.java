/*
 * Wraps the Google Play services fused location provider and keeps a list of recorded positions.
 * The four-argument constructor first checks that Play services is available and, if it is not,
 * reports the error code to the listener instead of building a client. start connects; onConnected
 * sets mConnected and notifies the listener, after which startRecordingLocations requests periodic
 * high-accuracy updates. Every update goes through updateLocation, which appends a LocationItem
 * only when the new fix is far enough from the previous one. stop removes the update request and
 * disconnects.
 */
package com.lanlara.b2c.Capture.CaptureActivity.location;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;

public class LanlaRaLocationManager implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    private static final String TAG = "LocationManager";
    private GoogleApiClient mGoogleApiClient;
    private ArrayList<LocationItem> mLocationItems = new ArrayList<LocationItem>();
    private Activity mActivity;
    private int mLastErrorCode;
    private String mLastErrorMessage;
    private LocationManagerListener mListener;
    private Location mLastLocation;
    private boolean mConnected = false;
	private LocationChangedListener mLocationChangedListener;
	private LocationRequest mLocationRequest;
    private boolean mIsGooglePlayServicesAvailable;
    /**
     * Seconds between requested updates; startRecordingLocations multiplies by 1000, so 2.5
     * becomes 2500 ms. It stays 0 when the two-argument constructor is used.
     */
    private double mLocationUpdateInterval;
	/**
	 * Minimum movement in metres for a fix to be recorded. It stays 0 with the two-argument
	 * constructor, so every fix passes the check in updateLocation.
	 */
	private double mLocationUpdateDistance;

	public LanlaRaLocationManager(Context context, LocationManagerListener listener) {
		mListener = listener;
		mGoogleApiClient = new GoogleApiClient.Builder(context)
			.addApi(LocationServices.API)
			.addConnectionCallbacks(this)
			.addOnConnectionFailedListener(this)
			.build();
	}
    
	public LanlaRaLocationManager(Activity activity, LocationManagerListener listener, double locationUpdateInterval, double locationUpdateDistance) {
		mActivity = activity;
		mListener = listener; 
		mLocationUpdateDistance = locationUpdateDistance;
		mLocationUpdateInterval = locationUpdateInterval;
        
		mIsGooglePlayServicesAvailable = isGooglePlayServicesAvailable();
        
		if (mIsGooglePlayServicesAvailable) {
			mGoogleApiClient = new GoogleApiClient.Builder(activity)
			.addApi(LocationServices.API)
			.addConnectionCallbacks(this)
			.addOnConnectionFailedListener(this)
			.build();
		} else {
			// Called from inside the constructor, so the listener must already handle it. No
			// client is built here, so start and stop skip the client.
			mListener.onGooglePlayServicesError(mLastErrorCode);
		}
	}
    
	public interface LocationChangedListener {
		public void onLocationChanged(Location location);
	}
    
	public interface LocationManagerListener {
		public void onConnected();
		public void onGooglePlayServicesError(int errorCode);
	}
    
	@Override
	public void onLocationChanged(Location location) {
		// Fixes that arrive while not connected, including any after stop, are dropped.
		if (mConnected) {
			if (location != null) {
				updateLocation(location);
			}
		}
	}
	
	public boolean locationAvailable() {
		return mLastLocation != null;
	}
	
	public Location getLocation() {
		// Returns the last known location recorded
		return mLastLocation;
	}
    
	public void start() {
		if (mGoogleApiClient != null) {
			mGoogleApiClient.connect();
		}
	}
    
	public void stop() {
		if (mConnected && mGoogleApiClient != null) {
			LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
			// Re-feeding the last fix measures a distance of 0 from itself, so an item is appended
			// only when the update distance is 0 or less.
			if (mLastLocation != null) {
				updateLocation(mLastLocation);
			}
		}
		// Cleared before disconnecting so late callbacks are ignored by onLocationChanged.
		mConnected = false;
		if (mGoogleApiClient != null) {
			mGoogleApiClient.disconnect();
		}
	}
    
	public void onConnected(Bundle connectionHint) {
		mConnected = true;
		mListener.onConnected();
	}
    
	@Override
	public void onConnectionSuspended(int cause) {
		mConnected = false;
	}
    
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		mConnected = false;
	}
    
	public void stopRecordingLocations() {
		if (mGoogleApiClient != null) {
			LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
			if (mLastLocation != null) {
				updateLocation(mLastLocation);
			}
		}
	}
    
	public ArrayList<LocationItem> getLocationItems() {
		return mLocationItems;
	}
    
	private boolean isGooglePlayServicesAvailable() {
		boolean retVal = false;
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mActivity);
		// The status is stored even when it is SUCCESS; the message is set only on failure.
		mLastErrorCode = status;
		if (status == ConnectionResult.SUCCESS) {
			retVal = true;
		} else {
			mLastErrorMessage = GooglePlayServicesUtil.getErrorString(status);
		}
		return retVal;
	}
    
	private void updateLocation(Location location) {
		if (location == null) {
			// Fall back to a placeholder location at 0,0
    		location = new Location("locationFail");
    		location.setLatitude(0);
    		location.setLongitude(0); 
        }
		// The no-argument constructor stamps the current time, not the fix time.
		LocationItem item = new LocationItem();
		item.latitude = location.getLatitude();
		item.longitude = location.getLongitude();
		item.accuracy = location.getAccuracy();
		boolean recordLocation = false;
        
		if (mLastLocation != null) {
			float[] result = new float[1];
			Location.distanceBetween(mLastLocation.getLatitude(),mLastLocation.getLongitude(),location.getLatitude(), location.getLongitude(),result); 
			// Compares against the previous fix, not the last recorded one. With a 10 m threshold,
			// fixes arriving 7 m apart are never recorded, because mLastLocation advances each
			// time.
			recordLocation = (result[0] >= mLocationUpdateDistance);
		} else {
			recordLocation = true;
		}
        
		// If moved at least the update distance, log it
		if (recordLocation) {
			mLocationItems.add(item);
			if (mLocationChangedListener != null) {
				mLocationChangedListener.onLocationChanged(location);
			} 
		}
        
		// Replaced whether or not the fix was recorded.
		mLastLocation = location;
	}
    
	public void startRecordingLocations(LocationChangedListener listener) {
		mLocationChangedListener = listener;
        // getLocationItems returns this same list, so any list a caller got from it is emptied
        // too.
        mLocationItems.clear();
        if (mLastLocation != null) {
        	updateLocation(mLastLocation);
        }
		LocationRequest locationRequest = new LocationRequest();
		locationRequest.setInterval((int) (mLocationUpdateInterval * 1000));
		locationRequest.setFastestInterval((int) (mLocationUpdateInterval * 1000));
		locationRequest.setSmallestDisplacement((float) mLocationUpdateDistance);
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		// The fused location API needs a connected client, so this belongs after onConnected.
		LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, this);
	}
}

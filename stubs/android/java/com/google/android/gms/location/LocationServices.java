// Stand-in for Google Play services' LocationServices and its fused location provider: the locations delivered
// are those Android's own LocationManager reports from its enabled providers.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public class LocationServices {

    public static final Object API = new Object();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static class FusedLocationProviderApi {

        /**
         * Unlike Play services, which throws IllegalStateException when the GoogleApiClient is not
         * connected, this never checks the client's connection state.
         */
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                           final LocationListener listener) {
            LocationManager lm = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
            android.location.LocationListener platform = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }
            };
            client.addUpdates(listener, platform);
            Location newest = null;
            for (String provider : lm.getProviders(true)) {
                if (LocationManager.PASSIVE_PROVIDER.equals(provider)) continue;
                try {
                    // Updates always arrive on the main looper, whereas the real call without a
                    // looper argument delivers them on the calling thread.
                    lm.requestLocationUpdates(provider, request.mInterval, request.mSmallestDisplacement,
                            platform, Looper.getMainLooper());
                    Location last = lm.getLastKnownLocation(provider);
                    if (last != null && (newest == null || last.getTime() > newest.getTime())) newest = last;
                } catch (SecurityException e) {
                    // no location permission: no updates, as with the real provider
                }
            }
            if (newest != null) {
                final Location first = newest;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (client.hasUpdates(listener)) listener.onLocationChanged(first);
                    }
                });
            }
        }

        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            client.removeUpdates(listener);
        }
    }
}

// Stand-in for Google Play services' GoogleApiClient: connecting succeeds (asynchronously, on the main thread)
// when the device has a location service; location updates are then served from Android's LocationManager.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationListener;

import java.util.HashMap;
import java.util.Map;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context mContext;
        private ConnectionCallbacks mCallbacks;
        private OnConnectionFailedListener mFailedListener;

        public Builder(Context context) {
            mContext = context;
        }

        /**
         * The API argument is ignored in this stub, unlike the real builder, which records each
         * added API for the client.
         */
        public Builder addApi(Object api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks = callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mFailedListener = listener;
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Context mContext;
    private final ConnectionCallbacks mCallbacks;
    private final OnConnectionFailedListener mFailedListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<LocationListener, android.location.LocationListener> mUpdates = new HashMap<>();

    private GoogleApiClient(Builder builder) {
        mContext = builder.mContext.getApplicationContext() != null
                ? builder.mContext.getApplicationContext() : builder.mContext;
        mCallbacks = builder.mCallbacks;
        mFailedListener = builder.mFailedListener;
    }

    public void connect() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
                if (status == ConnectionResult.SUCCESS) {
                    if (mCallbacks != null) mCallbacks.onConnected(null);
                } else if (mFailedListener != null) {
                    mFailedListener.onConnectionFailed(new ConnectionResult());
                }
            }
        });
    }

    public void disconnect() {
        for (LocationListener listener : mUpdates.keySet().toArray(new LocationListener[0])) {
            removeUpdates(listener);
        }
    }

    // used by LocationServices.FusedLocationApi
    public Context getContext() {
        return mContext;
    }

    /**
     * hasUpdates, addUpdates and removeUpdates are not in the real GoogleApiClient; this stub
     * keeps each listener's LocationManager listener here for its location API.
     */
    public boolean hasUpdates(LocationListener listener) {
        return mUpdates.containsKey(listener);
    }

    public void removeUpdates(LocationListener listener) {
        android.location.LocationListener platform = mUpdates.remove(listener);
        if (platform != null) {
            android.location.LocationManager lm =
                    (android.location.LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            lm.removeUpdates(platform);
        }
    }

    public void addUpdates(LocationListener listener, android.location.LocationListener platform) {
        removeUpdates(listener);
        mUpdates.put(listener, platform);
    }
}

// Stand-in for Google Play services' sign-in client (no sign-in service here): connect() signs in
// at once and reports onConnected, unless a test's own call to failNextConnection makes it fail.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    private static ConnectionResult nextFailure;

    private final List<ConnectionCallbacks> callbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private boolean connected = false;

    public interface ConnectionCallbacks {
        void onConnected(android.os.Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private GoogleApiClient(Builder builder) {
        callbacks = builder.callbacks;
        failedListeners = builder.failedListeners;
    }

    /** For tests only: the next connect() fails with this result. */
    public static void failNextConnection(ConnectionResult result) {
        nextFailure = result;
    }

    public void connect() {
        final ConnectionResult failure = nextFailure;
        nextFailure = null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (failure != null) {
                    for (OnConnectionFailedListener l : failedListeners) l.onConnectionFailed(failure);
                } else {
                    connected = true;
                    for (ConnectionCallbacks c : callbacks) c.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public static class Builder {
        private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();

        public Builder(Context context) {
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.add(callback);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        /**
         * The API is ignored here; Google Play services records it, and its build() throws when no
         * API was added.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}

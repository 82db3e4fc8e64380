/*
 * This fragment shows a banner ad. It loads the ad only when both the ad view and the fragment's
 * own view are visible, and the request carries the device's last known network location.
 * getInstance hands out one static instance, created on first use. getLocation returns a location
 * snapshot and also registers a listener. That listener keeps replacing the currentBestLocation
 * field whenever isBetterLocation accepts a new fix, and onDestroy unregisters it.
 */
package de.dorbedor.lorlario.ui;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.lorlario.R;

public class FragmentAds extends SherlockFragment {

    /**
     * This is the time window, in milliseconds (120000), that decides whether a fix counts as
     * clearly newer or older in isBetterLocation.
     */
    private static final int TWO_MINUTES = 1000 * 60 * 2;

    /**
     * Every getInstance call returns the same object after the first.
     */
    private static FragmentAds werbungFragment = null;
    /**
     * The location listener writes this field after each accepted fix, and isBetterLocation
     * compares new fixes against it.
     */
    private Location currentBestLocation;
    private LocationListener locationListener;

    public static FragmentAds getInstance() {
        if (werbungFragment == null) {
            werbungFragment = new FragmentAds();
        }
        return werbungFragment;
    }

    private AdView adView;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_ads, container, false);

        adView = (AdView) view.findViewById(R.id.adView);

        return view;
    }

    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // No ad is requested when either view is hidden, and in that case getLocation is not
        // called and no location listener is registered.
        if (adView.getVisibility() == View.VISIBLE && getView().getVisibility() == View.VISIBLE) {
            // The emulator and one fixed device are marked as test devices, and the location
            // passed may be null.
            final AdRequest adRequest = new AdRequest.Builder().addTestDevice(
                    AdRequest.DEVICE_ID_EMULATOR).addTestDevice("768F31F89BE16DDC4729F61B2DA68DA4")
                    .setLocation(getLocation(getActivity())).build();

            adView.loadAd(adRequest);
        }
    }

    @Override
    public void onDestroy() {
        // The listener exists only if getLocation ran, so this removal is skipped otherwise.
        if (locationListener != null) {
            ((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
        }
        super.onDestroy();
    }

    /**
     * Returns the last known network location immediately, which may be null. The listener updates
     * the field later, but the value returned is the snapshot taken here. Each call registers
     * another listener with at least 900000 ms (15 minutes) and 5000 m between updates; onDestroy
     * removes the last one registered.
     */
    protected Location getLocation(Context context) {
        // This local variable shadows the field, so the code below writes the shared field through
        // this.currentBestLocation and returns the local copy.
        Location currentBestLocation;

        final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            final String locationProvider = LocationManager.NETWORK_PROVIDER;

            this.currentBestLocation = locationManager.getLastKnownLocation(locationProvider);

            locationListener = new LocationListener() {

                public void onLocationChanged(final Location location) {
                    // Each new fix is compared with the field, which starts as the last known
                    // location. The first fix is always accepted when that was null.
                    if (isBetterLocation(location, FragmentAds.this.currentBestLocation)) {
                        FragmentAds.this.currentBestLocation = location;
                        Log.i("de.dorbedor.lorlario",
                                "Deine Location: " + FragmentAds.this.currentBestLocation.getLatitude() + "  |  "
                                + FragmentAds.this.currentBestLocation.getLongitude());
                    }
                }

                public void onStatusChanged(final String provider, final int status, final Bundle extras) {
                }

                public void onProviderEnabled(final String provider) {
                }

                public void onProviderDisabled(final String provider) {
                }
            };

            locationManager.requestLocationUpdates(locationProvider, 60000 * 15, 5000, locationListener);

            if (this.currentBestLocation != null) {
                Log.i("de.dorbedor.lorlario",
                        "Deine Location: " + this.currentBestLocation.getLatitude() + "  |  "
                        + this.currentBestLocation.getLongitude());
            }
            currentBestLocation = this.currentBestLocation;
        } else {
            // Without a location service, no listener is registered and the request is built with
            // no location.
            currentBestLocation = null;
            Log.i("de.dorbedor.lorlario", "Keine Location erhalten!");

        }

        return currentBestLocation;
    }

    /**
     * This method decides whether a new fix should replace the current one. The new location must
     * be non-null, because its time and accuracy are read directly. A null current location always
     * loses.
     */
    protected boolean isBetterLocation(final Location location, final Location currentBestLocation) {
        boolean isBetter = false;
        if (currentBestLocation != null) {

            final long timeDelta = location.getTime() - currentBestLocation.getTime();

            final boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
            final boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;

            final boolean isNewer = timeDelta > 0;

            // Time is checked first. Example: a fix 3 minutes newer (timeDelta 180000 > 120000)
            // wins even if it is less accurate, and a fix 3 minutes older always loses.
            if (isSignificantlyNewer) {
                isBetter = true;
            } else if (isSignificantlyOlder) {
                isBetter = false;
            } else {

                // Accuracy is a radius in metres, so a smaller value is better. The cast
                // truncates: 30.4 against 30.0 gives a delta of 0, which counts as equally
                // accurate.
                final int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
                final boolean isLessAccurate = accuracyDelta > 0;
                final boolean isMoreAccurate = accuracyDelta < 0;
                final boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                final boolean isFromSameProvider = isSameProvider(location.getProvider(),
                        currentBestLocation.getProvider());

                // Example: a fix 1 minute newer with accuracy 50 against 30 gives a delta of 20.
                // It is less accurate, so the second rule fails. The third rule accepts it only if
                // both fixes come from the same provider, because 20 is not above 200. If both
                // time and accuracy are equal, the fix is not better.
                if (isMoreAccurate) {
                    isBetter = true;
                } else if (isNewer && !isLessAccurate) {
                    isBetter = true;
                } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                    isBetter = true;
                }
            }
        } else {
            isBetter = true;
        }

        return isBetter;
    }

    /**
     * This is a null-safe equality check, and two null providers count as the same.
     */
    private boolean isSameProvider(final String provider1, final String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }
}

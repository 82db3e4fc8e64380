/*
 * Stand-in for Google Mobile Ads' AdRequest: not the real library. The ads SDK is not served by
 * any registry this build can reach, so this class only offers what FragmentAds calls (a Builder
 * taking test devices and a location). It sends nothing anywhere.
 */
package com.google.android.gms.ads;

import android.location.Location;

public final class AdRequest {

	/** Marks "any emulator" as a test device. */
	public static final String DEVICE_ID_EMULATOR = "EMULATOR";

	private AdRequest() {
	}

	public static final class Builder {

		/** Accepted and ignored: the stand-in never asks for ads. */
		public Builder addTestDevice(String deviceId) {
			return this;
		}

		/** Accepted and ignored; location may be null. */
		public Builder setLocation(Location location) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}

package de.dorbedor.lorlario;

import android.content.Intent;
import android.os.IBinder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The system side of Activity.navigateUpTo, which Robolectric leaves out: keeps the intent the app
 * navigates up with (on a device the system starts the parent screen with it). Registered for every
 * test in robolectric.properties, since the system object it shadows lives as long as the sandbox.
 */
@Implements(className = "android.app.ActivityClient", isInAndroidSdk = false)
public class UpNavigationShadow {
	static Intent upIntent;

	@Implementation
	protected boolean navigateUpTo(IBinder token, Intent destIntent, String resolvedType, int resultCode,
			Intent resultData) {
		upIntent = destIntent;
		return true;
	}
}

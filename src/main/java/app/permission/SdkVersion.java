/*
 * Reads the app's target SDK into a shared static each time an instance is made; it stays -1 while
 * no app context is set.
 */
package app.permission;

import android.content.Context;

import app.helpers.SdkHelpers;

public class SdkVersion {
	public static int targetSdk = -1;

	public SdkVersion() {
		Context context = SdkHelpers.appContext;
		if (context != null) {
			SdkVersion.targetSdk = context
					.getApplicationContext()
					.getApplicationInfo()
					.targetSdkVersion;
		}
	}
}

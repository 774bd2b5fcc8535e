/*
 * Answers permission queries for the app. It picks one checking strategy at construction, from the
 * app's target SDK and the device's API level, and routes every query through it. A lazily created
 * shared instance is available through the nested holder.
 */
package app.permission;

import android.content.pm.PackageManager;
import android.os.Build;

import app.sdk.permission.PermissionProvider;

public class PermissionsChecker implements PermissionProvider {

	public final PermissionChecker checker;

	public PermissionsChecker() {
		// Constructed only for its side effect of filling SdkVersion.targetSdk before the check
		// below reads it.
		new SdkVersion();
		// Apps targeting API 22 or lower that run on API 23+ need the compat check
		boolean compat=
				SdkVersion.targetSdk != -1 &&
						SdkVersion.targetSdk <= Build.VERSION_CODES.LOLLIPOP_MR1
						&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
		// For example, target 22 on an API 23 device picks the compat checker, while an unknown
		// target of -1 picks the context checker.
		this.checker = compat
				? new CompatPermissionChecker()
				: new ContextPermissionChecker();
	}

	public boolean hasFineLocation() {
		return hasPermission("android.permission.ACCESS_FINE_LOCATION");
	}

	public boolean hasWifiState() {
		return hasPermission("android.permission.ACCESS_WIFI_STATE");
	}

	public boolean hasLocation() {
		return hasFineLocation() || hasPermission("android.permission.ACCESS_COARSE_LOCATION");
	}

	public boolean hasNetworkState() {
		return hasPermission("android.permission.ACCESS_NETWORK_STATE");
	}

	public boolean hasPhoneState() {
		return hasPermission("android.permission.READ_PHONE_STATE");
	}

	/**
	 * Returns null below API 29, where this permission does not exist; otherwise it returns the
	 * checker's raw result code rather than a boolean.
	 */
	public Integer checkBackgroundLocation() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			return checker.checkPermission("android.permission.ACCESS_BACKGROUND_LOCATION");
		}
		return null;
	}

	public final boolean hasPermission(String permission) {
		return checker.checkPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	public static final class Holder {
		/**
		 * Created on first access to Holder, by class initialization, which the JVM runs once.
		 */
		public static final PermissionsChecker instance = new PermissionsChecker();
	}
}

/*
 * Checks a permission through the platform's preflight permission check, using the app context
 * held by SdkHelpers.
 */
package app.permission;

import app.helpers.SdkHelpers;

public class CompatPermissionChecker implements PermissionChecker {
	@Override
	public int checkPermission(String permission) {
		return android.content.PermissionChecker.checkSelfPermissionForPreflight(SdkHelpers.appContext, permission);
	}
}

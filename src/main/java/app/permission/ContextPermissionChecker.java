/*
 * Checks a permission through the app context for this process's own pid and uid.
 */
package app.permission;

import app.helpers.SdkHelpers;

public class ContextPermissionChecker implements PermissionChecker{
	@Override
	public int checkPermission(String permission) {
		return SdkHelpers.appContext.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());
	}
}

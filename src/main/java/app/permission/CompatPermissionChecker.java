package app.permission;

import d.g.b.g_2;

import app.helpers.SdkHelpers;

/**
 * Chosen for apps targeting API 22 or lower on API 23+.
 */
public class CompatPermissionChecker implements PermissionChecker {
	@Override
	public int checkPermission(String permission) {
		return g_2.h(SdkHelpers.appContext, permission);
	}
}

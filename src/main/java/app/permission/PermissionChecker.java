/*
 * One permission query returning the platform's result code for the named permission.
 */
package app.permission;

public interface PermissionChecker {
	int checkPermission(String permission);
}

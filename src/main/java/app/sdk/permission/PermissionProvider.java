package app.sdk.permission;

/**
 * Marker for the object that answers permission checks. PermissionsChecker implements it.
 */
public interface PermissionProvider {
}

/*
 * Stand-in for the runtime-permission library ycpermission.runchinaup.core, which no package
 * registry reached here serves. Only what ScanUI uses.
 */
package ycpermission.runchinaup.core.callback;

import java.util.List;

/**
 * The outcome of a permission request made through YCPermissionRequester.
 */
public interface PermissionCallback {

	/** Every permission asked for is granted. */
	void onGetAllPermission();

	/** The permissions the user granted in this request. */
	void onPermissionsGranted(int requestCode, List<String> grantedList);

	/** The permissions the user denied in this request. */
	void onPermissionsDenied(int requestCode, List<String> deniedList);
}

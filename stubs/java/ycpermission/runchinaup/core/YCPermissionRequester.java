/*
 * Stand-in for the runtime-permission library ycpermission.runchinaup.core, which no package
 * registry reached here serves. Only what ScanUI uses.
 */
package ycpermission.runchinaup.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import ycpermission.runchinaup.core.callback.PermissionCallback;

/**
 * Asks the Activity for the permissions of a RequestPermissionInfo and reports the answer to a
 * PermissionCallback. The Activity passes its onRequestPermissionsResult on to
 * {@link #onRequestPermissionsResult}.
 */
public class YCPermissionRequester {

	public static final int REQUEST_CODE = 0x5943;

	private final RequestPermissionInfo permissionInfo;

	public YCPermissionRequester(RequestPermissionInfo permissionInfo) {
		this.permissionInfo = permissionInfo;
	}

	public RequestPermissionInfo getPermissionInfo() {
		return permissionInfo;
	}

	/**
	 * Requests the permissions not yet granted, or reports onGetAllPermission at once when there
	 * are none (always so below Android 6, where permissions come with the install).
	 */
	public void requestPermission(Activity activity, PermissionCallback callback) {
		List<String> missing = notGranted(activity);
		if (missing.isEmpty()) {
			callback.onGetAllPermission();
			return;
		}
		activity.requestPermissions(missing.toArray(new String[missing.size()]), REQUEST_CODE);
	}

	/**
	 * Sorts the answer into granted and denied, reports each non-empty list, and
	 * onGetAllPermission when nothing was denied. Other request codes are ignored.
	 */
	public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions,
										   int[] grantResults, PermissionCallback callback) {
		if (requestCode != REQUEST_CODE) {
			return;
		}
		List<String> granted = new ArrayList<String>();
		List<String> denied = new ArrayList<String>();
		if (permissions == null || permissions.length == 0) {
			// The request was interrupted: what is still missing counts as denied.
			denied.addAll(notGranted(activity));
		} else {
			for (int i = 0; i < permissions.length; i++) {
				if (grantResults != null && i < grantResults.length
						&& grantResults[i] == PackageManager.PERMISSION_GRANTED) {
					granted.add(permissions[i]);
				} else {
					denied.add(permissions[i]);
				}
			}
		}
		if (!granted.isEmpty()) {
			callback.onPermissionsGranted(requestCode, granted);
		}
		if (!denied.isEmpty()) {
			callback.onPermissionsDenied(requestCode, denied);
		} else {
			callback.onGetAllPermission();
		}
	}

	/**
	 * For denied permissions the system will no longer ask for (no rationale to show), shows
	 * the "again" dialog whose sure button opens this app's settings page. Returns whether the
	 * dialog was shown.
	 */
	public boolean checkDeniedPermissionsNeverAskAgain(final Activity activity, List<String> deniedList) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || deniedList == null) {
			return false;
		}
		boolean neverAskAgain = false;
		for (String permission : deniedList) {
			if (!activity.shouldShowRequestPermissionRationale(permission)) {
				neverAskAgain = true;
				break;
			}
		}
		if (!neverAskAgain) {
			return false;
		}
		String sure = permissionInfo.getAgainPermissionSureText();
		String cancel = permissionInfo.getAgainPermissionCancelText();
		new AlertDialog.Builder(activity)
				.setTitle(permissionInfo.getAgainPermissionTitle())
				.setMessage(permissionInfo.getAgainPermissionMessage())
				.setPositiveButton(TextUtils.isEmpty(sure) ? activity.getString(android.R.string.ok) : sure,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
										Uri.fromParts("package", activity.getPackageName(), null));
								try {
									activity.startActivity(intent);
								} catch (ActivityNotFoundException e) {
									e.printStackTrace();
								}
							}
						})
				.setNegativeButton(TextUtils.isEmpty(cancel) ? activity.getString(android.R.string.cancel) : cancel,
						null)
				.show();
		return true;
	}

	private List<String> notGranted(Activity activity) {
		List<String> missing = new ArrayList<String>();
		String[] permissions = permissionInfo == null ? null : permissionInfo.getPermissionArr();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || permissions == null) {
			return missing;
		}
		for (String permission : permissions) {
			if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				missing.add(permission);
			}
		}
		return missing;
	}
}

/*
 * Stand-in for the runtime-permission library ycpermission.runchinaup.core, which no package
 * registry reached here serves. Only what ScanUI uses.
 */
package ycpermission.runchinaup.core;

import java.util.Arrays;

/**
 * What to ask for, and the texts of the dialog shown when a permission was denied for good
 * (the "again" texts).
 */
public class RequestPermissionInfo {

	private String[] permissionArr;
	private String permissionMessage;
	private String permissionSureText;
	private String permissionCancelText;
	private String againPermissionTitle;
	private String againPermissionMessage;
	private String againPermissionSureText;
	private String againPermissionCancelText;

	public String[] getPermissionArr() {
		return permissionArr;
	}

	public void setPermissionArr(String[] permissionArr) {
		this.permissionArr = permissionArr;
	}

	public void setPermissionMessage(String permissionMessage) {
		this.permissionMessage = permissionMessage;
	}

	public void setPermissionSureText(String permissionSureText) {
		this.permissionSureText = permissionSureText;
	}

	public void setPermissionCancelText(String permissionCancelText) {
		this.permissionCancelText = permissionCancelText;
	}

	public String getAgainPermissionTitle() {
		return againPermissionTitle;
	}

	public void setAgainPermissionTitle(String againPermissionTitle) {
		this.againPermissionTitle = againPermissionTitle;
	}

	public String getAgainPermissionMessage() {
		return againPermissionMessage;
	}

	public void setAgainPermissionMessage(String againPermissionMessage) {
		this.againPermissionMessage = againPermissionMessage;
	}

	public String getAgainPermissionSureText() {
		return againPermissionSureText;
	}

	public void setAgainPermissionSureText(String againPermissionSureText) {
		this.againPermissionSureText = againPermissionSureText;
	}

	public String getAgainPermissionCancelText() {
		return againPermissionCancelText;
	}

	public void setAgainPermissionCancelText(String againPermissionCancelText) {
		this.againPermissionCancelText = againPermissionCancelText;
	}

	@Override
	public String toString() {
		return "RequestPermissionInfo{permissionArr=" + Arrays.toString(permissionArr)
				+ ", permissionMessage=" + permissionMessage
				+ ", permissionSureText=" + permissionSureText
				+ ", permissionCancelText=" + permissionCancelText
				+ ", againPermissionTitle=" + againPermissionTitle
				+ ", againPermissionMessage=" + againPermissionMessage
				+ ", againPermissionSureText=" + againPermissionSureText
				+ ", againPermissionCancelText=" + againPermissionCancelText + "}";
	}
}

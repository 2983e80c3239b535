/*
 * Declares one cancel hook for dialogs to call from their own buttons.
 */
package com.meldavel.ibeaconconfig.dialog;

interface SureClickCallback {
	
	void onCancel();
}

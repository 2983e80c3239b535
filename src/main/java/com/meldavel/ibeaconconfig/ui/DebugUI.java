/*
 * Holds three fixed MAC addresses and a method that starts a batch task writing a freshly built
 * BeaconData to them with a fixed password. Its result callback is empty, and a format exception
 * is only printed.
 */
package com.meldavel.ibeaconconfig.ui;

import android.app.Activity;
import android.os.Bundle;

import com.ixmedex.sdk.ibeacon.data.BeaconData;
import com.ixmedex.sdk.ibeacon.data.callback.BatchCallback;
import com.ixmedex.sdk.ibeacon.data.helper.BatchHelper;
import com.ixmedex.sdk.ibeacon.exception.BeaconDataFormatException;

import java.util.ArrayList;

public class DebugUI extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// These addresses are the whole target list for batch(), added when the activity is
		// created.
		macList.add("9A:52:52:00:00:03");
		macList.add("9A:52:52:00:08:02");
		macList.add("9A:52:52:00:30:54");
	}

	private ArrayList<String> macList = new ArrayList<String>();

	private void batch() {
		BatchHelper batchHelper = new BatchHelper(this, new BatchCallback() {

			@Override
			public void onBatchResult(ArrayList<ArrayList<String>> mDeviceResult) {
			}
		});
		BeaconData beaconData = new BeaconData();

		try {
			// This call uses the three-argument startBatchTask, so no new password is passed.
			batchHelper.startBatchTask("000000", macList, beaconData);
		} catch (BeaconDataFormatException e) {
			e.printStackTrace();
		}
	}
}

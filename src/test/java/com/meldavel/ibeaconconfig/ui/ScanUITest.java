/*
 * Checks the scan screen on its own under Robolectric. One test shows that it asks for fine
 * location permission and registers an LE scan callback only after the grant. The other shows that
 * each overflow menu entry starts the expected screen or dialog, and that back asks before
 * exiting. Host.switchOn runs before every test and Host.close after; menu opens the popup, taps
 * one entry and returns the shadow so the caller can read the started intent.
 */
package com.meldavel.ibeaconconfig.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.PopupWindow;

import com.meldavel.ibeaconconfig.R;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class ScanUITest {

	private ActivityController<? extends Activity> app;

	@Before
	public void setUp() {
		Host.switchOn();
	}

	@After
	public void tearDown() {
		Host.close(app);
	}

	@Test
	public void asksForPermissionsThenScans() {
		// setup runs create, start and resume; with no permission granted, no scan callback is
		// registered yet.
		app = Robolectric.buildActivity(ScanUI.class).setup();
		ShadowActivity.PermissionsRequest request = shadowOf(app.get()).getLastRequestedPermission();
		assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
		assertTrue(shadowOf(Host.scanAdapter()).getLeScanCallbacks().isEmpty());

		// The grant arrives between pause and resume, as when a system permission dialog covers
		// the screen.
		app.pause();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
		// One result per requested permission, all of them granted.
		int[] granted = new int[request.requestedPermissions.length];
		Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
		app.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
		app.resume();
		ShadowLooper.idleMainLooper();
		assertFalse(shadowOf(Host.scanAdapter()).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void menuEntriesAndExitQuestion() throws Exception {
		app = Host.launch();
		ScanUI scan = (ScanUI) app.get();

		Intent index = menu(scan, R.id.action_indexpage).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, index.getAction());
		assertNotNull(index.getData());

		menu(scan, R.id.action_aboutpage);
		assertEquals(scan.getString(R.string.version) + "1.0", shadowOf(ShadowDialog.getLatestDialog()).getTitle());

		assertEquals(HelpActivity.class.getName(),
				menu(scan, R.id.action_helppage).getNextStartedActivity().getComponent().getClassName());

		Intent batch = menu(scan, R.id.action_batchupdate).getNextStartedActivity();
		assertEquals(MulliChoiceUI.class.getName(), batch.getComponent().getClassName());
		// The extra tells MulliChoiceUI the job: 11 for batch update and 22 for firmware upgrade.
		// The default of 0 would mean it is missing.
		assertEquals(11, batch.getIntExtra("batch_type", 0));
		assertEquals(22, menu(scan, R.id.action_uploadVersion).getNextStartedActivity().getIntExtra("batch_type", 0));

		scan.onBackPressed();
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(scan.getString(R.string.sure_exit), shadowOf(exit).getMessage().toString());
		// The negative button keeps the screen open; the positive one below finishes it.
		exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(scan.isFinishing());
		scan.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(scan.isFinishing());
	}

	// Opens the menu from its button and taps one entry.
	private static ShadowActivity menu(ScanUI scan, int entry) {
		scan.findViewById(R.id.bar_more).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// The popup must be showing before the tap and closed after it.
		assertTrue(popup.isShowing());
		View item = popup.getContentView().findViewById(entry);
		item.performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(popup.isShowing());
		return shadowOf(scan);
	}
}

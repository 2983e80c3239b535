/*
 * Runs the firmware upgrade screen OTAUI end to end under Robolectric. openUpgrade goes from the
 * scan menu through MulliChoiceUI, where every beacon found is picked, to OTAUI for those beacons.
 * One test picks a hex file copied into external storage and stops the job partway. The other
 * downloads a package from FirmwareServer, which startServer starts once for the class. Both
 * answer the password prompt, read the result groups and reopen a beacon on the detail screen to
 * check its reported version. Server replies come from other threads, so waiting uses until, which
 * sleeps and idles in turns.
 */
package com.meldavel.ibeaconconfig.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixmedex.sdk.ibeacon.data.DeviceAdv;
import com.meldavel.ibeaconconfig.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.Air;
import standin.Host;
import standin.Link;
import standin.beacon.Beacon;
import standin.beacon.Da14580;
import standin.beacon.Fleet;
import standin.beacon.Nrf51822;
import standin.server.FirmwareServer;

/** Firmware upgrade from a file and from the server's list on the stand-ins, as a user runs them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Link.class)
public class FirmwareUpgradeTest {
	/**
	 * Folder holding the firmware files, taken relative to the basedir system property, or to the
	 * working directory when that property is unset.
	 */
	private static final File FIRMWARE = new File(System.getProperty("basedir", "."), "stubs/firmware");
	/**
	 * Set by openUpgrade and closed after each test.
	 */
	private ActivityController<? extends Activity> app;

	@BeforeClass
	public static void startServer() throws Exception {
		// before NetUtil is loaded: it reads its host from the setting then
		FirmwareServer.start();
	}

	@After
	public void tearDown() {
		Host.close(app);
	}

	@Test
	public void upgradeFromAFileWithProgressStopAndResults() throws Exception {
		Da14580 first = Fleet.da11(), second = Fleet.da12();
		File folder = new File(Environment.getExternalStorageDirectory(), "firmware");
		folder.mkdirs();
		Files.copy(new File(FIRMWARE, "da14580_v1.31.hex").toPath(), new File(folder, "da14580_v1.31.hex").toPath());
		OTAUI ota = openUpgrade(first, second);

		// The file picker lists entries by showName; tapping the folder first moves into it, and
		// then the file can be tapped.
		ota.findViewById(R.id.update_btn_choice_hex).performClick();
		Dialog files = ShadowDialog.getLatestDialog();
		tapFile(files, "firmware");
		tapFile(files, "da14580_v1.31.hex");
		files.findViewById(R.id.onChoice).performClick();
		idle(1);
		assertEquals("Name: da14580_v1.31.hex", ((TextView) ota.findViewById(R.id.update_tv_hex_name)).getText().toString());
		enterPassword();

		// the first is upgraded; while the second is written, the user stops the task
		Dialog progress = ShadowDialog.getLatestDialog();
		// Waits until the progress text shows the second of two beacons being written, so the stop
		// lands during that write and not after the job ends.
		until(() -> Host.text(progress.getWindow().getDecorView()).contains("2 / 2\n" + second.mac + "\nWriting\n"));
		progress.findViewById(R.id.ota_upgrade_btn_Exit).performClick();
		// Confirming the stop counts the interrupted beacon as failed: one success, one failure,
		// and its firmware stays at 1.2.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(1);
		assertEquals("Succeeded (1)\nFailed (1)\nTimed out (0)\nUnknown device (0)\nUpgrade not supported (0)\n"
				+ "Wrong password (0)\nAlready up to date (0)\nWrong firmware version (0)\nBattery too low (0)\n", results(progress));
		assertEquals("1.31", first.firmware);
		assertEquals("1.2", second.firmware);

		// back on the scan screen, which scans anew, the upgraded beacon opens as one that runs 1.3 firmware
		BeaconInfoUI info = openOnDetailScreen(first);
		assertEquals("1.31", ((TextView) info.findViewById(R.id.beacon_version)).getText().toString());
		assertEquals(View.VISIBLE, info.findViewById(R.id.eddyLayout).getVisibility());
	}

	@Test
	public void upgradeFromTheServersList() throws Exception {
		Nrf51822 nrf = Fleet.nrf12(), older = Fleet.nrf11();
		OTAUI ota = openUpgrade(nrf, older);

		ota.findViewById(R.id.update_btn_choice_hex_net).performClick();
		Dialog list = ShadowDialog.getLatestDialog();
		ExpandableListView groups = list.findViewById(R.id.net_hex_list);
		until(() -> groups.getVisibility() == View.VISIBLE);
		// Children of the expandable list count the headers: index 0 is Dialog, 1 is Nordic, and
		// once group 1 is expanded, 2 is Nordic's package row.
		groups.expandGroup(1);
		ShadowLooper.idleMainLooper();
		assertTrue(Host.text(list.getWindow().getDecorView()).startsWith("Firmware on the server\nDialog\nNordic\n"
				+ "Notes: nRF51822 iBeacon firmware 1.3 (stand-in), legacy DFU package\nSize: 1.63 KB\nUpgrade to 1.3\n"));
		groups.getChildAt(2).findViewById(R.id.hex_opera).performClick();

		// the download lands in the app's cache, then the password is asked for
		until(() -> ShadowDialog.getLatestDialog() != list);
		File zip = new File(FIRMWARE, "nrf51822_v1.3.zip");
		// The cached file must equal the served file byte for byte.
		assertArrayEquals(Files.readAllBytes(zip.toPath()),
				Files.readAllBytes(new File(ota.getExternalCacheDir(), zip.getName()).toPath()));
		enterPassword();
		Dialog progress = ShadowDialog.getLatestDialog();
		until(() -> progress.findViewById(R.id.ota_upgrade_LL_result).getVisibility() == View.VISIBLE);
		assertTrue(results(progress).startsWith("Succeeded (2)\nFailed (0)\nTimed out (0)\n"));
		// Only nrf's version is checked here; older is checked on the detail screen below.
		assertEquals("001.003.000.001", nrf.version);

		// the beacon upgraded from 1.1 now logs in as 1.3 firmware does, through the auth service
		BeaconInfoUI info = openOnDetailScreen(older);
		assertEquals("001.003.000.001", ((TextView) info.findViewById(R.id.beacon_version)).getText().toString());
	}

	/** Scan menu, firmware upgrade, all devices found picked, commit: the upgrade screen for them. */
	private OTAUI openUpgrade(Beacon... beacons) throws Exception {
		Host.switchOn();
		Air.inRange(beacons);
		app = Host.launch();
		Activity scan = app.get();
		scan.findViewById(R.id.bar_more).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.action_uploadVersion).performClick();
		MulliChoiceUI multi = Robolectric.buildActivity(MulliChoiceUI.class, shadowOf(scan).getNextStartedActivity())
				.setup().get();
		idle(2);
		multi.findViewById(R.id.batchAll).performClick();
		multi.batchCommit(null);
		OTAUI ota = Robolectric.buildActivity(OTAUI.class, shadowOf(multi).getNextStartedActivity()).setup().get();
		assertEquals("Devices (" + beacons.length + ")", Host.text(ota.findViewById(R.id.update_elv_devices_info)).trim());
		return ota;
	}

	/** Back to the scan screen, which scans anew; the beacon's row, its password: the detail screen, read. */
	private BeaconInfoUI openOnDetailScreen(Beacon beacon) {
		// Pausing, stopping, restarting and resuming the scan activity makes it scan anew; idle(2)
		// lets the new listing fill before the row is looked up.
		app.pause().stop().restart().resume();
		idle(2);
		ListView devices = app.get().findViewById(R.id.deviceList);
		for (int i = 0; i < devices.getCount(); i++) {
			if (((DeviceAdv) devices.getItemAtPosition(i)).mac.equals(beacon.mac)) {
				devices.getChildAt(i - devices.getFirstVisiblePosition()).performClick();
			}
		}
		BeaconInfoUI info = Robolectric.buildActivity(BeaconInfoUI.class, shadowOf(app.get()).getNextStartedActivity())
				.setup().get();
		Dialog prompt = ShadowDialog.getLatestDialog();
		((EditText) prompt.findViewById(R.id.password)).setText(Fleet.PASSWORD);
		prompt.findViewById(R.id.okBtn).performClick();
		idle(3);
		return info;
	}

	private static void tapFile(Dialog files, String name) {
		ListView list = files.findViewById(R.id.file_list);
		for (int i = 0; i < list.getCount(); i++) {
			if (name.equals(((Map<?, ?>) list.getItemAtPosition(i)).get("showName"))) {
				// List items are maps; the one whose showName equals name is clicked through the
				// list, as a tap on that row would be.
				list.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError(name + " is not listed");
	}

	private static void enterPassword() {
		// This prompt's field is passOne, not the password field of the detail screen's prompt.
		Dialog prompt = ShadowDialog.getLatestDialog();
		((EditText) prompt.findViewById(R.id.passOne)).setText(Fleet.PASSWORD);
		prompt.findViewById(R.id.okBtn).performClick();
	}

	/** The result dialog's groups, one per line. */
	private static String results(Dialog progress) {
		// Each group's string form becomes one line; the dialog must still be showing for its
		// results to be read.
		assertTrue(progress.isShowing());
		ExpandableListAdapter groups = ((ExpandableListView) progress.findViewById(R.id.ota_upgrade_elv_result))
				.getExpandableListAdapter();
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < groups.getGroupCount(); i++) {
			text.append(groups.getGroup(i)).append('\n');
		}
		return text.toString();
	}

	/** Runs the main looper (GATT exchanges; OkHttp's answers, which arrive from its threads) until the condition holds. */
	private static void until(BooleanSupplier condition) throws InterruptedException {
		// At most 1000 rounds of 10 ms real sleep and 20 ms of looper time, about 10 s real and 20
		// s simulated. The assertion after the loop fails the test if the condition never held.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
		}
		assertTrue(condition.getAsBoolean());
	}

	private static void idle(int seconds) {
		ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
	}
}

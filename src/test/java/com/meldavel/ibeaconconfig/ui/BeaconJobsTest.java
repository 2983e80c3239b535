/*
 * Drives ScanUI and BeaconInfoUI through Robolectric, with Link as a shadow and beacons that Air
 * puts in or out of range. Each test calls launch to put its beacons in range and start the scan
 * screen. It then reaches a detail screen through tap or open: these click the beacon's list row,
 * build the activity from the intent the scan screen started, and answer its password prompt. Time
 * moves only through idle, which advances the paused main looper by whole seconds, so scans, reads
 * and writes finish at fixed points. Assertions check both the views and the Beacon objects'
 * fields, which show what was written.
 */
package com.meldavel.ibeaconconfig.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixmedex.sdk.ibeacon.data.DeviceAdv;
import com.meldavel.ibeaconconfig.R;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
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
import org.robolectric.shadows.ShadowToast;

import standin.Air;
import standin.Host;
import standin.Link;
import standin.beacon.Beacon;
import standin.beacon.Da14580;
import standin.beacon.Fleet;
import standin.beacon.Nrf51822;

/** The scan list and the beacon detail screen (read, save, password change and reset, more parameters) on the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Link.class)
public class BeaconJobsTest {

	/**
	 * Set by launch and passed to Host.close after every test.
	 */
	private ActivityController<? extends Activity> app;
	/**
	 * The activity behind app, cast to ScanUI so the test can call onRefresh; row and tap read its
	 * list and the intents it started.
	 */
	private ScanUI scan;

	@Before
	public void setUp() {
		// Runs before every test, ahead of any launch.
		Host.switchOn();
	}

	@After
	public void tearDown() {
		Host.close(app);
	}

	@Test
	public void scanListsEachBeaconOnce() throws Exception {
		// The first count shows eight beacons. Index 4 is the one the detail test expects to show
		// the Eddystone section, and index 1 shows sensor readings. The 30 seconds let the first
		// scan list all of them.
		List<Beacon> fleet = Fleet.all();
		launch(fleet);
		idle(30);
		TextView count = scan.findViewById(R.id.bar_count);
		assertEquals("8", count.getText().toString());
		String eddystone = Host.text(row(fleet.get(4).mac));
		for (String shown : new String[] { "Name: DA 1.3 eddy", "Minor: 5", "UID:0102030405060708090A-0B0C0D0E0F10",
				"URL:https://example.com", "Battery: 75%" }) {
			// Matching with the trailing newline requires the whole line, so "Minor: 5" would not
			// match a row that shows "Minor: 50".
			assertTrue(shown, eddystone.contains(shown + "\n"));
		}
		String sensor = Host.text(row(fleet.get(1).mac));
		assertTrue(sensor.contains("Temperature: 23.5°C\nHumidity: 45.0%\n"));

		// a new scan lists from scratch: a beacon gone out of range is not listed any more
		Air.outOfRange(fleet.get(0));
		Button button = scan.findViewById(R.id.bar_scan);
		// The first click starts a new scan, so the button reads Stop and the count is hidden. The
		// second click stops it, and the count then shows the seven beacons still in range.
		button.performClick();
		idle(2);
		assertEquals(scan.getString(R.string.stop), button.getText().toString());
		assertEquals(View.GONE, count.getVisibility());
		button.performClick();
		idle(1);
		assertEquals("7", count.getText().toString());

		// pull to refresh: Robolectric draws no frames, so the spinner's animation never ends and never
		// calls the listener; the test calls it as the layout would at that point
		Air.inRange(fleet.get(0));
		SwipeRefreshLayout pull = scan.findViewById(R.id.refreshLayout);
		scan.onRefresh();
		assertTrue(pull.isRefreshing());
		// The 31 seconds let the refresh scan run to its end: the spinner stops, and the beacon
		// back in range brings the count to 8 again.
		idle(31);
		assertFalse(pull.isRefreshing());
		assertEquals("8", count.getText().toString());
	}

	@Test
	public void detailScreenFillsFromEachBeacon() throws Exception {
		List<Beacon> fleet = Fleet.all();
		launch(fleet);
		// Expected version text for each fleet index, in the order Fleet.all returns; the last
		// three use a four-part, zero-padded form.
		String[] versions = { "0.1", "1.1", "1.2", "1.21", "1.3", "000.000.000.001", "001.001.000.001",
				"001.002.000.001" };
		for (int i = 0; i < fleet.size(); i++) {
			Beacon b = fleet.get(i);
			BeaconInfoUI info = open(b, Fleet.PASSWORD);
			// Each pass opens a beacon with the right password, checks that no dialog is left
			// showing and presses back before the next beacon.
			assertFalse(b.name, ShadowDialog.getLatestDialog().isShowing());
			assertEquals(b.name, text(info, R.id.beacon_name));
			assertEquals(Fleet.UUID, text(info, R.id.beacon_uuid));
			assertEquals(String.valueOf(b.minor), text(info, R.id.beacon_minor));
			assertEquals(String.valueOf(b.battery), text(info, R.id.battery));
			assertEquals(versions[i], text(info, R.id.beacon_version));
			// Only index 4 shows the Eddystone section; its UID here has no dash, unlike the scan
			// row.
			assertEquals(i == 4, info.findViewById(R.id.eddyLayout).getVisibility() == View.VISIBLE);
			if (i == 4) {
				assertEquals("UID:0102030405060708090A0B0C0D0E0F10", text(info, R.id.uidResult));
				assertEquals("URL:https://example.com", text(info, R.id.urlResult));
			}
			info.findViewById(R.id.backLayout).performClick();
		}
		// A wrong password makes the screen toast and finish instead of filling its fields.
		BeaconInfoUI refused = open(fleet.get(3), "999999");
		assertEquals("password error", ShadowToast.getTextOfLatestToast());
		assertTrue(refused.isFinishing());
	}

	@Test
	public void saveWritesTheFields() throws Exception {
		// The assertions after each save read these objects' fields to see what reached the
		// beacons.
		Da14580 plain = Fleet.da12(), eddystone = Fleet.da13();
		launch(Arrays.asList(plain, eddystone));
		// without Eddystone the hidden UID and URL fields hold the SDK's defaults and pass
		BeaconInfoUI info = open(plain, Fleet.PASSWORD);
		// a cleared number is reported, not sent
		type(info.findViewById(R.id.beacon_major), "");
		info.findViewById(R.id.update).performClick();
		// The empty major fails Integer parsing, and the toast shows the NumberFormatException
		// message; the next save with 4660 is the one that reaches the beacon.
		assertEquals("For input string: \"\"", ShadowToast.getTextOfLatestToast());
		type(info.findViewById(R.id.beacon_major), "4660");
		info.findViewById(R.id.update).performClick();
		confirmSaved(info);
		assertEquals(4660, plain.major);

		info = open(eddystone, Fleet.PASSWORD);
		type(info.findViewById(R.id.beacon_name), "Lobby");
		type(info.findViewById(R.id.nameSapce), "not-a-uid");
		info.findViewById(R.id.update).performClick();
		// A namespace that is not 32 hex digits is refused with a toast before any write: a second
		// later the name is still the old one, not "Lobby".
		assertEquals("the uid must matches'[0-9A-Fa-f]{32}'", ShadowToast.getTextOfLatestToast());
		idle(1);
		assertEquals("DA 1.3 eddy", eddystone.name);

		// Twenty hex digits replace only the namespace; the UID read back later keeps the beacon's
		// former tail 0B0C0D0E0F10.
		type(info.findViewById(R.id.nameSapce), "AABBCCDDEEFF00112233");
		((Spinner) info.findViewById(R.id.urlPre)).setSelection(1);
		type(info.findViewById(R.id.urlContent), "vendor.org/");
		((Spinner) info.findViewById(R.id.timesp)).setSelection(9);
		info.findViewById(R.id.update).performClick();
		// Here the save first raises a confirmation alert; its positive button goes on to the
		// write.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		confirmSaved(info);
		assertEquals("Lobby", eddystone.name);

		// Reopening reads the values back from the beacon, which shows they were stored and not
		// only displayed.
		info = open(eddystone, Fleet.PASSWORD);
		assertEquals("Lobby", text(info, R.id.beacon_name));
		assertEquals("UID:AABBCCDDEEFF001122330B0C0D0E0F10", text(info, R.id.uidResult));
		assertEquals("URL:https://www.vendor.org/", text(info, R.id.urlResult));
		assertEquals(9, ((Spinner) info.findViewById(R.id.timesp)).getSelectedItemPosition());
	}

	@Test
	public void changePassword() throws Exception {
		Da14580 b = Fleet.da11();
		launch(Arrays.asList(b));
		BeaconInfoUI info = open(b, Fleet.PASSWORD);
		// Both fields hold the same new password. Reopening with "abc123" succeeds only if the
		// beacon stored it.
		menu(info, R.id.action_update_pass);
		Dialog change = ShadowDialog.getLatestDialog();
		type(change.findViewById(R.id.pass_one), "abc123");
		type(change.findViewById(R.id.pass_two), "abc123");
		change.findViewById(R.id.okBtn).performClick();
		idle(1);
		assertEquals("success", ShadowToast.getTextOfLatestToast());
		assertFalse(change.isShowing());
		info.findViewById(R.id.backLayout).performClick();
		assertEquals("DA 1.1 sensor", text(open(b, "abc123"), R.id.beacon_name));
	}

	@Test
	public void resetForgottenPassword() throws Exception {
		Nrf51822 b = Fleet.nrf12();
		// The beacon gets a password the test never types. The forget link on the prompt opens a
		// reset dialog that asks for no old password.
		b.password = "zzz999";
		launch(Arrays.asList(b));
		BeaconInfoUI info = tap(b);
		ShadowDialog.getLatestDialog().findViewById(R.id.forget).performClick();
		Dialog reset = ShadowDialog.getLatestDialog();
		type(reset.findViewById(R.id.password1), "654321");
		type(reset.findViewById(R.id.password2), "654321");
		reset.findViewById(R.id.okBtn).performClick();
		idle(1);
		assertEquals("success!!!", ((TextView) reset.findViewById(R.id.msg)).getText().toString());
		// After "success!!!" the same OK button closes the dialog and finishes the detail screen;
		// the new password then opens the beacon.
		reset.findViewById(R.id.okBtn).performClick();
		assertTrue(info.isFinishing());
		assertEquals("nRF 1.2", text(open(b, "654321"), R.id.beacon_name));
	}

	@Test
	public void moreParametersDialog() throws Exception {
		Da14580 b = Fleet.da11();
		launch(Arrays.asList(b));
		BeaconInfoUI info = open(b, Fleet.PASSWORD);
		menu(info, R.id.action_more);
		Dialog more = ShadowDialog.getLatestDialog();
		assertEquals(info.getString(R.string.more_parameter_data), shadowOf(more).getTitle().toString());
		ViewGroup circle = more.findViewById(R.id.id_menulayout);
		// Child 0 of the circular menu leaves the dialog open, and child 6 closes it.
		circle.getChildAt(0).performClick();
		assertTrue(more.isShowing());
		circle.getChildAt(6).performClick();
		assertFalse(more.isShowing());
	}

	/**
	 * Beacons must be in range before Host.launch starts the scan screen; idle(2) lets the first
	 * listing arrive.
	 */
	private void launch(List<? extends Beacon> beacons) throws Exception {
		Air.inRange(beacons);
		app = Host.launch();
		scan = (ScanUI) app.get();
		idle(2);
	}

	/**
	 * Advances the paused main looper's clock and runs every task that falls due within the span,
	 * delayed ones included.
	 */
	private static void idle(int seconds) {
		ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
	}

	/** The beacon's row, scrolled into view. */
	private View row(String mac) {
		ListView list = scan.findViewById(R.id.deviceList);
		for (int i = 0; i < list.getCount(); i++) {
			if (((DeviceAdv) list.getItemAtPosition(i)).mac.equals(mac)) {
				// Selecting the item scrolls it into view so that a child view exists for it. The
				// short idle lets the list lay out before getChildAt, whose index counts from the
				// first visible position. A MAC that is not listed fails the test.
				list.setSelection(i);
				ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
				return list.getChildAt(i - list.getFirstVisiblePosition());
			}
		}
		throw new AssertionError(mac + " is not listed");
	}

	private BeaconInfoUI tap(Beacon b) {
		row(b.mac).performClick();
		// Clicking the row only records the start intent, so the test builds BeaconInfoUI from
		// that intent and brings it to resumed itself.
		return Robolectric.buildActivity(BeaconInfoUI.class, shadowOf(scan).getNextStartedActivity()).setup().get();
	}

	/** Taps the beacon's row, types the password in the prompt and presses OK. */
	private BeaconInfoUI open(Beacon b, String password) {
		BeaconInfoUI info = tap(b);
		Dialog prompt = ShadowDialog.getLatestDialog();
		type(prompt.findViewById(R.id.password), password);
		prompt.findViewById(R.id.okBtn).performClick();
		// Three seconds let the login and the reads finish before callers check fields.
		idle(3);
		return info;
	}

	/**
	 * After a write, the progress dialog's title turns into the finished text, and its confirm
	 * button finishes the detail screen.
	 */
	private static void confirmSaved(BeaconInfoUI info) {
		idle(1);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertEquals(info.getString(R.string.modify_finish), shadowOf(progress).getTitle().toString());
		progress.findViewById(R.id.sureBtn).performClick();
		assertTrue(info.isFinishing());
	}

	private static void menu(BeaconInfoUI info, int entry) {
		info.findViewById(R.id.bar_more).performClick();
		// The overflow button shows a popup, and the entry is looked up in the latest popup window
		// the application recorded.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(entry)
				.performClick();
	}

	private static void type(View field, String text) {
		((EditText) field).setText(text);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}

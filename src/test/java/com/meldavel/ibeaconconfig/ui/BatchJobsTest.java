/*
 * Drives the app's multi-choice and batch-update screens under Robolectric against devices put in
 * range through Air. openMultiChoice launches the app, waits out its first scan, taps the batch
 * entry in the popup menu and builds MulliChoiceUI from the intent the scan screen started. Tests
 * then press views by their text, type into fields by id, and idle the main looper by whole
 * seconds so scans, connections and dialogs move on; the launched controller is kept in a field
 * for tearDown.
 */
package com.meldavel.ibeaconconfig.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.meldavel.ibeaconconfig.R;

import java.util.ArrayList;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.Air;
import standin.Host;
import standin.Link;
import standin.beacon.Beacon;
import standin.beacon.Fleet;
import standin.beacon.HeartRateBand;

/** The multi-choice screen and the batch write on the stand-ins, from the scan screen's menu. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Link.class)
public class BatchJobsTest {

	/**
	 * The UUID the batch writes, unlike Fleet.UUID the beacons start with.
	 */
	private static final String UUID = "E2C56DB5DFFB48D2B060D0F5A71096E0";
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
	public void multiChoicePicksDevices() throws Exception {
		List<Beacon> fleet = Fleet.all();
		MulliChoiceUI multi = openMultiChoice(fleet);
		ListView list = multi.getListView();
		// Eight devices are listed, and the scan indicator shows while scanning.
		assertEquals(8, list.getCount());
		assertEquals(View.VISIBLE, multi.findViewById(R.id.isScan).getVisibility());
		// Next with nothing picked only shows the hint toast and starts no screen.
		press(multi, "Next");
		assertEquals(multi.getString(R.string.last_one_ble), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(multi).getNextStartedActivity());

		// "all" picks every device, also one found later; one is left out by hand, and the picks
		// survive scrolling, which hands rows over to other devices
		((CheckBox) multi.findViewById(R.id.batchAll)).performClick();
		HeartRateBand band = new HeartRateBand("F0:0D:00:00:00:01", "HR band");
		Air.inRange(band);
		idle(2);
		// Unticks the third device after "all" has also ticked the band found later.
		choice(list, 2).performClick();
		show(list, 8);
		show(list, 0);
		// the scan lasts one minute
		idle(60);
		assertEquals(View.GONE, multi.findViewById(R.id.isScan).getVisibility());
		// Once the scan ends, the indicator goes and no LE scan callback stays registered with the
		// adapter.
		assertTrue(shadowOf(Host.scanAdapter()).getLeScanCallbacks().isEmpty());
		press(multi, "Next");
		Intent next = shadowOf(multi).getNextStartedActivity();
		assertEquals(BatchUI.class.getName(), next.getComponent().getClassName());
		List<String> picked = new ArrayList<>();
		for (Beacon b : fleet) {
			picked.add(b.mac);
		}
		// remove(int) drops index 2, the device unticked by hand; the band comes last, found after
		// the others.
		picked.remove(2);
		picked.add(band.mac);
		assertEquals(picked, next.getStringArrayListExtra("devices"));
	}

	@Test
	public void batchWritesEachPickedDevice() throws Exception {
		List<Beacon> mix = new ArrayList<>(Fleet.all());
		// Index 3 gets a password other than the one the prompt will give.
		Beacon locked = mix.get(3);
		locked.password = "246810";
		HeartRateBand band = new HeartRateBand("F0:0D:00:00:00:01", "HR band");
		mix.add(band);
		MulliChoiceUI multi = openMultiChoice(mix);
		((CheckBox) multi.findViewById(R.id.batchAll)).performClick();
		press(multi, "Next");
		Intent next = shadowOf(multi).getNextStartedActivity();
		List<String> macs = next.getStringArrayListExtra("devices");
		// Eight beacons and the band: all nine are picked.
		assertEquals(9, macs.size());
		BatchUI batch = Robolectric.buildActivity(BatchUI.class, next).setup().get();

		type(batch, R.id.beacon_name, "Hall");
		type(batch, R.id.beacon_uuid, UUID);
		type(batch, R.id.beacon_major, "300");
		// Major starts at 300 and steps by 2, minor starts at 10 and steps by 5, per device in
		// pick order.
		type(batch, R.id.increment_major, "2");
		type(batch, R.id.beacon_minor, "10");
		type(batch, R.id.increment_minor, "5");
		batch.findViewById(R.id.ch_newpassword).performClick();
		type(batch, R.id.newpassword, "135790");
		batch.findViewById(R.id.update).performClick();
		// The update first asks for the current password in a dialog.
		Dialog prompt = ShadowDialog.getLatestDialog();
		((EditText) prompt.findViewById(R.id.passOne)).setText(Fleet.PASSWORD);
		prompt.findViewById(R.id.okBtn).performClick();

		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// The progress text names the first of nine devices while it connects.
		assertTrue(Host.text(progress.getWindow().getDecorView()).contains("1 / 9\n" + macs.get(0) + "\nConnecting\n"));
		idle(10);
		assertEquals(batch.getString(R.string.upgrade_result), shadowOf(progress).getTitle().toString());
		ExpandableListAdapter results = ((ExpandableListView) progress.findViewById(R.id.ota_upgrade_elv_result))
				.getExpandableListAdapter();
		// The band counts as unknown and the locked beacon refuses the password; the other seven
		// succeed.
		String[] titles = { "Succeeded (7)", "Failed (0)", "Timed out (0)", "Unknown device (1)", "Wrong password (1)" };
		List<List<String>> lists = new ArrayList<>();
		for (int g = 0; g < titles.length; g++) {
			assertEquals(titles[g], results.getGroup(g));
			List<String> children = new ArrayList<>();
			for (int c = 0; c < results.getChildrenCount(g); c++) {
				children.add((String) results.getChild(g, c));
			}
			lists.add(children);
		}
		List<String> succeeded = new ArrayList<>(macs);
		succeeded.removeAll(Arrays.asList(band.mac, locked.mac));
		assertEquals(succeeded, lists.get(0));
		assertEquals(Arrays.asList(band.mac), lists.get(3));
		assertEquals(Arrays.asList(locked.mac), lists.get(4));

		// Device i in pick order gets major 300 + 2i and minor 10 + 5i, e.g. i = 4 gives 308 and
		// 30; the locked one keeps 100, 4 and Fleet.UUID.
		for (Beacon b : mix.subList(0, 8)) {
			int i = macs.indexOf(b.mac);
			boolean written = b != locked;
			assertEquals(b.mac, written ? 300 + 2 * i : 100, b.major);
			assertEquals(b.mac, written ? 10 + 5 * i : 4, b.minor);
			assertEquals(b.mac, written ? UUID : Fleet.UUID, b.uuid);
		}
		// the password changes where the firmware takes a new one
		String[] passwords = { "135790", "135790", "135790", "246810", "135790", "000000", "000000", "135790" };
		for (int i = 0; i < passwords.length; i++) {
			assertEquals(mix.get(i).mac, passwords[i], mix.get(i).password);
		}
		assertEquals("Hall", mix.get(4).name);
		// The confirm button closes the results dialog.
		progress.findViewById(R.id.sureBtn).performClick();
		assertFalse(progress.isShowing());
	}

	@Test
	public void batchReportsBadInput() {
		ArrayList<String> macs = new ArrayList<>(Arrays.asList(Fleet.da13().mac));
		app = Robolectric.buildActivity(BatchUI.class, new Intent().putStringArrayListExtra("devices", macs)).setup();
		Activity batch = app.get();
		type(batch, R.id.beacon_uuid, UUID);
		// each is reported, and no password is asked for
		type(batch, R.id.beacon_major, "");
		batch.findViewById(R.id.update).performClick();
		// An empty major shows the number parse error's message as the toast.
		assertEquals("For input string: \"\"", ShadowToast.getTextOfLatestToast());
		type(batch, R.id.beacon_major, "1");
		type(batch, R.id.urlContent, "far-too-long-an-address");
		batch.findViewById(R.id.update).performClick();
		// An address over 17 characters is refused.
		assertEquals("the url max length is 17", ShadowToast.getTextOfLatestToast());
		type(batch, R.id.urlContent, "");
		type(batch, R.id.nameSapce, "not-a-uid");
		batch.findViewById(R.id.update).performClick();
		assertEquals("the uid must matches'[0-9A-Fa-f]{32}'", ShadowToast.getTextOfLatestToast());
		// No dialog opened, so no bad input got as far as the password prompt.
		assertNull(ShadowDialog.getLatestDialog());
	}

	/** Launches the app, lets its scan end, opens "batch update" from the menu and waits 3 s. */
	private MulliChoiceUI openMultiChoice(List<? extends Beacon> beacons) throws Exception {
		Air.inRange(beacons);
		app = Host.launch();
		ScanUI scan = (ScanUI) app.get();
		// Idles 31 seconds so the scan started at launch is over.
		idle(31);
		// Each call takes one started intent off the queue, so the loop empties it, the permission
		// screen included.
		while (shadowOf(scan).getNextStartedActivity() != null) {
			// the permission screen the launch opened
		}
		// Opens the menu, then taps batch update in the popup window it shows.
		scan.findViewById(R.id.bar_more).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.action_batchupdate).performClick();
		ShadowLooper.idleMainLooper();
		// as on a phone: the scan screen pauses, the next screen comes up, then the scan screen stops
		app.pause();
		MulliChoiceUI multi = Robolectric
				.buildActivity(MulliChoiceUI.class, shadowOf(scan).getNextStartedActivity()).setup().get();
		app.stop();
		idle(3);
		return multi;
	}

	/** Scrolls the list to a row. */
	private static void show(ListView list, int row) {
		list.setSelection(row);
		// A short idle lets the list lay out rows for the new position.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
	}

	private static CheckBox choice(ListView list, int row) {
		show(list, row);
		// Child views are indexed from the first visible row, not from the adapter position.
		return list.getChildAt(row - list.getFirstVisiblePosition()).findViewById(R.id.choice);
	}

	/** Clicks the view showing this text. */
	private static void press(Activity screen, String text) {
		assertTrue(text, press(screen.getWindow().getDecorView(), text));
	}

	/**
	 * Searches depth-first from the given view and clicks the first TextView whose text matches
	 * exactly, reporting whether one was found.
	 */
	private static boolean press(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
			return view.performClick();
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (press(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	private static void idle(int seconds) {
		ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
	}
}

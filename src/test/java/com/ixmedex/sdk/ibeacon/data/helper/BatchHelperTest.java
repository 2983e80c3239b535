/*
 * Robolectric tests of BatchHelper, which writes one BeaconData to a list of devices in order, and
 * of BatchImpl for a single device. The callback from setUp records progress and copies each final
 * report. The tests advance time with ShadowLooper, then check which result list each MAC lands in
 * and which major and minor each device ends up with.
 */
package com.ixmedex.sdk.ibeacon.data.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ixmedex.sdk.ibeacon.data.BeaconConfig;
import com.ixmedex.sdk.ibeacon.data.BeaconData;
import com.ixmedex.sdk.ibeacon.data.callback.BatchCallback;
import com.ixmedex.sdk.ibeacon.data.callback.CodeCallback;
import com.ixmedex.sdk.ibeacon.data.impl.BatchImpl;
import com.ixmedex.sdk.ibeacon.exception.BeaconDataFormatException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import standin.Air;
import standin.Link;
import standin.beacon.Beacon;
import standin.beacon.Da14580;
import standin.beacon.Fleet;
import standin.beacon.Nrf51822;

/** BatchHelper's checks, increments, result lists and stop, and BatchImpl's outcomes, on the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Link.class)
public class BatchHelperTest {

	/**
	 * Indexes passed to onTotalProgress, one for each device started.
	 */
	private final List<Integer> started = new ArrayList<>();
	/**
	 * MACs from onCurrentProgress, which is called while connecting as well as while writing.
	 */
	private final List<String> writing = new ArrayList<>();
	/** The lists of the last report: success, failure, time-out, not ours, password error. */
	private final List<List<String>> results = new ArrayList<>();
	/**
	 * Counts onBatchResult calls so each test can check there is one report per batch.
	 */
	private int reports;
	private BatchHelper helper;

	@Before
	public void setUp() {
		helper = new BatchHelper(RuntimeEnvironment.getApplication(), new BatchCallback() {
			@Override
			public void onCurrentProgress(String percent, int code, String mac) {
				writing.add(mac);
			}

			@Override
			public void onTotalProgress(int index, int count) {
				started.add(index);
			}

			@Override
			public void onBatchResult(ArrayList<ArrayList<String>> lists) {
				reports++;
				// Each report replaces the previous one, and the lists are copied so later changes
				// by the helper can't alter what the test checks.
				results.clear();
				for (ArrayList<String> list : lists) {
					results.add(new ArrayList<>(list));
				}
			}
		});
	}

	@Test
	public void checksComeBeforeAnyConnection() throws Exception {
		// major and minor are checked as the last device will get them
		rejects("major", d -> d.setMajor(65534));
		rejects("minor", d -> d.setMinorIncrement(-3));
		rejects("uuid", d -> d.setUuid(Fleet.UUID.substring(1)));
		// Power 1 and -81 are refused, while -80 passes below.
		rejects("power", d -> d.setMpower((byte) 1));
		rejects("power", d -> d.setMpower((byte) -81));
		// 11 is refused, while 5 and 0 pass.
		rejects("advTimes", d -> d.setAdvTimes(11));
		// Hour 24 and minute 60 are refused; 23 and 59 pass below.
		rejects("hour or minute", d -> d.setStopTime(new byte[] { 0, 0, 24, 0, 0, 0, 0, 0 }));
		rejects("hour or minute", d -> d.setStopTime(new byte[] { 0, 0, 0, 0, 0, 0, 0, 60 }));
		// Seven stop-time bytes and eight weekday entries are refused.
		rejects("stopTime", d -> d.setStopTime(new byte[7]));
		rejects("stopWeekday", d -> d.setStopWeekday(new boolean[8]));
		// No refused call reported progress, so the checks run before any connection is made.
		assertTrue(started.isEmpty());

		// These limits pass: majors 65533 to 65535, minors 2 down to 0, power -80, advTimes 0, and
		// hours 23 with minutes 59.
		BeaconData edges = data(65533, 1, 2, -1);
		edges.setMpower((byte) -80);
		edges.setAdvTimes(0);
		edges.setStopTime(new byte[] { 23, 59, 23, 59, 23, 59, 23, 59 });
		helper.startBatchTask(Fleet.PASSWORD, macs(Fleet.da01(), Fleet.da11(), Fleet.da12()), edges);
		// Only index 0 so far: the first device starts within the call, and no looper time has
		// passed for the others.
		assertEquals(Arrays.asList(0), started);
	}

	@Test
	public void eachDeviceEndsUnderOneOutcome() throws Exception {
		Da14580 eddystone = Fleet.da13(), old = Fleet.da01(), gone = Fleet.da11();
		Nrf51822 nrf = Fleet.nrf12(), other = new Nrf51822("C5:18:22:00:04:00", "001.002.000.001");
		Nrf51822 two = new Nrf51822("C5:18:22:00:09:00", "002.000.000.001");
		Da14580 refusing = Fleet.da12();
		refusing.refuse = BeaconConfig.da14580PasswordUUID;
		other.name = "nRF 1.2 b";
		two.name = "nRF 2.0";
		// A password other than Fleet.PASSWORD puts these three in the password-error list.
		old.password = other.password = two.password = "999999";
		Air.inRange(eddystone, old, gone, nrf, other, two, refusing);
		// gone is in the batch but can't be reached, so it ends in the time-out list.
		Air.outOfRange(gone);
		// a new password too short for the firmware: the data is written, the password change fails
		helper.startBatchTask(Fleet.PASSWORD, macs(eddystone, nrf, gone, old, other, two, refusing), data(65529, 1, 6, -1), "123");
		// 35 s of looper time lets every device finish, including the one that times out.
		idle(35);
		assertEquals(1, reports);
		assertEquals(Arrays.asList(list(), list(eddystone, nrf, refusing), list(gone), list(), list(old, other, two)), results);
		// Increments follow list position: eddystone, first in the list, gets 65529 and 6; nrf,
		// second, gets 65530 and 5.
		assertEquals(Arrays.asList(65529, 6, 65530, 5), Arrays.asList(eddystone.major, eddystone.minor, nrf.major, nrf.minor));
		// The failed password change leaves both devices on the old password.
		assertEquals(Arrays.asList(Fleet.PASSWORD, Fleet.PASSWORD), Arrays.asList(eddystone.password, nrf.password));
		// Devices that were never written keep major 100.
		assertEquals(Arrays.asList(100, 100), Arrays.asList(old.major, gone.major));
	}

	@Test
	public void stopCountsTheDeviceInHandAndTheRestAsFailed() throws Exception {
		// A stop with no batch running still reports, with all five lists empty.
		helper.stopBatchTask();
		assertEquals(Arrays.asList(list(), list(), list(), list(), list()), results);

		Da14580 first = Fleet.da01(), second = Fleet.da12(), third = Fleet.da13();
		Air.inRange(first, second, third);
		helper.startBatchTask(Fleet.PASSWORD, macs(first, second, third), data(200, 0, 10, 0));
		// Steps 5 ms at a time until the second device reports progress, so it is the device in
		// hand at the stop.
		while (!writing.contains(second.mac)) {
			ShadowLooper.idleMainLooper(5, TimeUnit.MILLISECONDS);
		}
		helper.stopBatchTask();
		idle(5);
		assertEquals(2, reports);
		// first finished before the stop; second (in hand) and third (never reached) both count as
		// failures, and third keeps major 100.
		assertEquals(Arrays.asList(list(first), list(second, third), list(), list(), list()), results);
		assertEquals(Arrays.asList(200, 100), Arrays.asList(first.major, third.major));

		// stopped while connecting to a device gone out of range: the task ends when the attempt does
		Air.outOfRange(first);
		helper.startBatchTask(Fleet.PASSWORD, macs(first, third), data(200, 0, 10, 0));
		idle(1);
		helper.stopBatchTask();
		idle(30);
		// The third report comes only after the attempt on first gives up, and third is never
		// written.
		assertEquals(3, reports);
		assertEquals(Arrays.asList(list(), list(first, third), list(), list(), list()), results);
		assertEquals(100, third.major);
	}

	@Test
	public void oneDeviceTaskRunsAgainAfterAStop() throws Exception {
		Da14580 b = Fleet.da12();
		Air.inRange(b);
		BatchImpl task = new BatchImpl(new CodeCallback() {
			@Override
			public void onGetCode(int code, String mac, String msg) {
			}
		}, b.mac, Fleet.PASSWORD);
		task.modify(RuntimeEnvironment.getApplication(), data(300, 0, 1, 0), null);
		idle(2);
		// stop must leave the task able to run again, which the second modify shows by writing
		// 400.
		task.stop();
		task.modify(RuntimeEnvironment.getApplication(), data(400, 0, 1, 0), null);
		idle(2);
		assertEquals(400, b.major);
	}

	/** Valid data for three devices but for the change, which the named check must refuse. */
	private void rejects(String check, Consumer<BeaconData> change) {
		// These values pass every check for three devices, so any refusal comes from change.
		BeaconData data = data(65531, 2, 4, -2);
		change.accept(data);
		BeaconDataFormatException e = assertThrows(BeaconDataFormatException.class,
				() -> helper.startBatchTask(Fleet.PASSWORD, macs(Fleet.da01(), Fleet.da11(), Fleet.da12()), data));
		// The message also serves as the assertion's failure text, and it must name the check.
		assertTrue(e.getMessage(), e.getMessage().contains(check));
	}

	private static BeaconData data(int major, int majorStep, int minor, int minorStep) {
		BeaconData data = new BeaconData();
		data.setUuid(Fleet.UUID);
		data.setMajor(major);
		data.setMajorIncrement(majorStep);
		data.setMinor(minor);
		data.setMinorIncrement(minorStep);
		data.setAdvTimes(5);
		return data;
	}

	private static ArrayList<String> macs(Beacon... beacons) {
		ArrayList<String> macs = new ArrayList<>();
		for (Beacon b : beacons) {
			macs.add(b.mac);
		}
		return macs;
	}

	private static List<String> list(Beacon... beacons) {
		return macs(beacons);
	}

	/**
	 * Runs the main-looper tasks that fall due within the given seconds of virtual time.
	 */
	private static void idle(int seconds) {
		ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
	}
}

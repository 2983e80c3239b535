/*
 * Checks SingleHelper's input checks and the connect, read, save and password sessions it runs
 * against beacons put in range through Air, idling the main looper so the Bluetooth callbacks can
 * arrive. Calls logs each callback as text, so a test can compare the whole order of outcomes.
 * connect() closes the previous session, opens a new one and keeps its helper in the field, so
 * later updates go over that link; reset() runs a password reset on a helper of its own and
 * returns the code it got.
 */
package com.ixmedex.sdk.ibeacon.data.helper;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.ixmedex.sdk.ibeacon.adv.impl.DeviceScanner;
import com.ixmedex.sdk.ibeacon.data.BeaconConfig;
import com.ixmedex.sdk.ibeacon.data.BeaconData;
import com.ixmedex.sdk.ibeacon.data.callback.PWResetCallback;
import com.ixmedex.sdk.ibeacon.data.callback.SingleBeaconCallback;
import com.ixmedex.sdk.ibeacon.exception.BeaconDataFormatException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import standin.Air;
import standin.Host;
import standin.Link;
import standin.beacon.Beacon;
import standin.beacon.Da14580;
import standin.beacon.Fleet;
import standin.beacon.Nrf51822;

/** SingleHelper's checks, and the sessions behind the beacon detail screen (SingleImpl, ResetPWImpl) on the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Link.class)
public class SingleHelperTest {

	/**
	 * Logs every result as text in arrival order, e.g. "connect 0" then "data" for a good login.
	 */
	static final class Calls extends SingleBeaconCallback {
		final List<String> got = new ArrayList<>();
		/**
		 * The last BeaconData read from the device; savesPerChip edits this copy and sends it
		 * back.
		 */
		BeaconData data;

		@Override
		public void onConnectResult(int code) {
			got.add("connect " + code);
		}

		@Override
		public void onBeaconDataGet(BeaconData beaconData) {
			data = beaconData;
			got.add("data");
		}

		@Override
		public void onDataUpdateResult(int code) {
			got.add("save " + code);
		}

		@Override
		public void onPasswordUpdataResult(int code) {
			got.add("password " + code);
		}

		/**
		 * The latest outcome; throws if no callback has arrived yet, since get(-1) is out of
		 * range.
		 */
		String last() {
			return got.get(got.size() - 1);
		}
	}

	/**
	 * Set by connect(); checksBeforeSending's local helper hides it, so there the connected one is
	 * reached as this.helper.
	 */
	private SingleHelper helper;

	@Before
	public void setUp() {
		Host.switchOn();
	}

	@After
	public void tearDown() {
		DeviceScanner.getInstance().stopScan();
	}

	@Test
	public void checksBeforeSending() throws Exception {
		Da14580 b = Fleet.da12();
		Air.inRange(b);
		Calls calls = new Calls();
		SingleHelper helper = new SingleHelper(calls);
		// Each is refused at the call, before any link: five characters, seven characters, and a
		// character that is neither letter nor digit.
		for (String password : new String[] { "12345", "abc!23", "1234567" }) {
			assertThrows(BeaconDataFormatException.class, () -> helper.conn(b.mac, RuntimeEnvironment.getApplication(), password));
		}
		// Saving with no open session is reported as code 10 through the callback, not thrown.
		helper.updateBeaconData(new BeaconData());
		assertEquals("save 10", calls.last());

		connect(b, Fleet.PASSWORD);
		// Each fault breaks one field of otherwise valid data: a short UUID, major 65536 (one past
		// 16 bits), minor -1, mpower 1, 10001 advertising times, a 24 in the stop time and eight
		// weekdays.
		List<Consumer<BeaconData>> faults = Arrays.asList(d -> d.setUuid("FDA50693"), d -> d.setMajor(65536),
				d -> d.setMinor(-1), d -> d.setMpower((byte) 1), d -> d.setAdvTimes(10001),
				d -> d.setStopTime(new byte[] { 0, 0, 24, 0, 0, 0, 0, 0 }), d -> d.setStopWeekday(new boolean[8]));
		for (Consumer<BeaconData> fault : faults) {
			BeaconData data = new BeaconData();
			data.setUuid(Fleet.UUID);
			fault.accept(data);
			assertThrows(BeaconDataFormatException.class, () -> this.helper.updateBeaconData(data));
		}
		// The device keeps its minor of 3, so none of the refused data reached it.
		idle(1);
		assertEquals(3, b.minor);

		Calls away = new Calls();
		// No beacon answers this MAC: after idling past thirty seconds the only outcome is connect
		// code 7.
		new SingleHelper(away).conn("00:11:22:33:44:55", RuntimeEnvironment.getApplication(), Fleet.PASSWORD);
		idle(31);
		assertEquals(Arrays.asList("connect 7"), away.got);
	}

	@Test
	public void savesPerChip() throws Exception {
		List<byte[]> frames = new ArrayList<>();
		// Records each frame written to this DA 0.1, to count the writes one save takes.
		Da14580 da = new Da14580("DA:14:58:00:01:00", "0.1", PROPERTY_READ | PROPERTY_WRITE) {
			@Override
			public int write(UUID uuid, byte[] value) {
				frames.add(value);
				return super.write(uuid, value);
			}
		};
		da.name = "DA 0.1";
		Nrf51822 nrf = Fleet.nrf12(), old = Fleet.nrfOld();
		Air.inRange(da, nrf, old);
		for (Beacon b : Arrays.asList(da, nrf, old)) {
			Calls calls = connect(b, Fleet.PASSWORD);
			calls.data.setUuid("00112233445566778899AABBCCDDEEFF");
			calls.data.setMajor(513);
			calls.data.setMinor(1027);
			calls.data.setDeviceName("Dock");
			helper.updateBeaconData(calls.data);
			idle(1);
			assertEquals("save 0", calls.last());
			assertEquals("00112233445566778899AABBCCDDEEFF", b.uuid);
			assertEquals(513, b.major);
			assertEquals(1027, b.minor);
		}
		assertEquals(4, frames.size());
		assertEquals("Dock", da.name);
		// The stored name differs per chip: the DA keeps it as given, this nRF holds it padded
		// with zeros to nine characters, and the old nRF keeps its name.
		assertEquals("Dock00000", nrf.name);
		assertEquals("nRF old", old.name);
	}

	@Test
	public void da14580PasswordBelow12() throws Exception {
		Da14580 b = Fleet.da01();
		Air.inRange(b);
		// A wrong password gives code 8 and no data; the right one gives 0 and then the data.
		assertEquals(Arrays.asList("connect 8"), connect(b, "999999").got);
		Calls calls = connect(b, Fleet.PASSWORD);
		assertEquals(Arrays.asList("connect 0", "data"), calls.got);
		// changed meanwhile from another phone: the device refuses old+new and the read-back tells
		b.password = "other1";
		helper.updataPassword("abc123");
		idle(1);
		assertEquals("password 3", calls.last());
		// The reset needs no old password: it returns 0 and the device takes the new one.
		assertEquals(0, reset(b, "abc123"));
		assertEquals("abc123", b.password);

		// a refused read ends the session and the reset with an outcome
		Da14580 refusing = Fleet.da11();
		// With its password characteristic refused, login fails with 3 and the reset with 6.
		refusing.refuse = BeaconConfig.da14580PasswordUUID;
		Air.inRange(refusing);
		assertEquals(Arrays.asList("connect 3"), connect(refusing, Fleet.PASSWORD).got);
		assertEquals(6, reset(refusing, "abc123"));
	}

	@Test
	public void da14580PasswordFrom12() throws Exception {
		Da14580 b = Fleet.da12w();
		Air.inRange(b);
		Calls calls = connect(b, Fleet.PASSWORD);
		helper.updataPassword("abc123");
		idle(1);
		assertEquals(Arrays.asList("connect 0", "data", "password 0"), calls.got);
		assertEquals("abc123", b.password);
		b.password = "other1";
		helper.updataPassword("def456");
		idle(1);
		assertEquals("password 3", calls.last());
		assertEquals(0, reset(b, "zz9999"));
		assertEquals("zz9999", b.password);
	}

	@Test
	public void nrf51822PasswordByNotification() throws Exception {
		Nrf51822 b = Fleet.nrf12();
		Air.inRange(b);
		assertEquals(Arrays.asList("connect 8"), connect(b, "999999").got);
		Calls calls = connect(b, Fleet.PASSWORD);
		helper.updataPassword("abc123");
		idle(1);
		assertEquals(Arrays.asList("connect 0", "data", "password 0"), calls.got);
		assertEquals("abc123", b.password);
		b.password = "other1";
		helper.updataPassword("def456");
		idle(1);
		assertEquals("password 3", calls.last());

		// 2.0 authenticates as 1.2 does
		Nrf51822 two = new Nrf51822("C5:18:22:00:09:00", "002.000.000.001");
		two.name = "nRF 2.0";
		Air.inRange(two);
		assertEquals(Arrays.asList("connect 8"), connect(two, "999999").got);
	}

	private Calls connect(Beacon b, String password) throws Exception {
		// The previous link is closed before the next opens; two idle seconds let login and read
		// finish.
		if (helper != null) {
			helper.disConn();
		}
		Calls calls = new Calls();
		helper = new SingleHelper(calls);
		helper.conn(b.mac, RuntimeEnvironment.getApplication(), password);
		idle(2);
		return calls;
	}

	private static int reset(Beacon b, String password) throws Exception {
		// Stays -1 if no result arrives within the two idle seconds; an array since the anonymous
		// callback cannot assign a local.
		int[] code = { -1 };
		new SingleHelper(new Calls()).forgetPassword(b.mac, RuntimeEnvironment.getApplication(), password,
				new PWResetCallback() {
					@Override
					public void OnResetresult(int result) {
						code[0] = result;
					}
				});
		idle(2);
		return code[0];
	}

	private static void idle(int seconds) {
		ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
	}
}

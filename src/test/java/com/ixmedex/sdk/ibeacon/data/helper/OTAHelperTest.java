package com.ixmedex.sdk.ibeacon.data.helper;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothGatt;
import android.content.Context;

import com.ixmedex.sdk.ibeacon.data.BeaconConfig;
import com.ixmedex.sdk.ibeacon.data.callback.OTACallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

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

/** The upgrade rules on the stand-ins: DA14580 (enableOTA per device, records and closing checksum), nRF51822 (legacy DFU). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Link.class)
public class OTAHelperTest {
	private static final File FIRMWARE = new File(System.getProperty("basedir", "."), "stubs/firmware");
	private final Context app = RuntimeEnvironment.getApplication();
	private final Map<String, List<Integer>> progress = new HashMap<>();
	private List<ArrayList<String>> results;
	/** The user stops the task at this call of onCurrentProgress (0: never). */
	private int calls, stopAt;
	private final OTACallback callback = new OTACallback() {
		@Override
		public void onCurrentProgress(String percent, int code, String mac) {
			if (++calls == stopAt) {
				OTAHelper.getInstance().stopOTATask();
			}
			if (code == 4) {
				progress.computeIfAbsent(mac, m -> new ArrayList<>()).add(Integer.valueOf(percent));
			}
		}

		@Override
		public void onOTAResult(ArrayList<ArrayList<String>> r) {
			results = r;
		}
	};

	@Before
	public void setUp() {
		Host.switchOn();
	}

	@Test
	public void enableOtaDecidesForEachDeviceAndTheUpgradedTakeEveryRecord() throws Exception {
		Da14580 v11 = Fleet.da11(), v13 = Fleet.da13(), v01 = Fleet.da01(), v121 = Fleet.da12w(), low = Fleet.da12();
		Da14580 latest = new Da14580("DA:14:58:00:06:00", "1.32", PROPERTY_WRITE);
		latest.name = "DA 1.32";
		v13.battery = 40;
		low.battery = 39;
		Da14580[] all = { v11, v13, v01, v121, latest, low };
		Air.inRange(all);
		// the file holds IXV1.31: series 1.3, revision 1
		OTAHelper.getInstance().startOTATask(app, macs(all), Fleet.PASSWORD, new File(FIRMWARE, "da14580_v1.31.hex"), callback);
		idle(10);
		List<String> none = Collections.emptyList();
		// success, failure, time-out, not ours, not supported (0.1), wrong password, latest version (1.32 is
		// newer), version error (1.21 cannot go to 1.3), low power (under 40 %)
		assertEquals(Arrays.asList(macs(v11, v13), none, none, none, macs(v01), none,
				macs(latest), macs(v121), macs(low)), results);
		// the upgraded took every record and the closing checksum (the sum of the data bytes): they run the
		// file's version now, the others what they had
		String[] firmware = new String[all.length];
		for (int i = 0; i < firmware.length; i++) {
			firmware[i] = all[i].firmware;
		}
		assertEquals(Arrays.asList("1.31", "1.31", "0.1", "1.21", "1.32", "1.2"), Arrays.asList(firmware));
		assertEquals(2, progress.size());
		assertEquals(Integer.valueOf(100), progress.get(v13.mac).get(progress.get(v13.mac).size() - 1));
	}

	@Test
	public void failedReadsAndWritesCountAsFailedAndAConnectionTimeOutAsTimedOut() throws Exception {
		Da14580 start = Fleet.da11(), read = Fleet.da12(), records = Fleet.da13(), away = Fleet.da12w();
		start.refuse = BeaconConfig.da14580OTAComaUUID;
		read.refuse = BeaconConfig.da14580DataUUID;
		// its records are refused, so is the closing checksum then
		records.refuse = BeaconConfig.da14580OTADataUUID;
		Air.inRange(start, read, records, away);
		Air.outOfRange(away);
		OTAHelper.getInstance().startOTATask(app, macs(start, read, records, away), Fleet.PASSWORD,
				new File(FIRMWARE, "da14580_v1.31.hex"), callback);
		idle(40);
		List<String> none = Collections.emptyList();
		assertEquals(Arrays.asList(none, macs(start, read, records), macs(away), none, none, none, none, none, none), results);
	}

	@Test
	public void legacyDfuThroughTheBootloader() throws Exception {
		Nrf51822 nrf = Fleet.nrf12();
		Da14580 da = Fleet.da13();
		Air.inRange(nrf, da);
		// on a phone set to a decimal-comma locale
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			OTAHelper.getInstance().startOTAForNordic(app, macs(nrf, da), new File(FIRMWARE, "nrf51822_v1.3.zip"), callback);
			idle(5);
		} finally {
			Locale.setDefault(locale);
		}
		// a device without the DFU service cannot take this firmware: version error
		List<String> none = Collections.emptyList();
		assertEquals(Arrays.asList(macs(nrf), none, none, none, none, none, none, macs(da), none), results);
		// receipts every 12 packets of 20 bytes (240, 480, 720, 960 of the 1024 bytes), then the validation
		assertEquals(Arrays.asList(23, 46, 70, 93, 100), progress.get(nrf.mac));
		// its bootloader (at MAC + 1) took the sizes, init packet and image, checked the init packet's CRC
		// and reset into the new firmware
		assertEquals("001.003.000.001", nrf.version);
	}

	@Test
	public void legacyDfuToAMacWithALeadingZeroByteAndResetsSeenAsLinkTimeOuts() throws Exception {
		Nrf51822 zero = new Nrf51822("00:18:22:00:03:00", "001.002.000.001"), reset = Fleet.nrf12();
		zero.name = "nRF 00";
		reset.dropStatus = BluetoothGatt.GATT_CONNECTION_TIMEOUT;
		Air.inRange(zero, reset);
		OTAHelper.getInstance().startOTAForNordic(app, macs(zero, reset), new File(FIRMWARE, "nrf51822_v1.3.zip"), callback);
		idle(5);
		assertEquals(macs(zero, reset), results.get(0));
		assertEquals(Arrays.asList("001.003.000.001", "001.003.000.001"), Arrays.asList(zero.version, reset.version));
	}

	@Test
	public void aStopInTheBootloaderPhaseEndsTheRun() throws Exception {
		// calls: 1 connecting, 2 reconnecting to the bootloader, 3 the first progress of the image; with 0 the
		// stop comes while the application link is up, before the DFU start
		for (int call : new int[] { 0, 2, 3 }) {
			Nrf51822 nrf = Fleet.nrf12();
			Da14580 da = Fleet.da13();
			Air.inRange(nrf, da);
			calls = 0;
			stopAt = call;
			results = null;
			OTAHelper.getInstance().startOTAForNordic(app, macs(nrf, da), new File(FIRMWARE, "nrf51822_v1.3.zip"), callback);
			if (call == 0) {
				ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
				OTAHelper.getInstance().stopOTATask();
			}
			idle(5);
			List<String> none = Collections.emptyList();
			assertEquals(Arrays.asList(none, macs(nrf, da), none, none, none, none, none, none, none), results);
			assertEquals("001.002.000.001", nrf.version);
		}
	}

	@Test
	public void anInitPacketGoesOutOneWriteAtATimeAndOneWithAnotherCrcFails() throws Exception {
		// it lists five SoftDevices: 22 bytes
		File zip = withInitPacket("FFFFFFFFFFFFFFFF0500FEFF6400870088008900460C");
		Nrf51822 nrf = Fleet.nrf12();
		nrf.oneWriteAtATime = true;
		Air.inRange(nrf);
		OTAHelper.getInstance().startOTAForNordic(app, macs(nrf), zip, callback);
		idle(5);
		assertEquals(macs(nrf), results.get(0));
		assertEquals("001.003.000.001", nrf.version);

		// an init packet whose CRC is not the image's: the bootloader does not validate it
		Nrf51822 other = Fleet.nrf11();
		Air.inRange(other);
		OTAHelper.getInstance().startOTAForNordic(app, macs(other), withInitPacket("FFFFFFFFFFFFFFFF0100FEFF470C"), callback);
		idle(5);
		assertEquals(macs(other), results.get(1));
		assertEquals("001.001.000.001", other.version);
	}

	/** The nRF51822 firmware with this init packet (hex). */
	private File withInitPacket(String hex) throws IOException {
		File zip = new File(app.getCacheDir(), "nrf51822_init.zip");
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(new File(FIRMWARE, "nrf51822_v1.3.zip")));
				ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
				out.putNextEntry(new ZipEntry(entry.getName()));
				out.write(entry.getName().endsWith(".dat") ? Beacon.hex(hex) : in.readAllBytes());
			}
		}
		return zip;
	}

	private static ArrayList<String> macs(Beacon... beacons) {
		ArrayList<String> macs = new ArrayList<>();
		for (Beacon b : beacons) {
			macs.add(b.mac);
		}
		return macs;
	}

	private static void idle(int seconds) {
		ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
	}
}

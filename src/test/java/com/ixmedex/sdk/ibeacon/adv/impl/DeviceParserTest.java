/*
 * Robolectric tests that give DeviceParser.parser hand-built advertisement records and check the
 * DeviceAdv it returns. Each test joins hex fragments for the flags, a beacon or Eddystone frame,
 * a service-data block and a name record. parse turns the fragments into bytes and passes one
 * fixed device and rssi, so mac and rssi are checked as values passed straight through.
 */
package com.ixmedex.sdk.ibeacon.adv.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.ixmedex.sdk.ibeacon.data.AdvMode;
import com.ixmedex.sdk.ibeacon.data.DeviceAdv;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The advertisement layouts the scan list is built from. */
@RunWith(RobolectricTestRunner.class)
public class DeviceParserTest {

	static final String FLAGS = "020106";
	/** service data block: 0x9A, 0x53 (sensor), 10 bytes, battery 88, temperature 23.5 °C, humidity 45 % */
	static final String SENSOR = "12169A53" + "00000000000000000000" + "58" + "667E" + "6873";
	static final String NAME = "05094861 6C6C";

	@Test
	public void iBeaconWithSensorBlockAndName() {
		// C5 read as a signed byte is the expected tx power of -59, and the SENSOR block supplies
		// battery 88 and senserType 1.
		DeviceAdv adv = parse(FLAGS + "1AFF4C000215 FDA50693A4E24FB1AFCFC6EB07647825 1234 0102 C5" + SENSOR + NAME);
		assertEquals(AdvMode.IBEACON, adv.advMode);
		assertEquals(1, adv.advtotalValue);
		assertEquals("FDA50693A4E24FB1AFCFC6EB07647825", adv.uuid);
		assertEquals(0x1234, adv.major);
		assertEquals(0x0102, adv.minor);
		assertEquals(-59, adv.txPower);
		assertEquals(88, adv.battery);
		assertEquals(1, adv.senserType);
		assertEquals(23.5f, adv.temperature, 0.001f);
		assertEquals(45f, adv.humidity, 0.001f);
		// The name comes from the NAME record, not from the device's own name "Dev" set in parse.
		assertEquals("Hall", adv.beaconName);
		assertEquals("DA:14:58:00:00:01", adv.mac);
		assertEquals(-70, adv.rssi);
	}

	@Test
	public void sensorValuesUnderADecimalCommaLocale() {
		Locale locale = Locale.getDefault();
		// The German locale writes decimals with a comma, and the sensor values must come out the
		// same; finally restores the old default so later tests are unaffected.
		Locale.setDefault(Locale.GERMANY);
		try {
			DeviceAdv adv = parse(FLAGS + "1AFF4C000215 FDA50693A4E24FB1AFCFC6EB07647825 1234 0102 C5" + SENSOR + NAME);
			assertEquals(23.5f, adv.temperature, 0.001f);
			// the same block after an Eddystone UID frame
			adv = parse(FLAGS + "0303AAFE 1716AAFE00F6 00112233445566778899 AABBCCDDEEFF 0000" + SENSOR + NAME);
			assertEquals(45f, adv.humidity, 0.001f);
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void eddystoneFramesAndForeignRecords() {
		// UID: tx power -10, namespace 10 bytes, instance 6, reserved 2; the battery block follows it
		DeviceAdv uid = parse(FLAGS + "0303AAFE 1716AAFE00F6 00112233445566778899 AABBCCDDEEFF 0000"
				+ "0E169A52 00000000000000000000 4B" + NAME);
		assertEquals(AdvMode.UID, uid.advMode);
		assertEquals("00112233445566778899", uid.uiData.getNameSpace());
		assertEquals("AABBCCDDEEFF", uid.uiData.getInstance());
		assertEquals(-10, uid.txPower);
		assertEquals(75, uid.battery);
		// The block marked 52 carries only the battery (4B, asserted as 75), so senserType stays
		// 0, unlike with the 53 block.
		assertEquals(0, uid.senserType);

		// URL: https://www. vendor .org/ (prefix 1, suffix 1), then without a suffix
		DeviceAdv url = parse(FLAGS + "0303AAFE 0D16AAFE10EC01 76656E646F72 01");
		assertEquals(AdvMode.URL, url.advMode);
		assertEquals("https://www.vendor.org/", url.urlData.getUrlString());
		assertEquals(-20, url.txPower);
		DeviceAdv plain = parse(FLAGS + "0303AAFE 0C16AAFE10F402 76656E646F72");
		assertEquals("http://vendor", plain.urlData.getUrlString());
		assertEquals(-12, plain.txPower);

		// a manufacturer record that is no iBeacon: only the device's own name is kept
		DeviceAdv other = parse(FLAGS + "05FF590001 02" + NAME);
		assertNull(other.advMode);
		assertEquals("Dev", other.beaconName);
	}

	private static DeviceAdv parse(String hex) {
		// The spaces in the fragments only aid reading; they are stripped before each pair of hex
		// digits becomes one byte.
		hex = hex.replace(" ", "");
		byte[] record = new byte[hex.length() / 2];
		for (int i = 0; i < record.length; i++) {
			record[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		// Robolectric's adapter and shadow provide a device with a fixed MAC and name, so no
		// hardware is needed.
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("DA:14:58:00:00:01");
		shadowOf(device).setName("Dev");
		return DeviceParser.parser(record, -70, device);
	}
}

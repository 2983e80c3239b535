/*
 * Stand-in beacons' addresses and factory defaults: the set the start command and the tests put in
 * range. Each call gives a fresh beacon in its factory state. nRF51822 addresses end in :00, so the
 * DFU bootloader one reboots into can take its MAC + 1.
 */
package standin.beacon;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;

import java.util.Arrays;
import java.util.List;

public final class Fleet {

	/** The password beacons leave the factory with (the app's debug batch uses it too). */
	public static final String PASSWORD = "000000";
	public static final String UUID = "FDA50693A4E24FB1AFCFC6EB07647825";

	private Fleet() {
	}

	public static Da14580 da01() {
		return set(new Da14580("DA:14:58:00:01:00", "0.1", PROPERTY_READ | PROPERTY_WRITE), "DA 0.1", 1, 95);
	}

	/** 1.1, with the temperature and humidity sensor. */
	public static Da14580 da11() {
		Da14580 b = set(new Da14580("DA:14:58:00:02:00", "1.1", PROPERTY_READ | PROPERTY_WRITE), "DA 1.1 sensor", 2, 90);
		b.temperature = 23.5f;
		b.humidity = 45f;
		return b;
	}

	/** 1.2 whose password characteristic is readable (0x0A): the connect check reads and compares. */
	public static Da14580 da12() {
		return set(new Da14580("DA:14:58:00:03:00", "1.2", PROPERTY_READ | PROPERTY_WRITE), "DA 1.2", 3, 85);
	}

	/** 1.21 whose password characteristic is write-only: the connect check is a write's status. */
	public static Da14580 da12w() {
		return set(new Da14580("DA:14:58:00:04:00", "1.21", PROPERTY_WRITE), "DA 1.21", 4, 80);
	}

	/** 1.3, advertising iBeacon, Eddystone UID and URL. */
	public static Da14580 da13() {
		Da14580 b = set(new Da14580("DA:14:58:00:05:00", "1.3", PROPERTY_WRITE), "DA 1.3 eddy", 5, 75);
		b.mode = 7;
		return b;
	}

	public static Nrf51822 nrfOld() {
		return set(new Nrf51822("C5:18:22:00:01:00", null), "nRF old", 6, 70);
	}

	public static Nrf51822 nrf11() {
		return set(new Nrf51822("C5:18:22:00:02:00", "001.001.000.001"), "nRF 1.1", 7, 65);
	}

	public static Nrf51822 nrf12() {
		return set(new Nrf51822("C5:18:22:00:03:00", "001.002.000.001"), "nRF 1.2", 8, 60);
	}

	public static List<Beacon> all() {
		return Arrays.asList(da01(), da11(), da12(), da12w(), da13(), nrfOld(), nrf11(), nrf12());
	}

	private static <B extends Beacon> B set(B beacon, String name, int minor, int battery) {
		beacon.name = name;
		beacon.major = 100;
		beacon.minor = minor;
		beacon.battery = battery;
		return beacon;
	}
}

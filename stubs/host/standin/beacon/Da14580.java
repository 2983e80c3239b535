/*
 * Stand-in for a DA14580 beacon of one firmware line ("0.1", "1.1", "1.2", "1.3", optionally with a
 * revision digit such as "1.21"). Its GATT table: GAP and GATT services, then the configuration
 * service (version, data and password characteristics) and, from 1.1, the vendor service (gain, the
 * firmware upgrade's command and data; from 1.3 also Eddystone). Reads and writes follow the layouts the
 * SDK's SingleImpl, ResetPWImpl and dialog OTAImpl use; from 1.3 it also advertises Eddystone UID and
 * URL packets as its advertising mode says. An upgrade ('p' 00 00 FF FF, the HEX records as address,
 * type, data, checksum, then 'P' and the data bytes' sum, big-endian) is taken when that sum matches
 * the records received: the beacon then runs the version string the records hold, and its line and
 * GATT table follow it (from 1.3: the Eddystone characteristic and Eddystone advertising).
 */
package standin.beacon;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;

import com.ixmedex.sdk.ibeacon.data.BeaconConfig;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Da14580 extends Beacon {

	public static final UUID CONFIG_SERVICE = UUID.fromString("669a0c20-0008-0398-e411-d26820c58020");
	public static final UUID VENDOR_SERVICE = uuid16(0x8680);
	static final int READ_WRITE = PROPERTY_READ | PROPERTY_WRITE;

	public String firmware;
	/** The line as a number: 1, 11, 12 or 13; an upgrade moves it to the line of the firmware it brings. */
	public int line;
	public int company = 0x4C00;
	/** Advertising interval in 0.625 ms units. */
	public int intervalUnits = 800;
	/** The last gain frame written; the gain is at index 3. */
	public byte[] gainFrame = { (byte) 0xFF, 0, (byte) 0xC5, 0, 3 };
	/** Stop weekdays as frame 4 carries them: bits 7..1 are Sunday..Monday. */
	public int stopDays;
	public byte[] stopTimes = new byte[8];
	/** Eddystone (1.3): advertising mode bits (1 iBeacon, 2 URL, 4 UID), tx power, UID, URL frame as written. */
	public int mode = 1;
	public byte eddyPower = (byte) 0xC5;
	public byte[] uid = hex("0102030405060708090A0B0C0D0E0F10");
	public byte[] url = { 10, 0, 3, 'e', 'x', 'a', 'm', 'p', 'l', 'e', 7 };
	/** The records of the upgrade under way; null when none is. */
	private ByteArrayOutputStream upgrade;
	private long upgradeSum;

	/** passwordProperties: PROPERTY_READ | PROPERTY_WRITE (0x0A) or PROPERTY_WRITE alone (from 1.2). */
	public Da14580(String mac, String firmware, int passwordProperties) {
		super(mac);
		this.firmware = firmware;
		this.line = lineOf(firmware);
		service(CONFIG_SERVICE);
		characteristic(BeaconConfig.da14580VersionUUID, PROPERTY_READ, () -> ("IXV" + this.firmware).getBytes(), null);
		characteristic(BeaconConfig.da14580DataUUID, READ_WRITE, this::data, this::frame);
		characteristic(BeaconConfig.da14580PasswordUUID, passwordProperties, () -> (heldBefore + password).getBytes(),
				this::password);
		if (line >= 11) {
			service(VENDOR_SERVICE);
			characteristic(BeaconConfig.da14580GainUUID, READ_WRITE, () -> gainFrame.clone(), v -> {
				gainFrame = v;
				return 0;
			});
			characteristic(BeaconConfig.da14580OTAComaUUID, PROPERTY_WRITE, null, this::upgradeCommand);
			characteristic(BeaconConfig.da14580OTADataUUID, PROPERTY_WRITE, null, this::upgradeRecord);
		}
		if (line >= 13) {
			eddystoneCharacteristic();
		}
	}

	private static int lineOf(String firmware) {
		return Integer.parseInt(firmware.substring(0, 1) + firmware.charAt(2));
	}

	/** Adds Eddystone to the vendor service, the last one added. */
	private void eddystoneCharacteristic() {
		characteristic(BeaconConfig.da14580EddystoneUUID, READ_WRITE, this::eddystone, this::eddystoneFrame);
	}

	@Override
	public int interval() {
		return intervalUnits * 5 / 8;
	}

	@Override
	public List<byte[]> advertisements() {
		List<byte[]> packets = new ArrayList<>();
		if (line < 13 || (mode & 1) != 0) {
			packets.add(iBeacon(company));
		}
		if (line >= 13 && (mode & 4) != 0) {
			byte[] frame = new byte[20];
			frame[1] = eddyPower;
			System.arraycopy(uid, 0, frame, 2, 16);
			packets.add(eddystoneAdvertisement(frame));
		}
		if (line >= 13 && (mode & 2) != 0) {
			byte[] frame = Arrays.copyOfRange(url, 0, url.length);
			frame[0] = 0x10;
			frame[1] = eddyPower;
			packets.add(eddystoneAdvertisement(frame));
		}
		return packets;
	}

	private byte[] eddystoneAdvertisement(byte[] frame) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { 2, 1, 6, 3, 3, (byte) 0xAA, (byte) 0xFE, (byte) (frame.length + 3), 0x16, (byte) 0xAA,
				(byte) 0xFE }, 0, 11);
		out.write(frame, 0, frame.length);
		return scanResponse(out);
	}

	/** The data characteristic's read: company, UUID, major, minor, power, battery, interval, name, stop days and times. */
	private byte[] data() {
		byte[] d = new byte[61];
		put16(d, 4, company);
		System.arraycopy(hex(uuid), 0, d, 8, 16);
		put16(d, 24, major);
		put16(d, 26, minor);
		d[28] = power;
		put16(d, 29, (long) Math.ceil((2 + battery / 100.0) / 0.003515));
		put16(d, 31, intervalUnits);
		System.arraycopy(name.getBytes(), 0, d, 33, name.length());
		d[48] = (byte) name.length();
		d[52] = (byte) stopDays;
		System.arraycopy(stopTimes, 0, d, 53, 8);
		return d;
	}

	/** The four 18-byte data frames: 1 UUID, 2 company/major/minor/power/interval, 3 name, 4 clock and stop days/times. */
	private int frame(byte[] f) {
		if (f.length != 18 || f[1] != 0x12) {
			return REFUSED;
		}
		switch (f[0]) {
		case 1:
			uuid = hex(f, 2, 16);
			break;
		case 2:
			company = u16(f, 4);
			major = u16(f, 8);
			minor = u16(f, 10);
			power = f[12];
			intervalUnits = u16(f, 15);
			break;
		case 3:
			name = new String(f, 2, f[17]);
			break;
		case 4:
			stopDays = f[5] & 0xFF;
			stopTimes = Arrays.copyOfRange(f, 6, 14);
			break;
		default:
			return REFUSED;
		}
		return 0;
	}

	/** Below 1.2 the written "old new" is read back; from 1.2 "old new 0/1" answers by its status. */
	private int password(byte[] value) {
		return takePassword(new String(value)) ? 0 : REFUSED;
	}

	private int upgradeCommand(byte[] c) {
		if (c.length == 5 && c[0] == 'p') {
			upgrade = new ByteArrayOutputStream();
			upgradeSum = 0;
			return 0;
		}
		if (c.length != 5 || c[0] != 'P' || upgrade == null || upgradeSum != ((long) u16(c, 1) << 16 | u16(c, 3))) {
			return REFUSED;
		}
		String image = new String(upgrade.toByteArray(), StandardCharsets.ISO_8859_1);
		Matcher version = Pattern.compile("IXV(\\d\\.[\\d.]*)").matcher(image);
		upgrade = null;
		if (!version.find()) {
			return REFUSED;
		}
		firmware = version.group(1);
		int was = line;
		line = lineOf(firmware);
		if (was < 13 && line >= 13) {
			eddystoneCharacteristic();
		}
		return 0;
	}

	/** A data record (type 0) adds its data bytes to the image and to the sum; other records are taken as they come. */
	private int upgradeRecord(byte[] r) {
		if (upgrade == null || r.length < 4) {
			return REFUSED;
		}
		if (r[2] == 0) {
			upgrade.write(r, 3, r.length - 4);
			for (int i = 3; i < r.length - 1; i++) {
				upgradeSum += r[i] & 0xFF;
			}
		}
		return 0;
	}

	/** Mode, then UID (frame type, tx power, 16 bytes, 2 reserved), then the URL frame with the tx power in byte 1. */
	private byte[] eddystone() {
		byte[] v = new byte[21 + url.length];
		v[0] = (byte) mode;
		v[2] = eddyPower;
		System.arraycopy(uid, 0, v, 3, 16);
		System.arraycopy(url, 0, v, 21, url.length);
		v[22] = eddyPower;
		return v;
	}

	/** {0x0a, 0x5a} asks for a read; a UID, URL or mode frame is told by its second byte. */
	private int eddystoneFrame(byte[] f) {
		if (f.length < 2 || f.length < 3 && f[1] != 0x5A) {
			return REFUSED;
		}
		switch (f[1]) {
		case 0x5A:
			return 0;
		case 0x01:
			uid = Arrays.copyOfRange(f, 2, 18);
			return 0;
		case 0x00:
			url = f.clone();
			return 0;
		case (byte) 0xFF:
			mode = f[2];
			if (f[0] == 3) {
				eddyPower = f[3];
			}
			return 0;
		default:
			return REFUSED;
		}
	}
}

/*
 * Stand-in for an nRF51822 beacon: old firmware (no version characteristic), 1.0/1.1 (version, no
 * auth) or 1.2 and later (auth and notify characteristics: a password write is answered by a
 * notification, byte 0 = 0 and byte 1 = 1 accepted or 0 refused, once the client enabled it). Its GATT
 * table: GAP and GATT services, the beacon service (UUID, major/minor, name, version), the battery
 * service, from 1.2 the auth service, and the legacy DFU service; reads and writes as the SDK's
 * SingleImpl and ResetPWImpl use them. The DFU start command (1, image type) on its control point
 * resets it into its bootloader (DfuBootloader, at MAC + 1), which brings it back with the new firmware
 * and, when that firmware is 1.2 or later, with the auth service.
 */
package standin.beacon;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;

import com.ixmedex.sdk.ibeacon.data.BeaconConfig;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import standin.Air;

public class Nrf51822 extends Beacon {

	public static final UUID BEACON_SERVICE = UUID.fromString("955a1523-0fe2-f5aa-a094-84b8d4f3e8ad");
	public static final UUID AUTH_SERVICE = UUID.fromString("995a1525-0fe2-f5aa-a094-84b8d4f3e8bb");
	static final int READ_WRITE = PROPERTY_READ | PROPERTY_WRITE;

	/** "major.minor.debug.type" in hex fields, e.g. "001.002.000.001"; null for the old firmware. */
	public String version;
	public int interval = 500;

	public Nrf51822(String mac, String version) {
		super(mac);
		this.version = version;
		service(BEACON_SERVICE);
		characteristic(BeaconConfig.nrf51822UUID, READ_WRITE, () -> hex(uuid), v -> {
			if (v.length != 16) {
				return REFUSED;
			}
			uuid = hex(v, 0, 16);
			return 0;
		});
		characteristic(BeaconConfig.nrf51822MajorMinor, READ_WRITE,
				() -> new byte[] { (byte) (major >> 8), (byte) major, (byte) (minor >> 8), (byte) minor }, v -> {
					if (v.length != 4) {
						return REFUSED;
					}
					major = u16(v, 0);
					minor = u16(v, 2);
					return 0;
				});
		characteristic(BeaconConfig.nrf51822Name, READ_WRITE, () -> name.getBytes(), v -> {
			name = new String(v);
			return 0;
		});
		if (version != null) {
			characteristic(BeaconConfig.nrf51822Version, PROPERTY_READ, () -> this.version.getBytes(), null);
		}
		service(uuid16(0x180F));
		characteristic(BeaconConfig.nrf51822Battery, PROPERTY_READ, () -> new byte[] { (byte) battery }, null);
		if (authenticates()) {
			authService();
		}
		service(DfuBootloader.DFU_SERVICE);
		characteristic(DfuBootloader.CONTROL_POINT, PROPERTY_WRITE | PROPERTY_NOTIFY, null, v -> {
			if (v.length != 2 || v[0] != 1) {
				return REFUSED;
			}
			Air.outOfRange(this);
			dropPeer();
			Air.inRange(new DfuBootloader(this));
			return 0;
		});
		characteristic(DfuBootloader.PACKET, PROPERTY_WRITE_NO_RESPONSE, null, v -> REFUSED);
		characteristic(DfuBootloader.VERSION, PROPERTY_READ, () -> new byte[] { 1, 0 }, null);
	}

	/** Runs the firmware an upgrade brought: its GATT table gains the auth service when that firmware has it. */
	void upgradeTo(String firmware) {
		boolean had = authenticates();
		version = firmware;
		if (!had && authenticates()) {
			authService();
		}
	}

	private boolean authenticates() {
		return version != null && version.compareTo("001.002") > 0;
	}

	private void authService() {
		service(AUTH_SERVICE);
		characteristic(BeaconConfig.nrf51822Auth, PROPERTY_WRITE, null, v -> {
			notifyPeer(BeaconConfig.nrf51822Notify, new byte[] { 0, (byte) (takePassword(new String(v)) ? 1 : 0) });
			return 0;
		});
		characteristic(BeaconConfig.nrf51822Notify, PROPERTY_NOTIFY, null, null);
	}

	@Override
	public int interval() {
		return interval;
	}

	@Override
	public List<byte[]> advertisements() {
		return Collections.singletonList(iBeacon(0x4C00));
	}
}

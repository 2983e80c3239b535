/*
 * Stand-in for a Bluetooth LE device that is not a beacon of ours: a heart-rate band. It advertises its
 * name and its heart-rate service, and serves the standard GAP, GATT, heart-rate and battery services
 * from its own state; it has none of our beacons' configuration characteristics.
 */
package standin.beacon;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;

import java.util.Collections;
import java.util.List;

public class HeartRateBand extends Beacon {

	public HeartRateBand(String mac, String name) {
		super(mac);
		this.name = name;
		service(uuid16(0x180D));
		characteristic(uuid16(0x2A37), PROPERTY_NOTIFY, null, null);
		service(uuid16(0x180F));
		characteristic(uuid16(0x2A19), PROPERTY_READ, () -> new byte[] { (byte) battery }, null);
	}

	@Override
	public int interval() {
		return 1000;
	}

	@Override
	public List<byte[]> advertisements() {
		byte[] packet = new byte[9 + name.length()];
		System.arraycopy(new byte[] { 2, 1, 6, 3, 3, 0x0D, 0x18, (byte) (name.length() + 1), 9 }, 0, packet, 0, 9);
		System.arraycopy(name.getBytes(), 0, packet, 9, name.length());
		return Collections.singletonList(packet);
	}
}

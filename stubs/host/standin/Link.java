/*
 * Stand-in for the phone's Bluetooth stack on one GATT link to a stand-in beacon: a Robolectric shadow
 * of BluetoothGatt, registered with @Config(shadows = Link.class). Air hands it the beacon when the app
 * calls connectGatt on a MAC in range; discovery, reads, writes, descriptor writes and notifications
 * then reach the beacon, and its answers come back as the BluetoothGattCallback calls Android makes:
 * later (one exchange time on the main looper), one by one, with the beacon's own status; a beacon that
 * resets ends the link from its side. For a beacon set oneWriteAtATime, a write while the last is under
 * way is refused, as Android does.
 */
package standin;

import static android.bluetooth.BluetoothGatt.GATT_READ_NOT_PERMITTED;
import static android.bluetooth.BluetoothGatt.GATT_SUCCESS;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
import static android.bluetooth.BluetoothProfile.STATE_CONNECTED;
import static android.bluetooth.BluetoothProfile.STATE_DISCONNECTED;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import standin.beacon.Beacon;

@Implements(BluetoothGatt.class)
public class Link extends ShadowBluetoothGatt implements Beacon.Peer {

	/** Milliseconds one GATT exchange takes over the air. */
	static final int EXCHANGE_MS = 15;
	static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	@RealObject
	private BluetoothGatt gatt;
	private final Handler air = new Handler(Looper.getMainLooper());
	private Beacon beacon;
	private boolean closed, writing;
	private final List<BluetoothGattService> discovered = new ArrayList<>();
	private final Set<UUID> listening = new HashSet<>();

	/** Connects as connectGatt(autoConnect false) does to a device in range. */
	void open(Beacon to) {
		air.postDelayed(() -> {
			if (!closed) {
				beacon = to;
				to.connected(this);
				getGattCallback().onConnectionStateChange(gatt, GATT_SUCCESS, STATE_CONNECTED);
			}
		}, EXCHANGE_MS);
	}

	/** A connection to a device out of range: Android gives up after its time-out. */
	void timeOut() {
		air.postDelayed(() -> {
			if (!closed) {
				getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_CONNECTION_TIMEOUT, STATE_DISCONNECTED);
			}
		}, 30_000);
	}

	/** Runs the beacon's side of an exchange, and the callback, if the link is still up by then. */
	private boolean exchange(Runnable r) {
		Beacon at = beacon;
		if (at == null) {
			return false;
		}
		air.postDelayed(() -> {
			if (beacon == at && !closed) {
				r.run();
			}
		}, EXCHANGE_MS);
		return true;
	}

	@Override
	@Implementation
	protected boolean discoverServices() {
		return exchange(() -> {
			discovered.clear();
			for (Beacon.Service s : beacon.services) {
				BluetoothGattService service = new BluetoothGattService(s.uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
				for (Beacon.Characteristic c : s.characteristics) {
					BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(c.uuid, c.properties, 0);
					if ((c.properties & (PROPERTY_NOTIFY | PROPERTY_INDICATE)) != 0) {
						ch.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
					}
					service.addCharacteristic(ch);
				}
				discovered.add(service);
			}
			getGattCallback().onServicesDiscovered(gatt, GATT_SUCCESS);
		});
	}

	@Override
	@Implementation
	protected List<BluetoothGattService> getServices() {
		return new ArrayList<>(discovered);
	}

	@Override
	@Implementation
	protected BluetoothGattService getService(UUID uuid) {
		for (BluetoothGattService s : discovered) {
			if (s.getUuid().equals(uuid)) {
				return s;
			}
		}
		return null;
	}

	@Override
	@Implementation
	protected boolean readCharacteristic(BluetoothGattCharacteristic c) {
		return (c.getProperties() & PROPERTY_READ) != 0 && exchange(() -> {
			byte[] value = beacon.read(c.getUuid());
			c.setValue(value);
			getGattCallback().onCharacteristicRead(gatt, c, value == null ? GATT_READ_NOT_PERMITTED : GATT_SUCCESS);
		});
	}

	@Override
	@Implementation
	protected boolean writeCharacteristic(BluetoothGattCharacteristic c) {
		if ((c.getProperties() & (PROPERTY_WRITE | PROPERTY_WRITE_NO_RESPONSE)) == 0 || c.getValue() == null
				|| writing && beacon != null && beacon.oneWriteAtATime) {
			return false;
		}
		byte[] value = c.getValue().clone();
		return writing = exchange(() -> {
			writing = false;
			int status = beacon.write(c.getUuid(), value);
			boolean acknowledged = c.getWriteType() != BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
			getGattCallback().onCharacteristicWrite(gatt, c, acknowledged ? status : GATT_SUCCESS);
		});
	}

	@Override
	@Implementation
	protected boolean setCharacteristicNotification(BluetoothGattCharacteristic c, boolean enable) {
		if (enable) {
			listening.add(c.getUuid());
		} else {
			listening.remove(c.getUuid());
		}
		return true;
	}

	@Override
	@Implementation
	protected boolean writeDescriptor(BluetoothGattDescriptor d) {
		byte[] value = d.getValue();
		return d.getCharacteristic() != null && exchange(() -> {
			beacon.subscribe(d.getCharacteristic().getUuid(), value != null && value.length > 0 && value[0] != 0);
			getGattCallback().onDescriptorWrite(gatt, d, GATT_SUCCESS);
		});
	}

	/** The beacon notifies: delivered when the app asked for this characteristic's notifications. */
	@Override
	public void changed(UUID uuid, byte[] value) {
		exchange(() -> {
			for (BluetoothGattService s : discovered) {
				BluetoothGattCharacteristic c = s.getCharacteristic(uuid);
				if (c != null && listening.contains(uuid)) {
					c.setValue(value);
					getGattCallback().onCharacteristicChanged(gatt, c);
				}
			}
		});
	}

	/** The beacon ended the link: Android reports the disconnection with the beacon's dropStatus (0 unless set). */
	@Override
	public void dropped() {
		int status = beacon.dropStatus;
		beacon = null;
		reportDisconnection(status);
	}

	@Override
	@Implementation
	protected void disconnect() {
		if (beacon == null) {
			return;
		}
		beacon.disconnected(this);
		beacon = null;
		reportDisconnection(GATT_SUCCESS);
	}

	/** Android reports the disconnection with this status (0 for one the app asked for). */
	private void reportDisconnection(int status) {
		air.postDelayed(() -> {
			if (!closed) {
				getGattCallback().onConnectionStateChange(gatt, status, STATE_DISCONNECTED);
			}
		}, EXCHANGE_MS);
	}

	@Override
	@Implementation
	protected void close() {
		if (beacon != null) {
			beacon.disconnected(this);
			beacon = null;
		}
		closed = true;
	}
}

/*
 * Stand-in for the air around the phone: puts stand-in beacons in range. Each one advertises at its
 * own interval to every LE scan the app has running (the LeScanCallbacks registered on the phone's
 * adapters), and a GATT connection the app opens to its MAC reaches it through Link (the BluetoothGatt
 * shadow, which must be registered: @Config(shadows = Link.class)); a connection to one gone out of
 * range times out.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.shadow.api.Shadow;

import standin.beacon.Beacon;

public final class Air {

	private static final Map<String, Beacon> inRange = new HashMap<>();

	private Air() {
	}

	/** Brings beacons in range; one with the MAC of a beacon already in range takes its place. */
	public static void inRange(List<? extends Beacon> beacons) {
		Handler air = new Handler(Looper.getMainLooper());
		for (Beacon b : beacons) {
			inRange.put(b.mac, b);
			BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(b.mac);
			shadowOf(device).setGattConnectionInterceptor(gatt -> {
				Object link = Shadow.extract(gatt);
				if (!(link instanceof Link)) {
					throw new IllegalStateException("register the stand-ins' link: @Config(shadows = standin.Link.class)");
				}
				if (inRange.get(b.mac) == b) {
					((Link) link).open(b);
				} else {
					((Link) link).timeOut();
				}
			});
			air.post(new Runnable() {
				@Override
				public void run() {
					if (inRange.get(b.mac) != b) {
						return;
					}
					for (byte[] packet : b.advertisements()) {
						for (BluetoothAdapter adapter : Host.adapters()) {
							for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
								scan.onLeScan(device, b.rssi, packet);
							}
						}
					}
					air.postDelayed(this, b.interval());
				}
			});
		}
	}

	public static void inRange(Beacon... beacons) {
		inRange(java.util.Arrays.asList(beacons));
	}

	/** Takes a beacon out of range: it stops advertising, and new connections to it time out. */
	public static void outOfRange(Beacon beacon) {
		inRange.remove(beacon.mac, beacon);
	}
}

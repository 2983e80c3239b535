/*
 * Stand-in for a Bluetooth LE beacon, a device the app reaches over the air; the base of the DA14580
 * and nRF51822 stand-ins. It keeps the state every beacon has (name, UUID, major, minor, power,
 * battery, sensor readings, password), builds its advertising packets from it (standin.Air sends
 * them) and serves a GATT table: services of characteristics, each answering reads and writes from
 * the beacon's state (standin.Link carries them). Add a service with service(uuid) and its
 * characteristics with characteristic(...) right after it.
 */
package standin.beacon;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public abstract class Beacon {

	/** Answers a read from the beacon's state; null refuses it. */
	public interface Read {
		byte[] value();
	}

	/** Takes a written value; answers the GATT status (0: accepted). */
	public interface Write {
		int take(byte[] value);
	}

	/** The phone on the other end of a GATT link, as the beacon sees it. */
	public interface Peer {
		void changed(UUID characteristic, byte[] value);

		/** The beacon ended the link (it resets). */
		void dropped();
	}

	public static final class Characteristic {
		public final UUID uuid;
		public final int properties;
		final Read read;
		final Write write;

		Characteristic(UUID uuid, int properties, Read read, Write write) {
			this.uuid = uuid;
			this.properties = properties;
			this.read = read;
			this.write = write;
		}
	}

	public static final class Service {
		public final UUID uuid;
		public final List<Characteristic> characteristics = new ArrayList<>();

		Service(UUID uuid) {
			this.uuid = uuid;
		}
	}

	/** The status a beacon answers a write it refuses with. */
	public static final int REFUSED = 3;

	public final String mac;
	public String name;
	public String uuid = Fleet.UUID;
	public int major, minor;
	public byte power = (byte) -59;
	public int battery = 90, rssi = -60;
	/** °C and %RH of the sensor model; null for the battery-only model. */
	public Float temperature, humidity;
	public String password = Fleet.PASSWORD;
	/** A characteristic whose reads and writes this beacon fails, as a faulty device does; null: none. */
	public UUID refuse;
	/** The status Android reports this beacon's resets with: 0, or 8 (the link's time-out) as many phones see a reset. */
	public int dropStatus;
	/** Set: a write on this beacon's link while the last is under way is refused, as Android's stack does; off: all are taken. */
	public boolean oneWriteAtATime;
	/** First half of the last password write taken; reads of the password give it before the password. */
	protected String heldBefore = password;

	public final List<Service> services = new ArrayList<>();
	private final Set<UUID> subscribed = new HashSet<>();
	private Peer peer;

	protected Beacon(String mac) {
		this.mac = mac;
		service(uuid16(0x1800));
		characteristic(uuid16(0x2A00), PROPERTY_READ, () -> name.getBytes(), null);
		service(uuid16(0x1801));
		characteristic(uuid16(0x2A05), PROPERTY_INDICATE, null, null);
	}

	/** The packets of one advertising event, each as a scan record. */
	public abstract List<byte[]> advertisements();

	/** Milliseconds between advertising events. */
	public abstract int interval();

	public final void service(UUID uuid) {
		services.add(new Service(uuid));
	}

	/** Adds a characteristic to the service added last; read or write may be null. */
	public final void characteristic(UUID uuid, int properties, Read read, Write write) {
		services.get(services.size() - 1).characteristics.add(new Characteristic(uuid, properties, read, write));
	}

	// ---- the GATT server side, called by the link

	public void connected(Peer peer) {
		this.peer = peer;
		subscribed.clear();
	}

	public void disconnected(Peer peer) {
		if (this.peer == peer) {
			this.peer = null;
		}
	}

	public byte[] read(UUID uuid) {
		Characteristic c = find(uuid);
		return c == null || c.read == null || c.uuid.equals(refuse) ? null : c.read.value();
	}

	public int write(UUID uuid, byte[] value) {
		Characteristic c = find(uuid);
		return c == null || c.write == null || c.uuid.equals(refuse) ? REFUSED : c.write.take(value);
	}

	/** The client configuration descriptor of a characteristic was written. */
	public void subscribe(UUID uuid, boolean on) {
		if (on) {
			subscribed.add(uuid);
		} else {
			subscribed.remove(uuid);
		}
	}

	protected void notifyPeer(UUID uuid, byte[] value) {
		if (peer != null && subscribed.contains(uuid)) {
			peer.changed(uuid, value);
		}
	}

	/** Ends the link to the phone from the beacon's side, as a reset does. */
	protected void dropPeer() {
		Peer p = peer;
		peer = null;
		if (p != null) {
			p.dropped();
		}
	}

	private Characteristic find(UUID uuid) {
		for (Service s : services) {
			for (Characteristic c : s.characteristics) {
				if (c.uuid.equals(uuid)) {
					return c;
				}
			}
		}
		return null;
	}

	/**
	 * A password write: old and new (6 characters each), then a mode. Mode "1" checks the password
	 * (connect); otherwise (mode "0", "3" or none) the new one is taken when the old one is right or
	 * equals the new one (a reset sends the new password twice).
	 */
	protected boolean takePassword(String text) {
		if (text.length() < 12) {
			return false;
		}
		String old = text.substring(0, 6), next = text.substring(6, 12);
		if (text.length() == 13 && text.charAt(12) == '1') {
			return old.equals(password) && next.equals(password);
		}
		if (!old.equals(password) && !old.equals(next)) {
			return false;
		}
		heldBefore = old;
		password = next;
		return true;
	}

	// ---- advertising: flags and iBeacon, then the scan response (sensor block and name)

	protected byte[] iBeacon(int company) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { 2, 1, 6, 0x1A, (byte) 0xFF, (byte) (company >> 8), (byte) company, 2, 0x15 }, 0, 9);
		out.write(hex(uuid), 0, 16);
		out.write(new byte[] { (byte) (major >> 8), (byte) major, (byte) (minor >> 8), (byte) minor, power }, 0, 5);
		return scanResponse(out);
	}

	/** Appends the sensor block (0x9A, 0x52 battery or 0x53 with temperature and humidity) and the name. */
	protected byte[] scanResponse(ByteArrayOutputStream out) {
		byte[] block = new byte[19];
		block[0] = 18;
		block[1] = 0x16;
		block[2] = (byte) 0x9A;
		block[3] = (byte) (temperature == null ? 0x52 : 0x53);
		block[14] = (byte) battery;
		if (temperature != null) {
			put16(block, 15, Math.round((temperature + 46.85) / 175.72 * 65536));
			put16(block, 17, Math.round((humidity + 6) / 125 * 65536));
		}
		out.write(block, 0, block.length);
		out.write(name.length() + 1);
		out.write(9);
		out.write(name.getBytes(), 0, name.length());
		return out.toByteArray();
	}

	// ---- bytes

	public static UUID uuid16(int n) {
		return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", n));
	}

	public static byte[] hex(String text) {
		byte[] b = new byte[text.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	public static String hex(byte[] b, int from, int length) {
		StringBuilder s = new StringBuilder();
		for (int i = from; i < from + length; i++) {
			s.append(String.format("%02X", b[i]));
		}
		return s.toString();
	}

	static void put16(byte[] b, int at, long value) {
		b[at] = (byte) (value >> 8);
		b[at + 1] = (byte) value;
	}

	static int u16(byte[] b, int at) {
		return (b[at] & 0xFF) << 8 | b[at + 1] & 0xFF;
	}
}

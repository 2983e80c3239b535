/*
 * Stand-in for the legacy DFU bootloader an nRF51822 stand-in resets into on the DFU start command: it
 * takes the application's MAC + 1 and serves GAP, GATT and the legacy DFU service (control point,
 * packet, version). It takes the steps in the order the protocol has them: start (image sizes on the
 * packet characteristic), init packet, packet receipt interval, image, validate, activate; it answers on
 * the control point with 0x10, the request code and a status, and with 0x11 and the bytes received every
 * N packets. Validation checks the image's CRC16 against the init packet's; on activate it resets into
 * the application, which then has the firmware version the validated image holds.
 */
package standin.beacon;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.Air;

public class DfuBootloader extends Beacon {

	public static final UUID DFU_SERVICE = UUID.fromString("00001530-1212-efde-1523-785feabcd123");
	public static final UUID CONTROL_POINT = UUID.fromString("00001531-1212-efde-1523-785feabcd123");
	public static final UUID PACKET = UUID.fromString("00001532-1212-efde-1523-785feabcd123");
	public static final UUID VERSION = UUID.fromString("00001534-1212-efde-1523-785feabcd123");
	static final int SUCCESS = 1, INVALID_STATE = 2, DATA_SIZE_EXCEEDS_LIMIT = 4, CRC_ERROR = 5;

	public final Nrf51822 application;
	/** The request whose data the packet characteristic takes now: 1 image sizes, 2 init packet, 3 image; 0 none. */
	private int step;
	private int imageSize, receiptEvery, packets;
	private final ByteArrayOutputStream init = new ByteArrayOutputStream(), image = new ByteArrayOutputStream();
	private boolean valid;

	public DfuBootloader(Nrf51822 application) {
		super(String.format("%012X", Long.parseLong(application.mac.replace(":", ""), 16) + 1)
				.replaceAll("(..)(?!$)", "$1:"));
		this.application = application;
		dropStatus = application.dropStatus;
		oneWriteAtATime = application.oneWriteAtATime;
		name = "DfuTarg";
		service(DFU_SERVICE);
		characteristic(CONTROL_POINT, PROPERTY_WRITE | PROPERTY_NOTIFY, null, this::command);
		characteristic(PACKET, PROPERTY_WRITE_NO_RESPONSE, null, this::packet);
		characteristic(VERSION, PROPERTY_READ, () -> new byte[] { 8, 0 }, null);
	}

	@Override
	public int interval() {
		return 100;
	}

	@Override
	public List<byte[]> advertisements() {
		byte[] packet = new byte[5 + name.length()];
		System.arraycopy(new byte[] { 2, 1, 6, (byte) (name.length() + 1), 9 }, 0, packet, 0, 5);
		System.arraycopy(name.getBytes(), 0, packet, 5, name.length());
		return Collections.singletonList(packet);
	}

	private int command(byte[] c) {
		switch (c[0]) {
		case 1: // start, image type in c[1]: the image sizes follow
		case 3: // receive the image
			step = c[0];
			return 0;
		case 2: // init packet: 0 begins it, 1 ends it
			step = c[1] == 0 ? 2 : 0;
			if (c[1] == 1) {
				respond(2, init.size() > 2 ? SUCCESS : INVALID_STATE);
			}
			return 0;
		case 8: // a receipt every N packets
			receiptEvery = c[1] & 0xFF | (c[2] & 0xFF) << 8;
			return 0;
		case 4: // validate
			byte[] in = init.toByteArray();
			valid = in.length > 2 && image.size() == imageSize
					&& crc16(image.toByteArray()) == ((in[in.length - 1] & 0xFF) << 8 | in[in.length - 2] & 0xFF);
			respond(4, valid ? SUCCESS : CRC_ERROR);
			return 0;
		case 5: // activate and reset
			Matcher version = Pattern.compile("\\d{3}\\.\\d{3}\\.\\d{3}\\.\\d{3}")
					.matcher(new String(image.toByteArray(), StandardCharsets.ISO_8859_1));
			if (valid && version.find()) {
				application.upgradeTo(version.group());
			}
			Air.outOfRange(this);
			dropPeer();
			Air.inRange(application);
			return 0;
		default:
			return REFUSED;
		}
	}

	private int packet(byte[] p) {
		switch (step) {
		case 1: // soft device, bootloader and application sizes, little-endian
			imageSize = le32(p, 0) + le32(p, 4) + le32(p, 8);
			step = 0;
			respond(1, SUCCESS);
			return 0;
		case 2:
			init.write(p, 0, p.length);
			return 0;
		case 3:
			image.write(p, 0, p.length);
			if (image.size() >= imageSize) {
				step = 0;
				respond(3, image.size() == imageSize ? SUCCESS : DATA_SIZE_EXCEEDS_LIMIT);
			} else if (receiptEvery > 0 && ++packets % receiptEvery == 0) {
				int n = image.size();
				notifyPeer(CONTROL_POINT, new byte[] { 0x11, (byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24) });
			}
			return 0;
		default:
			return REFUSED;
		}
	}

	private void respond(int request, int status) {
		notifyPeer(CONTROL_POINT, new byte[] { 0x10, (byte) request, (byte) status });
	}

	private static int le32(byte[] b, int at) {
		return b[at] & 0xFF | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | (b[at + 3] & 0xFF) << 24;
	}

	/** CRC-16/CCITT (initial value 0xFFFF), as the legacy bootloader computes it over the image. */
	private static int crc16(byte[] data) {
		int crc = 0xFFFF;
		for (byte b : data) {
			crc = (crc >> 8 | crc << 8) & 0xFFFF;
			crc ^= b & 0xFF;
			crc ^= (crc & 0xFF) >> 4;
			crc ^= (crc << 12) & 0xFFFF;
			crc ^= ((crc & 0xFF) << 5) & 0xFFFF;
		}
		return crc;
	}
}

/*
 * Robolectric tests of BeaconData in both directions. packData and packEddydata must produce the
 * exact byte frames a save writes, and load_da14580_Data must map a 61-byte read to the same
 * fields. Data frames start with their index and their length (0x12, 18), and multi-byte numbers
 * are big-endian.
 */
package com.ixmedex.sdk.ibeacon.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** BeaconData: the DA14580 data characteristic's read layout and the frames a save writes. */
@RunWith(RobolectricTestRunner.class)
public class BeaconDataTest {

	static final byte[] TIMES = { 8, 0, 12, 30, 13, 0, 18, 45 };

	@Test
	public void dataFrames() throws Exception {
		BeaconData data = new BeaconData();
		data.setUuid("00112233445566778899AABBCCDDEEFF");
		data.setCompanyId(0x004C);
		data.setMajor(0x1234);
		data.setMinor(0x0506);
		data.setMpower((byte) -60);
		data.setAdvTimes(1000);
		data.setDeviceName("Lobby");
		data.setStopWeekday(new boolean[] { true, false, false, false, false, false, true });
		data.setStopTime(TIMES);
		List<byte[]> frames = data.packData();

		assertArrayEquals(new byte[] { 1, 0x12, 0x00, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88, (byte) 0x99,
				(byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0xDD, (byte) 0xEE, (byte) 0xFF }, frames.get(0));
		// 0x00 0x4C is companyId, followed by major and minor big-endian and power -60; 0x0640 is
		// 1600, that is advTimes 1000 ms divided by 0.625 ms.
		assertArrayEquals(new byte[] { 2, 0x12, 0x1A, (byte) 0xFF, 0x00, 0x4C, 2, 0x15, 0x12, 0x34, 0x05, 0x06, -60, 1, 1,
				0x06, 0x40, 0 }, frames.get(1));
		// The name is zero-padded to 15 bytes, and its length, 5, ends the frame.
		assertArrayEquals(new byte[] { 3, 0x12, 'L', 'o', 'b', 'b', 'y', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5 }, frames.get(2));
		byte[] fourth = frames.get(3);
		// today as a bit of the stop-day byte: Monday bit 1 ... Sunday bit 7
		int day = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
		assertEquals((byte) (1 << day), fourth[2]);
		// 0x82 sets bits 1 and 7 (Monday and Sunday), the first and last entries of stopWeekday.
		assertEquals((byte) 0x82, fourth[5]);
		assertArrayEquals(TIMES, Arrays.copyOfRange(fourth, 6, 14));

		// the eddystone frames: UID, URL, then the mode, with the URL tx power from revision x.x1 on
		data.setUIDData(UIDBean.createUid("00112233445566778899", "AABBCCDDEEFF"));
		data.setURLData(URLBean.createBean("http://vendor"));
		data.advMode = AdvMode.IBEACON_UID;
		// mappingCode gives series 13 and revision 0 here, so the mode frame has three bytes.
		data.version = VersionCode.mappingCode("IXV1.3");
		List<byte[]> eddystone = data.packEddydata();
		assertArrayEquals(data.getUIDData().packData(), eddystone.get(0));
		assertArrayEquals(data.getURLData().packData(), eddystone.get(1));
		assertArrayEquals(new byte[] { 2, (byte) 0xFF, 5 }, eddystone.get(2));
		// Revision 1 in the same series adds a fourth byte to the mode frame.
		data.version = VersionCode.mappingCode("IXV1.31");
		assertArrayEquals(new byte[] { 3, (byte) 0xFF, 5, (byte) 0xC5 }, data.packEddydata().get(2));
		// below 1.3 there is no mode frame
		data.version = VersionCode.mappingCode("IXV1.2");
		// "IXV1.2" maps to series 12; the list still holds the mode slot, as null.
		assertNull(data.packEddydata().get(2));

		// a name longer than the frame's 15 bytes is cut to them
		data.setDeviceName("Conference Room 7");
		// "Conference Room" is exactly 15 characters, so the length byte is 15.
		assertArrayEquals(new byte[] { 3, 0x12, 'C', 'o', 'n', 'f', 'e', 'r', 'e', 'n', 'c', 'e', ' ', 'R', 'o', 'o', 'm', 15 },
				data.packData().get(2));
	}

	@Test
	public void dataReadLayout() {
		// 61 bytes, all zero except the fields set below, at the offsets of the device's read
		// layout.
		byte[] read = new byte[61];
		read[4] = 0x00;
		read[5] = 0x4C;
		for (int i = 0; i < 16; i++) {
			read[8 + i] = (byte) (0x10 + i);
		}
		read[24] = 0x12;
		read[25] = 0x34;
		read[27] = 7;
		read[28] = -59;
		read[29] = 0x03; // 826 * 0.003515 V: 90 %
		read[30] = 0x3A;
		read[31] = 0x03; // 800 * 0.625 ms
		read[32] = 0x20;
		System.arraycopy("Hall".getBytes(), 0, read, 33, 4);
		// Byte 48 holds the name length, so only the four letters at offset 33 are read.
		read[48] = 4;
		// The same stop-day byte a save writes, read back as Monday and Sunday.
		read[52] = (byte) 0x82;
		System.arraycopy(TIMES, 0, read, 53, 8);

		BeaconData data = new BeaconData().load_da14580_Data(read);
		assertEquals(0x004C, data.getCompanyId());
		assertEquals("101112131415161718191A1B1C1D1E1F", data.getUuid());
		assertEquals(0x1234, data.getMajor());
		assertEquals(7, data.getMinor());
		assertEquals(-59, data.getMpower());
		assertEquals(90, data.getBattery());
		assertEquals(500, data.getAdvTimes());
		assertEquals("Hall", data.getDeviceName());
		assertArrayEquals(new boolean[] { true, false, false, false, false, false, true }, data.getStopWeekday());
		assertArrayEquals(TIMES, data.getStopTime());
	}
}

/*
 * Robolectric tests that URLBean and UIDBean pack to the expected frames, refuse bad input with
 * their format exceptions, and parse a device's reads back into the same values.
 */
package com.ixmedex.sdk.ibeacon.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.ixmedex.sdk.ibeacon.exception.UidFormatException;
import com.ixmedex.sdk.ibeacon.exception.UrlFormatException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** URLBean and UIDBean: the Eddystone frames written to a DA14580 1.3 and read back from it. */
@RunWith(RobolectricTestRunner.class)
public class EddystoneBeansTest {

	@Test
	public void urlPackingAndParsing() throws Exception {
		URLBean url = URLBean.createBean("https://www.vendor.org/");
		assertArrayEquals(new byte[] { 9, 0, 1, 'v', 'e', 'n', 'd', 'o', 'r', 1 }, url.packData());
		// Prefix 2 with no suffix, so eight bytes follow the count.
		assertArrayEquals(new byte[] { 8, 0, 2, 'v', 'e', 'n', 'd', 'o', 'r' },
				URLBean.createBean((byte) 2, "vendor").packData());
		assertEquals("http://www.vendor.example", URLBean.defaultURL.getUrlString());
		assertThrows(UrlFormatException.class, () -> URLBean.createBean("ftp://vendor.org"));
		// An 18-letter domain, and a 17-letter one with .com, are both refused.
		assertThrows(UrlFormatException.class, () -> URLBean.createBean("http://abcdefghijklmnopqr"));
		assertThrows(UrlFormatException.class, () -> URLBean.createBean("http://abcdefghijklmnopq.com"));

		// the device's read: tx power in byte 1, then prefix, domain and suffix
		URLBean read = URLBean.parserData(new byte[] { 9, -20, 1, 'v', 'e', 'n', 'd', 'o', 'r', 1 });
		assertEquals("https://www.vendor.org/", read.getUrlString());
		assertEquals("vendor.org/", read.getUrlDomain());
		assertEquals(-20, read.TX_power);
		// the fixed 20-byte read, whose last byte tells where the domain ends
		byte[] fixed = new byte[20];
		fixed[2] = 3;
		System.arraycopy("abcd".getBytes(), 0, fixed, 3, 4);
		fixed[19] = 5;
		assertEquals("https://abcd", URLBean.parserData(fixed).getUrlString());
		// A 7 inside the domain is read as the suffix ".com", taking the place of the d.
		fixed[6] = 7;
		assertEquals("https://abc.com", URLBean.parserData(fixed).getUrlString());
	}

	@Test
	public void uidPackingAndParsing() throws Exception {
		UIDBean uid = UIDBean.createUid("00112233445566778899", "AABBCCDDEEFF");
		byte[] frame = uid.packData();
		// 18 bytes: a count of 17 (0x11), a 0x01 byte, the 10 namespace bytes from index 2 and the
		// 6 instance bytes from index 12.
		assertEquals(18, frame.length);
		assertEquals(0x11, frame[0]);
		assertEquals(0x01, frame[1]);
		assertEquals((byte) 0xAA, frame[12]);
		assertEquals((byte) 0xFF, frame[17]);
		// An 11-digit instance and a non-hex digit are both refused.
		assertThrows(UidFormatException.class, () -> UIDBean.createUid("00112233445566778899", "AABBCCDDEEF"));
		assertThrows(UidFormatException.class, () -> UIDBean.createUid("0011223344556677889G", "AABBCCDDEEFF"));

		byte[] read = new byte[20];
		read[1] = -12;
		// The read puts tx power at byte 1 and the same IDs at bytes 2 to 17.
		System.arraycopy(frame, 2, read, 2, 16);
		UIDBean parsed = UIDBean.parserData(read);
		assertEquals("00112233445566778899", parsed.getNameSpace());
		assertEquals("AABBCCDDEEFF", parsed.getInstance());
		assertEquals(-12, parsed.tx_Power);
	}
}

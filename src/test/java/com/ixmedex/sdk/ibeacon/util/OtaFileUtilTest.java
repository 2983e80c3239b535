/*
 * Checks how OtaFileUtil reads DA14580 Intel HEX files and how VersionCode parses the version text
 * they carry: hexCheck validates the records and fills versionCode, and installData turns each
 * line into the bytes sent while summing the data bytes into checkSum.
 */
package com.ixmedex.sdk.ibeacon.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ixmedex.sdk.ibeacon.data.VersionCode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

/** The DA14580 HEX file rules: record check, version in the file, records sent and their checksum. */
public class OtaFileUtilTest {
	private static final String VERSION_LINE = ":07001000AABB495856312E2E"; // data AABB "IXV1."
	private static final String NEXT_LINE = ":040017003231000082"; // data "21" 00 00

	/**
	 * Joins the lines with newlines into an ASCII stream, as a HEX file would be read.
	 */
	private static InputStream text(String... lines) {
		return new ByteArrayInputStream(String.join("\n", lines).getBytes(StandardCharsets.US_ASCII));
	}

	@Test
	public void hexCheckAndInstallDataOnTheFirmwareFile() throws Exception {
		File file = new File(System.getProperty("basedir", "."), "stubs/firmware/da14580_v1.31.hex");
		OtaFileUtil util = new OtaFileUtil();
		assertTrue(util.hexCheck(new FileInputStream(file)));
		assertEquals("1.31", util.versionCode.versionInfo);
		// Version 1.31 maps to series code 13 and revision code 1.
		assertEquals(13, util.versionCode.getMaxCode());
		assertEquals(1, util.versionCode.getMinCode());

		List<byte[]> records = util.installData(file);
		List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.US_ASCII);
		assertEquals(lines.size(), records.size());
		int dataSum = 0;
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i);
			// Drops the colon and the length byte: a 15-character line gives (15 - 3) / 2 = 6
			// bytes.
			byte[] expected = new byte[(line.length() - 3) / 2];
			for (int j = 0; j < expected.length; j++) {
				expected[j] = (byte) Integer.parseInt(line.substring(3 + 2 * j, 5 + 2 * j), 16);
			}
			// each record goes out as address, type, data, checksum
			assertArrayEquals(line, expected, records.get(i));
			// Characters 7 and 8 hold the record type; only type 00 data records count, skipping
			// two address bytes and the type byte in front and the checksum byte at the end.
			if (line.startsWith("00", 7)) {
				for (int j = 3; j < expected.length - 1; j++) {
					dataSum += expected[j] & 0xff;
				}
			}
		}
		// the closing checksum is the sum of the data records' data bytes
		assertEquals(dataSum, util.checkSum);
		// The last item is the end-of-file record: address 0000, type 01, checksum FF.
		assertArrayEquals(new byte[] { 0, 0, 1, (byte) 0xFF }, records.get(records.size() - 1));
	}

	@Test
	public void hexCheckRejectsRecordTypesOutside00To05() {
		OtaFileUtil util = new OtaFileUtil();
		// An extended address record ahead of the version lines passes, and the version is still
		// read.
		assertTrue(util.hexCheck(text(":020000042000DA", VERSION_LINE, NEXT_LINE, ":00000001FF")));
		assertEquals("1.21", util.versionCode.versionInfo);

		OtaFileUtil bad = new OtaFileUtil();
		// A record of type 06 fails the whole check.
		assertFalse(bad.hexCheck(text(VERSION_LINE, NEXT_LINE, ":020000060000F8", ":00000001FF")));

		OtaFileUtil noVersion = new OtaFileUtil();
		// Data with no version text passes the check but leaves versionCode null.
		assertTrue(noVersion.hexCheck(text(":020020000102DB", ":00000001FF")));
		assertNull(noVersion.versionCode);
	}

	@Test
	public void aReadErrorPartwayThroughIsNotTakenForTheWholeFile() {
		InputStream failing = new SequenceInputStream(text(":020020000102DB\n"), new InputStream() {
			@Override
			public int read() throws IOException {
				throw new IOException("read error");
			}
		});
		// The failure surfaces as an exception rather than as a list holding only the records read
		// before it.
		assertThrows(RuntimeException.class, () -> new OtaFileUtil().installData(failing));
	}

	@Test
	public void checkoutVersionAndMappingCode() {
		assertEquals("1.21", VersionCode.checkoutVersion(VERSION_LINE, NEXT_LINE));
		// With no following line, only the part of the version text in the first record comes
		// back.
		assertEquals("1.", VersionCode.checkoutVersion(VERSION_LINE, null));

		VersionCode code = VersionCode.mappingCode("IXV1.21");
		assertEquals(12, code.getMaxCode());
		assertEquals(1, code.getMinCode());
		assertEquals("1.21", code.versionInfo);
		// A version with no revision digit gets revision code 0.
		assertEquals(0, VersionCode.mappingCode("IXV1.3").getMinCode());
		// A wrong prefix, a non-numeric version and null each give null.
		assertNull(VersionCode.mappingCode("ABV1.21"));
		assertNull(VersionCode.mappingCode("IXVx.1"));
		assertNull(VersionCode.mappingCode(null));

		// series order: 0.1 < 1.1 < 1.2 < 1.3, and a file's version falls in its series
		assertTrue(VersionCode.VERSION_01.getMaxCode() < VersionCode.VERSION_11.getMaxCode());
		assertTrue(VersionCode.VERSION_11.getMaxCode() < VersionCode.VERSION_12.getMaxCode());
		assertTrue(VersionCode.VERSION_12.getMaxCode() < VersionCode.VERSION_13.getMaxCode());
		assertEquals(VersionCode.VERSION_13.getMaxCode(), VersionCode.mappingCode("IXV1.31").getMaxCode());
		assertEquals(VersionCode.VERSION_01.getMaxCode(), VersionCode.mappingCode("IXV0.1").getMaxCode());
	}
}

/*
 * Checks NetUtil's firmware list requests: one against the FirmwareServer started once for the
 * class, the others against a local HttpServer that serve() starts and points NetUtil's static
 * URLs at. Listener turns the asynchronous callbacks into a blocking await, and restore() puts the
 * three URL fields back after each test so a changed host does not leak into the next.
 */
package com.ixmedex.sdk.ibeacon.util.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixmedex.sdk.ibeacon.data.NetFirmware;
import com.ixmedex.sdk.ibeacon.data.NetHex;
import com.ixmedex.sdk.ibeacon.data.helper.OTAHelper;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.FirmwareServer;

/**
 * NetUtil against the firmware server stand-in, and its JSON rules against answers served here. OkHttp
 * takes the Android platform when android-all is on the class path, so Robolectric hosts these.
 */
@RunWith(RobolectricTestRunner.class)
public class NetUtilTest {
	private static String standIn;
	/**
	 * The URLs as loaded, kept so restore() can undo what serve() changed.
	 */
	private final String[] given = { NetUtil.requestHost, NetUtil.list_firmware, NetUtil.list_all_firmware };
	private HttpServer server;

	@BeforeClass
	public static void startStandIn() throws IOException {
		// before NetUtil is loaded: it reads its host from the setting then
		standIn = FirmwareServer.start();
	}

	@After
	public void restore() {
		NetUtil.requestHost = given[0];
		NetUtil.list_firmware = given[1];
		NetUtil.list_all_firmware = given[2];
		if (server != null) {
			server.stop(0);
		}
	}

	@Test
	public void listFirmwareReturnsTheServersListForTheProduct() throws Exception {
		Listener listener = new Listener();
		OTAHelper.listFirmware(listener.one);
		List<NetHex> list = listener.await().hexes;
		assertNotNull("no list from " + standIn, list);
		// The list served holds the DA14580 HEX file and then the nRF51822 zip.
		assertEquals(2, list.size());
		File hex = new File(System.getProperty("basedir", "."), "stubs/firmware/da14580_v1.31.hex");
		assertEquals(hex.getName(), list.get(0).getName());
		assertEquals("1.31", list.get(0).getVsersion());
		// The URL comes back prefixed with the host NetUtil asked.
		assertEquals(standIn + "/firmware/" + hex.getName(), list.get(0).getUrl());
		// Size is in kilobytes: the byte length divided by 1024.
		assertEquals(hex.length() / 1024f, list.get(0).getSize(), 1e-6);
		assertEquals("nrf51822_v1.3.zip", list.get(1).getName());
	}

	@Test
	public void listAllFirmwareGroupsDialogAndNordicAndDropsTi() throws Exception {
		String hex = "{\"name\":\"%s\",\"version\":\"1.0\",\"notes\":\"n\",\"signature\":\"s\",\"url\":\"/f/%s\",\"size\":%d}";
		// The grouped answer lists entries per chip family; the single ti entry is left out of the
		// result.
		serve(null, "{\"errorCode\":0,\"data\":{\"dialog\":[" + String.format(hex, "a.hex", "a.hex", 2048)
				+ "],\"ti\":[" + String.format(hex, "t.hex", "t.hex", 1) + "],\"nordic\":["
				+ String.format(hex, "b.zip", "b.zip", 512) + "," + String.format(hex, "c.zip", "c.zip", 3) + "]}}");
		Listener listener = new Listener();
		NetUtil.listAllFirmware(listener.all);
		List<NetFirmware> groups = listener.await().groups;
		// Only the Dialog and Nordic groups come back, in that order.
		assertEquals(2, groups.size());
		assertEquals("Dialog", groups.get(0).getName());
		assertEquals("Nordic", groups.get(1).getName());
		assertEquals(1, groups.get(0).getFirmware().size());
		assertEquals(2, groups.get(1).getFirmware().size());
		NetHex a = groups.get(0).getFirmware().get(0);
		assertEquals(NetUtil.requestHost + "/f/a.hex", a.getUrl());
		// 2048 bytes give 2 KB and 512 give 0.5 KB, each size divided by 1024.
		assertEquals(2f, a.getSize(), 1e-6);
		assertEquals(0.5f, groups.get(1).getFirmware().get(0).getSize(), 1e-6);
	}

	@Test
	public void anErrorCodeAnAnswerWithoutItsDataAndAFailedRequestReachOnFailure() throws Exception {
		String hex = "{\"name\":\"a.hex\",\"version\":\"1.0\",\"notes\":\"n\",\"signature\":\"s\",\"url\":\"/a\",\"size\":1}";
		// First pair: nonzero errorCodes over well-formed data. Second pair: code 0 with no data,
		// and a grouped answer without its ti list. All four reach onFailure with no list.
		String[][] answers = { { "{\"errorCode\":1,\"data\":[" + hex + "]}",
				"{\"errorCode\":2,\"data\":{\"dialog\":[" + hex + "],\"ti\":[],\"nordic\":[]}}" },
				{ "{\"errorCode\":0}", "{\"errorCode\":0,\"data\":{\"dialog\":[" + hex + "],\"nordic\":[]}}" } };
		for (String[] answer : answers) {
			serve(answer[0], answer[1]);
			Listener one = new Listener(), all = new Listener();
			NetUtil.listFirmware(one.one);
			NetUtil.listAllFirmware(all.all);
			assertNotNull(one.await().failure);
			assertNotNull(all.await().failure);
			assertTrue(one.hexes == null && all.groups == null);
			server.stop(0);
		}
		// NetUtil still points at the stopped server, so this request fails to connect and reaches
		// onFailure too.
		server = null;
		Listener failing = new Listener();
		NetUtil.listFirmware(failing.one);
		assertNotNull(failing.await().failure);
		assertTrue(failing.hexes == null && failing.groups == null);
	}

	/** Answers NetUtil's requests with this JSON (list, list-firmware), and points them here. */
	private void serve(String list, String all) throws IOException {
		// Port 0 takes any free port, read back below to build the host.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Paths ending in /list-firmware get the grouped answer, all others the plain list.
			byte[] body = (path.endsWith("/list-firmware") ? all : list).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		String host = "http://127.0.0.1:" + server.getAddress().getPort();
		// The full URLs are rewritten before requestHost changes, because replace looks for the
		// old host in them; in the other order they would keep the old server.
		NetUtil.list_firmware = NetUtil.list_firmware.replace(NetUtil.requestHost, host);
		NetUtil.list_all_firmware = NetUtil.list_all_firmware.replace(NetUtil.requestHost, host);
		NetUtil.requestHost = host;
	}

	/** Takes the callbacks, which arrive on OkHttp's thread. */
	private static class Listener {
		/**
		 * Counts down once, on whichever callback arrives, success or failure.
		 */
		final CountDownLatch done = new CountDownLatch(1);
		/**
		 * Volatile because they are written on OkHttp's thread and read on the test thread.
		 */
		volatile ArrayList<NetHex> hexes;
		volatile ArrayList<NetFirmware> groups;
		volatile IOException failure;

		final NetUtil.OnRequestParameterListener one = new NetUtil.OnRequestParameterListener() {
			@Override
			public void onResponse(ArrayList<NetHex> firmware) {
				hexes = firmware;
				done.countDown();
			}

			@Override
			public void onFailure(IOException e) {
				failure = e;
				done.countDown();
			}
		};

		final NetUtil.OnRequestAllParameterListener all = new NetUtil.OnRequestAllParameterListener() {
			@Override
			public void onResponse(ArrayList<NetFirmware> firmware) {
				groups = firmware;
				done.countDown();
			}

			@Override
			public void onFailure(IOException e) {
				failure = e;
				done.countDown();
			}
		};

		Listener await() throws InterruptedException {
			// Fails the test if no callback came within ten seconds; returns this so a field can
			// be read in one expression.
			assertTrue("no callback within 10 s", done.await(10, TimeUnit.SECONDS));
			return this;
		}
	}
}

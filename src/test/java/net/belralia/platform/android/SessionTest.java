package net.belralia.platform.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import net.belralia.client.Utilities;
import net.belralia.client.comms.PEPMarshaller;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ByteBufferWriter;
import net.belralia.stubs.AppTestBase;

import org.junit.Test;

/** Jobs 11 to 14: external apps, what the server starts, inactivity, pause and resume. */
public class SessionTest extends AppTestBase {

	@Test
	public void browserPhoneAndExit() throws Exception {
		// Digit 6 on the links page opens the apps page.
		open("6", "apps");
		// the page's external-app segments arrive after it is shown
		settle();
		int at = server.mark();
		// Key 1 opens the browser, logged as nav type 1.
		device.key("1");
		server.waitFor(device, at, "nav type=1 ");
		Intent browser = device.started.get(0);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The query's non-ASCII letter and comma arrive percent-encoded as UTF-8.
		assertEquals("http://127.0.0.1/news?topic=caf%C3%A9%2Ctea", browser.getDataString());
		// a link's address with spaces before it keeps its every character
		assertEquals("http://127.0.0.1/a%2Cb", Utilities.encode("  http://127.0.0.1/a,b"));

		device.key("2");
		Intent call = device.started.get(1);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:0400111222", call.getDataString());

		device.key("3");
		// Key 3 ends the app.
		assertTrue(device.exited());
	}

	@Test
	public void serverPushResetParametersStatusStatisticsAndDrop() throws Exception {
		start();
		int at = server.mark();
		// A push from the server shows a page without any input.
		server.server.command("push home");
		shown(at, "home");

		at = server.mark();
		// The client acknowledges a reset with its action, then shows home.
		server.server.command("reset 3");
		server.waitFor(device, at, "reset action=3 reason=0");
		shown(at, "home");

		at = server.mark();
		// Set then query: the client reports back the value it was given.
		server.server.command("set 7 8");
		server.server.command("query 7");
		server.waitFor(device, at, "parameter key=7 value=8");
		server.server.command("status");
		server.waitFor(device, at, "status code=4 ");
		server.server.command("statistic 20");
		server.waitFor(device, at, "statistics 20=");
		server.server.command("bandwidth 77");
		// The bandwidth value sent comes back in a later ping.
		server.waitFor(device, at, "ping ", " bandwidth=77@");

		at = server.mark();
		// A dropped connection makes the client log in again as a reset, naming its current page
		// as the initial one.
		server.server.command("drop");
		String login = server.waitFor(device, at, "login ");
		assertTrue(login, login.contains(" reset=1 "));
		int[] ids = new int[2];
		device.app().getController().getImpressionIds(ids);
		assertTrue(login, login.contains(" initial=" + ids[0] + " "));
	}

	@Test
	public void outgoingPacketsKeepEveryBit() throws Exception {
		// 32 bits after a pending bit, 32 bits with the top bit set, a byte of 0x80 or more while unaligned
		ByteBufferWriter w = new ByteBufferWriter();
		w.writeBits(1, 1);
		w.writeBits(1, 32);
		w.writeBits(0, 8);
		w.writeBits(0x80000000, 32);
		w.writeBytes(new byte[] { (byte) 0x81 }, 1);
		w.byteAlign();
		// Each field follows the last bit by bit, high bit first: 1 + 32 + 8 + 32 + 8 = 81 bits,
		// padded to 11 bytes.
		assertArrayEquals(new byte[] { (byte) 0x80, 0, 0, 0, (byte) 0x80, 0x40, 0, 0, 0, 0x40, (byte) 0x80 }, w.getBytes());

		// an error's detail of 400 UTF-8 bytes: its length field counts the bytes that follow
		String detail = "\u00e9".repeat(200);
		byte[] error = PEPMarshaller.marshalErrorNotification(5, "IllegalStateException", detail);
		ByteBuf in = new ByteBuf(error);
		// As read here: 16 bits, then 8-bit message and detail lengths, then those bytes.
		in.readBits(16);
		int msgLength = in.readBits(8);
		int detailLength = in.readBits(8);
		assertEquals(4 + msgLength + detailLength, error.length);
		String sent = new String(Arrays.copyOfRange(error, 4 + msgLength, error.length), StandardCharsets.UTF_8);
		// The detail is cut to fit yet still decodes as a prefix of the original, so no character
		// is split.
		assertTrue(sent, sent.length() > 0 && detail.startsWith(sent));
	}

	@Test
	public void inactivityLogsOutAndTheNextTapLogsInAndIsCarriedOut() throws Exception {
		open("2", "start");
		// the page has loaded and the connection is quiet, as after the inactivity period
		settle();
		int at = server.mark();
		// what the heartbeat does when the inactivity period has passed
		device.app().getController().onInactivityExpired();
		server.waitFor(device, at, "logout");
		// the user comes back later, once the client has closed down
		device.pass(1000);

		// The tap after logout both logs in again and is carried out, opening links.
		device.tap(20, 30);
		assertTrue(server.waitFor(device, at, "login ").contains(" reset=1 "));
		shown(at, "links");
	}

	@Test
	public void leavingPausesTheSessionAndReturningResumesIt() throws Exception {
		start();
		int at = server.mark();
		// Leaving logs out; returning logs in again as a reset.
		device.act("leave");
		server.waitFor(device, at, "logout");
		device.act("return");
		String login = server.waitFor(device, at, "login ");
		assertTrue(login, login.contains(" reset=1 "));
		int at2 = server.mark();
		device.tap(20, 30);
		shown(at2, "links");
	}
}

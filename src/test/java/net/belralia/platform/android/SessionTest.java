package net.belralia.platform.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import net.belralia.stubs.AppTestBase;

import org.junit.Test;

/** Jobs 11 to 14: external apps, what the server starts, inactivity, pause and resume. */
public class SessionTest extends AppTestBase {

	@Test
	public void browserPhoneAndExit() throws Exception {
		open("6", "apps");
		// the page's external-app segments arrive after it is shown
		settle();
		int at = server.mark();
		device.key("1");
		server.waitFor(device, at, "nav type=1 ");
		Intent browser = device.started.get(0);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://127.0.0.1/news?topic=caf%C3%A9%2Ctea", browser.getDataString());

		device.key("2");
		Intent call = device.started.get(1);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:0400111222", call.getDataString());

		device.key("3");
		assertTrue(device.exited());
	}

	@Test
	public void serverPushResetParametersStatusStatisticsAndDrop() throws Exception {
		start();
		int at = server.mark();
		server.server.command("push home");
		shown(at, "home");

		at = server.mark();
		server.server.command("reset 3");
		server.waitFor(device, at, "reset action=3 reason=0");
		shown(at, "home");

		at = server.mark();
		server.server.command("set 7 8");
		server.server.command("query 7");
		server.waitFor(device, at, "parameter key=7 value=8");
		server.server.command("status");
		server.waitFor(device, at, "status code=4 ");
		server.server.command("statistic 20");
		server.waitFor(device, at, "statistics 20=");
		server.server.command("bandwidth 77");
		server.waitFor(device, at, "ping ", " bandwidth=77@");

		at = server.mark();
		server.server.command("drop");
		String login = server.waitFor(device, at, "login ");
		assertTrue(login, login.contains(" reset=1 "));
		int[] ids = new int[2];
		device.app().getController().getImpressionIds(ids);
		assertTrue(login, login.contains(" initial=" + ids[0] + " "));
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

		device.tap(20, 30);
		assertTrue(server.waitFor(device, at, "login ").contains(" reset=1 "));
		shown(at, "links");
	}

	@Test
	public void leavingPausesTheSessionAndReturningResumesIt() throws Exception {
		start();
		int at = server.mark();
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

package net.belralia.platform.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.belralia.platform.android.binu321.R;
import net.belralia.stubs.ServerLog;
import net.belralia.stubs.host.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job 1: the app starts, logs in with its screen and page URLs, and shows the page the reply names. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FirstPageTest {
	private ServerLog server;
	private Device device;

	@After
	public void stop() throws Exception {
		device.stop();
		server.server.stop();
	}

	@Test
	public void logsInAndShowsTheStartPage() throws Exception {
		server = new ServerLog();
		device = new Device(System.out);
		device.start();
		biNuApp app = device.app();

		String login = server.waitFor(device, "login ", 20000);
		assertTrue(login, login.contains(" fresh=1 screen=320x480 device=0 glyphs=0 "));
		assertTrue(login, login.endsWith(" home=" + app.getString(R.string.homePage)
				+ " start=" + app.getString(R.string.startPage)));

		String request = server.waitFor(device, "request kind=3 ", 20000);
		String page = request.substring(request.indexOf("ids=") + 4);
		server.waitFor(device, "nav type=0 back=0 id=" + page, 20000);
		int[] ids = new int[2];
		app.getController().getImpressionIds(ids);
		assertEquals(Integer.parseInt(page), ids[0]);
	}
}

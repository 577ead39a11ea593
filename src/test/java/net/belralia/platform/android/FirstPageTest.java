package net.belralia.platform.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.belralia.platform.android.binu321.R;
import net.belralia.stubs.AppTestBase;

import org.junit.Test;

/** Job 1: the app starts, logs in with its screen and page URLs, and shows the page the reply names. */
public class FirstPageTest extends AppTestBase {

	@Test
	public void logsInAndShowsTheStartPage() throws Exception {
		start();
		biNuApp app = device.app();
		// Searching from 0 finds the first login of the whole run.
		String login = server.waitFor(device, 0, "login ");
		// A fresh install reports no device id and no glyphs; 320x480 comes from the test's screen
		// qualifiers.
		assertTrue(login, login.contains(" fresh=1 screen=320x480 device=0 glyphs=0 "));
		assertTrue(login, login.endsWith(" home=" + app.getString(R.string.homePage)
				+ " start=" + app.getString(R.string.startPage)));

		String nav = shown(0, "start");
		// Pulls the page id out of the server's nav line.
		int page = Integer.parseInt(nav.replaceAll(".* id=(\\d+) .*", "$1"));
		int[] ids = new int[2];
		app.getController().getImpressionIds(ids);
		// The first impression id must be the page the server reports shown.
		assertEquals(page, ids[0]);
	}
}

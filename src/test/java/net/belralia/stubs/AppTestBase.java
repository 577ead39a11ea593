package net.belralia.stubs;

import android.graphics.Bitmap;

import java.util.function.IntPredicate;

import net.belralia.stubs.host.Device;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Test helper: the app on its host against the stand-in server, stopped after each test. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {
	protected ServerLog server;
	protected Device device;

	/** The first pixel, row by row, whose colour passes the test, as x and y; or null. */
	protected static int[] find(Bitmap screen, IntPredicate rgb) {
		for (int y = 0; y < screen.getHeight(); y++) {
			for (int x = 0; x < screen.getWidth(); x++) {
				// Masks off alpha so predicates compare plain RGB.
				if (rgb.test(screen.getPixel(x, y) & 0xFFFFFF)) {
					return new int[] { x, y };
				}
			}
		}
		return null;
	}

	/** Starts the server and the app, and waits until the app shows its start page. */
	protected void start() throws Exception {
		server = new ServerLog();
		device = new Device(System.out);
		device.start();
		// From 0, since the server's output starts with this run.
		shown(0, "start");
	}

	/** Starts, then taps the start page's link to the links page. */
	protected void openLinks() throws Exception {
		start();
		int at = server.mark();
		device.tap(20, 30);
		shown(at, "links");
	}

	/** Starts, opens the links page, then the page that the digit key opens there. */
	protected void open(String key, String page) throws Exception {
		openLinks();
		int at = server.mark();
		device.key(key);
		shown(at, page);
	}

	/** Waits, after the mark, for the app to report a page shown; returns the server's line. */
	protected String shown(int from, String page) {
		// A shown page is named in parentheses in a nav type 0 line.
		return server.waitFor(device, from, "nav type=0 ", "(" + page + ")");
	}

	/** Lets the app run until the server has heard nothing from it for 1.5 s (at most 20 s): what it asked for has come. */
	protected void settle() {
		long end = System.currentTimeMillis() + 20000;
		long quietSince = System.currentTimeMillis();
		int seen = server.mark();
		// Ends after 1.5 s with no new server output, or after 20 s in all if it never quiets.
		while (System.currentTimeMillis() - quietSince < 1500 && System.currentTimeMillis() < end) {
			device.pass(50);
			int now = server.mark();
			if (now != seen) {
				// Any new output restarts the quiet period.
				seen = now;
				quietSince = System.currentTimeMillis();
			}
		}
	}

	@After
	public void stop() throws Exception {
		// Either may be null, as when a test starts no server or fails before starting.
		if (device != null) {
			device.stop();
		}
		if (server != null) {
			server.server.stop();
		}
	}
}

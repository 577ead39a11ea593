/*
 * Checks what the app shows when nothing answers on its server port. It polls the main view's
 * private error message, compares it with two string resources joined by a space, then taps the
 * screen and checks the browser intent that the tap starts.
 */
package net.belralia.platform.android;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import net.belralia.platform.android.binu321.R;
import net.belralia.stubs.AppTestBase;
import net.belralia.stubs.host.Device;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** Job 2: no server listening gives the error screen for that error, and a touch opens support. */
public class ConnectionFailureTest extends AppTestBase {

	@Test
	public void failedConnectionShowsItsMessageAndATouchOpensSupport() {
		// Unlike start(), this creates no ServerLog, so nothing listens on the port, and stop()
		// skips the server because the field stays null.
		device = new Device(System.out);
		device.start();
		biNuApp app = device.app();
		MainView view = app.getMainView();
		// Up to 50 steps of 100 ms, about 5 s, ending as soon as the view has an error message.
		for (int i = 0; i < 50 && ReflectionHelpers.getField(view, "errorMessage") == null; i++) {
			device.pass(100);
		}
		assertEquals(app.getString(R.string.ErrMsg601) + " " + app.getString(R.string.ErrMsgTouch),
				ReflectionHelpers.getField(view, "errorMessage"));

		device.tap(100, 100);
		Intent browser = device.started.get(0);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(
				app.getString(R.string.supportUrl) + "?cd=601&did=0&cv=3.2.1&lc=" + java.util.Locale.getDefault(),
				browser.getDataString());
	}
}

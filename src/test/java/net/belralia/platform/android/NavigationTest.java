/*
 * Drives the app through its pages with taps, keys and swipes, and judges each step by the lines
 * the server prints after a mark and by the pixels of the screen. Each test starts from a helper
 * that opens a page. It then checks which requests the app sent and which page it reports shown,
 * or compares screen captures and single pixel colours before and after an action.
 */
package net.belralia.platform.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.function.Predicate;

import net.belralia.stubs.AppTestBase;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 4 to 8: links and keys, back and the cache, the popup menu, scrolling, replaceable segments. */
public class NavigationTest extends AppTestBase {

	@Test
	public void linksOpenByTapDpadAndDigitKey() throws Exception {
		openLinks();
		// Only the server output after this mark is counted, so the requests made while opening
		// the page do not match.
		int at = server.mark();
		device.tap(200, 400);
		device.pass(1000);
		assertEquals("a tap outside every link does nothing", 0, server.count(at, "nav type=0"));

		// The first link gets the focus by the pad and opens by the centre key; the start page is
		// the one this link leads to.
		device.key("down");
		device.key("center");
		shown(at, "start");

		at = server.mark();
		device.tap(20, 30);
		shown(at, "links");
		// The digit key follows the numbered link without a tap, as open() relies on.
		device.key("4");
		shown(at, "changing");
	}

	@Test
	public void backUsesTheServersStackThenTheLocalOneAndTheCache() throws Exception {
		open("4", "changing");
		int at = server.mark();
		device.key("back");
		assertTrue(server.waitFor(device, at, "nav type=0 back=1 ").endsWith("(links)"));
		// Going back from the changing page asks the server exactly once with kind 5, and the page
		// comes back as a back navigation.
		assertEquals(1, server.count(at, "request kind=5 "));

		at = server.mark();
		device.key("back");
		assertTrue(server.waitFor(device, at, "nav type=0 back=1 ").endsWith("(start)"));
		device.tap(20, 30);
		shown(at, "links");
		assertEquals("back and the cached pages ask the server nothing", 0,
				server.count(at, "request kind=3 ") + server.count(at, "request kind=5 "));
		device.key("2");
		shown(at, "start");
	}

	/** Lets the app run until the screen shows what the test looks for (at most 20 s); whether it does. */
	private boolean shows(Predicate<Bitmap> what) {
		// 400 steps of 50 ms is the 20 s limit; the screen is tested once more after the loop, so
		// a result that arrives on the last step still counts.
		for (int i = 0; i < 400 && !what.test(device.screen()); i++) {
			device.pass(50);
		}
		return what.test(device.screen());
	}

	@Test
	public void popupOpensChoosesAndCloses() throws Exception {
		openLinks();
		int at = server.mark();
		settle();
		Bitmap before = device.screen();
		// The popup counts as shown when this one pixel has the popup's background colour; alpha
		// is masked off first.
		Predicate<Bitmap> popup = screen -> (screen.getPixel(42, 262) & 0xFFFFFF) == 0xFFFFB6;
		device.key("menu");
		server.waitFor(device, at, "nav type=2 ");
		assertTrue("the popup's background", shows(popup));
		// This point lies on the popup's close item; the screen must then match the capture taken
		// before the menu key.
		device.tap(60, 247);
		assertTrue("the close item closes the popup", shows(before::sameAs));

		device.key("menu");
		assertTrue(shows(popup));
		device.tap(60, 210);
		shown(at, "home");
	}

	/** The first y of the scroll bar's thumb in the bar's column, or -1. */
	private int thumbTop() {
		Bitmap screen = device.screen();
		// Only column 317 is scanned, and the first row with either of the two thumb colours is
		// taken.
		for (int y = 0; y < screen.getHeight(); y++) {
			int c = screen.getPixel(317, y) & 0xFFFFFF;
			if (c == 0x1565C0 || c == 0x42A5F5) {
				return y;
			}
		}
		return -1;
	}

	@Test
	public void longPageScrollsWithKeysAndSwipes() throws Exception {
		open("3", "long");
		settle();
		Bitmap top = device.screen();
		int thumb = thumbTop();

		device.key("down");
		int afterKey = thumbTop();
		assertTrue(afterKey > thumb);
		assertTrue(!top.sameAs(device.screen()));
		device.swipe(true);
		// A swipe with true moves the thumb further down than the key did, and a swipe with false
		// brings it back to exactly the key's position.
		assertTrue(thumbTop() > afterKey);
		device.swipe(false);
		assertEquals(afterKey, thumbTop());
		device.key("up");
		assertTrue("back at the top", top.sameAs(device.screen()));

		device.key("down");
		device.key("down");
		device.key("down");
		// A 300-by-40 strip along the screen's bottom, which keeps column 317 and the scroll bar
		// out of the search.
		Bitmap end = Bitmap.createBitmap(device.screen(), 0, 440, 300, 40);
		assertTrue("the page's last heading shows at its end", find(end, c -> c == 0x002492) != null);
		// The thumb bitmap is read through the view's renderer and its base scroll manager, both
		// private fields.
		Object scrolling = ReflectionHelpers.getField(ReflectionHelpers.getField(device.app().getMainView(), "renderer"),
				"baseScrollManager");
		Bitmap thumbImage = ReflectionHelpers.getField(scrolling, "thumb");
		// The middle pixel of the thumb image's last row must be opaque.
		assertTrue("the thumb's bottom cap ends it",
				Color.alpha(thumbImage.getPixel(thumbImage.getWidth() / 2, thumbImage.getHeight() - 1)) != 0);
	}

	@Test
	public void replaceableSegmentShowsItsReplacementAfterItsDuration() throws Exception {
		open("4", "changing");
		int at = server.mark();
		settle();
		Bitmap first = device.screen();
		String replaced = server.waitFor(device, at, "replace segment=");
		// The replace line ends with the replacement's id after "with="; the app must then ask for
		// that id in a kind 4 request.
		server.waitFor(device, at, "request kind=4 ", "ids=" + replaced.replaceAll(".*with=", ""));
		settle();
		assertTrue(!first.sameAs(device.screen()));
	}
}

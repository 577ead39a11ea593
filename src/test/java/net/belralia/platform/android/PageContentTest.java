package net.belralia.platform.android;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.util.function.IntPredicate;

import net.belralia.stubs.AppTestBase;

import org.junit.Test;

/**
 * Job 3: the start page's raw text (plain and gzip), glyph heading, PNG, JPEG and packed-pixel
 * images, rule and box are fetched and drawn.
 */
public class PageContentTest extends AppTestBase {

	private static boolean near(int rgb, int r, int g, int b) {
		return Math.abs((rgb >> 16) - r) < 12 && Math.abs(((rgb >> 8) & 0xFF) - g) < 12 && Math.abs((rgb & 0xFF) - b) < 12;
	}

	/** The screen below the 16-pixel-high box found at boxAt, where the compressed text lies. */
	private static Bitmap belowBox(Bitmap screen, int[] boxAt) {
		return Bitmap.createBitmap(screen, 0, boxAt[1] + 16, screen.getWidth(), screen.getHeight() - boxAt[1] - 16);
	}

	@Test
	public void drawsEveryKindOfContent() throws Exception {
		start();

		IntPredicate png = c -> c == 0xD02020;
		IntPredicate jpeg = c -> near(c, 0x20, 0x90, 0x20);
		// pixels that the client draws from int arrays come out a little off their values
		IntPredicate packed = c -> near(c, 0x24, 0x49, 0xDB);
		IntPredicate glyphText = c -> near(c, 0x00, 0x24, 0x92);
		IntPredicate rule = c -> c == 0x6D6D6D;
		IntPredicate box = c -> c == 0xFF9200;
		IntPredicate black = c -> c == 0;
		Bitmap screen = null;
		for (int i = 0; i < 200; i++) {
			device.pass(100);
			screen = device.screen();
			int[] boxAt = find(screen, box);
			if (find(screen, png) != null && find(screen, jpeg) != null && find(screen, packed) != null
					&& find(screen, glyphText) != null && boxAt != null && find(belowBox(screen, boxAt), black) != null) {
				break;
			}
		}
		assertTrue("PNG image", find(screen, png) != null);
		assertTrue("JPEG image", find(screen, jpeg) != null);
		assertTrue("packed-pixel image", find(screen, packed) != null);
		assertTrue("glyph heading", find(screen, glyphText) != null);
		int[] ruleAt = find(screen, rule);
		int[] boxAt = find(screen, box);
		assertTrue("rule and box", ruleAt != null && boxAt != null);
		// the plain text lies between the heading and the rule, the compressed text below the box
		Bitmap top = Bitmap.createBitmap(screen, 0, 0, screen.getWidth(), ruleAt[1]);
		assertTrue("plain text", find(top, black) != null);
		assertTrue("compressed text", find(belowBox(screen, boxAt), black) != null);
	}
}

package net.belralia.platform.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;

import java.util.Arrays;
import java.util.function.IntPredicate;

import net.belralia.client.comms.protocol.pup.PUPRawTextPacket;
import net.belralia.client.comms.protocol.pup.PUPScrollAreaStartPacket;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ByteBufferWriter;
import net.belralia.stubs.AppTestBase;

import org.junit.Test;

/**
 * Job 3: the start page's raw text (plain and gzip), glyph heading, PNG, JPEG and packed-pixel
 * images, rule and box are fetched and drawn.
 */
public class PageContentTest extends AppTestBase {

	/**
	 * Allows a difference below 12 in each channel; rgb must already be masked to 24 bits, or the
	 * red shift keeps the alpha.
	 */
	private static boolean near(int rgb, int r, int g, int b) {
		return Math.abs((rgb >> 16) - r) < 12 && Math.abs(((rgb >> 8) & 0xFF) - g) < 12 && Math.abs((rgb & 0xFF) - b) < 12;
	}

	/** The screen below the 16-pixel-high box found at boxAt, where the compressed text lies. */
	private static Bitmap belowBox(Bitmap screen, int[] boxAt) {
		// Example: a box at y 200 leaves the rows from 216 down.
		return Bitmap.createBitmap(screen, 0, boxAt[1] + 16, screen.getWidth(), screen.getHeight() - boxAt[1] - 16);
	}

	/** The last row with a pixel whose colour passes the test, or -1. */
	private static int lastRow(Bitmap screen, IntPredicate rgb) {
		// Keeps the last matching row, where find stops at the first.
		int last = -1;
		for (int y = 0; y < screen.getHeight(); y++) {
			for (int x = 0; x < screen.getWidth(); x++) {
				if (rgb.test(screen.getPixel(x, y) & 0xFFFFFF)) {
					last = y;
				}
			}
		}
		return last;
	}

	@Test
	public void drawsEveryKindOfContent() throws Exception {
		start();

		// PNG colours match exactly; lossy JPEG colours only nearly.
		IntPredicate png = c -> c == 0xD02020;
		IntPredicate jpeg = c -> near(c, 0x20, 0x90, 0x20);
		// pixels that the client draws from int arrays come out a little off their values
		IntPredicate packed = c -> near(c, 0x24, 0x49, 0xDB);
		IntPredicate glyphText = c -> near(c, 0x00, 0x24, 0x92);
		IntPredicate rule = c -> c == 0x6D6D6D;
		IntPredicate box = c -> c == 0xFF9200;
		IntPredicate black = c -> c == 0;
		Bitmap screen = null;
		// Up to 200 steps of 100 ms, until every item is drawn, since images arrive separately.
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
		// its segment starts below the link's line, its box 13 rows lower, and its first line's
		// letters a line's ascent (13 rows) below that: more than 20 rows below the link's letters
		assertTrue("the plain text's first line lies within its box",
				find(top, black)[1] - lastRow(top, c -> near(c, 0x00, 0x00, 0xDB)) > 20);
		assertTrue("compressed text", find(belowBox(screen, boxAt), black) != null);
	}

	/** The bytes of a packet whose fields are the pairs of value and bit count, padded to whole bytes. */
	private static byte[] packet(int... valuesAndBits) {
		ByteBufferWriter w = new ByteBufferWriter();
		for (int i = 0; i < valuesAndBits.length; i += 2) {
			w.writeBits(valuesAndBits[i], valuesAndBits[i + 1]);
		}
		// Pads the final partial byte so getBytes holds every field.
		w.byteAlign();
		return w.getBytes();
	}

	@Test
	public void packetsAreReadOnlyOnceWhole() throws Exception {
		// raw text: a 72-bit header whose id count sits at bit 63, then 16 bits an id
		byte[] noIds = packet(3, 4, 5, 3, 0, 22, 100, 9, 0, 25, 0, 7, 0, 2);
		// With no ids the packet is complete at its 9-byte header.
		assertEquals(0, PUPRawTextPacket.make(new ByteBuf(noIds), noIds.length).iPayloadCount);
		byte[] twoIds = packet(3, 4, 5, 3, 0, 22, 100, 9, 0, 25, 2, 7, 0, 2, 1, 16, 2, 16);
		// The whole packet is 9 header bytes plus 4 id bytes; 11 bytes hold one id, so make
		// returns null.
		assertNull(PUPRawTextPacket.make(new ByteBuf(Arrays.copyOf(twoIds, 11)), 11));
		assertEquals(2, PUPRawTextPacket.make(new ByteBuf(twoIds), twoIds.length).iPayloadIds[1]);
		// a scroll area: 96 bits with the segment count at bit 57, then 37 bits a segment
		byte[] area = packet(3, 4, 6, 3, 1, 12, 0, 29, 0, 9, 2, 7, 0, 16, 0, 16, 0, 16, 0, 16, 0, 16, 0, 16, 0, 10);
		// Two segments need 96 + 2 x 37 = 170 bits, 22 bytes; 15 bytes stop inside the first
		// segment.
		assertNull(PUPScrollAreaStartPacket.make(new ByteBuf(Arrays.copyOf(area, 15)), 15));
		assertEquals(2, PUPScrollAreaStartPacket.make(new ByteBuf(area), area.length).iNumSegs);
		// a read past the data is the end of the stream
		ByteBuf one = new ByteBuf(new byte[] { 1 });
		assertEquals(1, one.readBits(8));
		try {
			// The one byte is used up, so even one more bit fails with code -3.
			one.readBits(1);
			fail("read past the data");
		} catch (BiNuException e) {
			assertEquals(-3, e.getCode());
		}
	}
}

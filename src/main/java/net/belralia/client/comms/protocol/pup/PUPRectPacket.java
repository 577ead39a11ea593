/*
 * Decodes a packet holding up to 15 rounded rectangles, each packed into 59 bits. A rectangle
 * carries position, size, corner radius, four per-corner flags and a 9-bit colour, and is turned
 * into a `Rectangle`.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.Rectangle;
import net.belralia.client.Utilities;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;

public class PUPRectPacket extends PUPPacket {
	public Rectangle[] iRects;

	public static int calcLen(final int rectCount) {
		// The 7-bit header plus 4-bit count take 11 bits. For 2 rectangles that gives (118 + 7 +
		// 11) >> 3 = 17 bytes.
		return (rectCount * 59 + 7 + 11) >> 3;
	}

	/**
	 * Reuses this instance: the array is replaced on each call, so rectangles from an earlier
	 * packet are not kept.
	 */
	public void initialise(final ByteBuf bb) throws BiNuException {
		try {
			this.iTypeCode = bb.readBits(4);
			this.iSubType = bb.readBits(3);
			final int rectCount = bb.readBits(4);
			this.iRects = new Rectangle[rectCount];
			int index = 0;
			int remaining = rectCount;
			while (remaining > 0) {
				final int x = bb.readBits(-11);
				final int y = bb.readBits(-11);
				final int width = bb.readBits(9);
				final int height = bb.readBits(9);
				final byte cornerRadius = bb.readBitsAsByte(4);
				final boolean isTopLeft = bb.readBitsAsByte(1) != 0;
				final boolean isTopRight = bb.readBitsAsByte(1) != 0;
				final boolean isBottomLeft = bb.readBitsAsByte(1) != 0;
				final boolean isBottomRight = bb.readBitsAsByte(1) != 0;
				final byte red = bb.readBitsAsByte(3);
				final byte green = bb.readBitsAsByte(3);
				final byte blue = bb.readBitsAsByte(3);
				// Two spare bits close each rectangle; skipping them keeps the next rectangle
				// aligned on its 59-bit step.
				bb.readBitsAsByte(2);
				final int color = Utilities.makeColor(red, green, blue);
				final Rectangle rectangle = new Rectangle();
				rectangle.initialise(x, y, width, height, isTopLeft, isTopRight, isBottomLeft, isBottomRight, cornerRadius, color);
				this.iRects[index] = rectangle;
				++index;
				--remaining;
			}
			this.iLen = calcLen(rectCount);
		} catch (BiNuException ex) {
			throw ex;
		} catch (OutOfMemoryError outOfMemoryError) {
			throw outOfMemoryError;
		}
	}

	/**
	 * Drops the rectangle array so a pooled instance holds no stale shapes.
	 */
	public void reset() {
		this.iLen = 0;
		this.iRects = null;
	}
}

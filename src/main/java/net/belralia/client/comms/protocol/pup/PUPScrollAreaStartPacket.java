/*
 * Decodes the start of a scroll area: view size, mode, step sizes, virtual size and the list of
 * segments it contains. The fixed header fields come to exactly 96 bits, which is the 12-byte
 * minimum that `make` checks.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.Utilities;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;

public class PUPScrollAreaStartPacket extends PUPPacket {
	public static final int MIN_LENGTH = 12;
	public final int iHStepSize;
	public final int iHeight;
	public final int iMode;
	public final int iNumSegs;
	public final int[] iSegs;
	public final int iVStepSize;
	public final int iVirtualHeight;
	public final int iVirtualWidth;
	public final int iWidth;

	private PUPScrollAreaStartPacket(final ByteBuf bb) throws BiNuException {
		try {
			this.iTypeCode = bb.readBits(4);
			this.iSubType = bb.readBits(3);
			this.iId = bb.readBits(12);
			this.iWidth = bb.readBits(9);
			this.iHeight = bb.readBits(9);
			this.iMode = bb.readBits(2);
			this.iHStepSize = bb.readBits(9);
			this.iVStepSize = bb.readBits(9);
			this.iNumSegs = bb.readBits(7);
			this.iVirtualWidth = bb.readBits(16);
			this.iVirtualHeight = bb.readBits(16);
			this.iSegs = Utilities.readSegmentList(this.iNumSegs, bb);
			// The stored length is derived from the segment count rather than from how far the
			// buffer moved.
			this.iLen = calcLen(this.iNumSegs);
		} catch (BiNuException ex) {
			throw ex;
		} catch (OutOfMemoryError outOfMemoryError) {
			throw outOfMemoryError;
		}
	}

	public static int calcLen(final int segmentCount) {
		// The length formula allows 37 bits per segment after the 12-byte header. For 2 segments
		// that gives 12 + (81 >> 3) = 22 bytes.
		return 12 + ((7 + 37 * segmentCount) >> 3);
	}

	public static int getSegmentCount(final ByteBuf byteBuf) throws BiNuException {
		// The count sits after 57 header bits: the 4-bit type, 3-bit subtype, 12-bit id, two 9-bit
		// sizes, 2-bit mode and two 9-bit steps.
		return byteBuf.peekBits(7, 57);
	}

	public static PUPScrollAreaStartPacket make(final ByteBuf byteBuf, final int available) throws BiNuException {
		int canMake = 0;
		if (available < 12) {
			canMake = 0;
		} else if (available < calcLen(getSegmentCount(byteBuf))) {
			// the segment list is not all there yet
			canMake = 0;
		} else {
			canMake = 1;
		}
		PUPScrollAreaStartPacket packet = null;
		if (canMake != 0) {
			packet = new PUPScrollAreaStartPacket(byteBuf);
		}
		return packet;
	}

	public static PUPScrollAreaStartPacket makeNoPeek(final ByteBuf byteBuf) throws BiNuException {
		return new PUPScrollAreaStartPacket(byteBuf);
	}
}

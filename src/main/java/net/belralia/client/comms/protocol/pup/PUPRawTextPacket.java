/*
 * Decodes a text packet with a fixed 9-byte header followed by a variable list of 16-bit payload
 * ids. The header holds position, size, font size, a 9-bit colour, effect flags, spacing and the
 * id count.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.Utilities;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;

public class PUPRawTextPacket extends PUPPacket {
	public int iFontColour;
	public int iFontEffects;
	public int iFontSize;
	public int iFontSpacing;
	public int iHeight;
	public boolean iIsBold;
	public boolean iIsItalic;
	public boolean iIsUnderlined;
	public int iPayloadCount;
	public int[] iPayloadIds;
	public int iWidth;
	public int iX;
	public int iY;

	/**
	 * Fields are read in wire order, and the header fields plus 2 spare bits come to 72 bits, so
	 * the ids begin on the tenth byte.
	 */
	private PUPRawTextPacket(final ByteBuf bb) throws BiNuException {
		try {
			this.iTypeCode = bb.readBits(4);
			this.iSubType = bb.readBits(3);
			this.iX = bb.readBits(-11);
			this.iY = bb.readBits(-11);
			this.iWidth = bb.readBits(9);
			this.iHeight = bb.readBits(9);
			this.iFontSize = bb.readBits(2);
			this.iFontColour = Utilities.makeColor(bb.readBitsAsByte(3), bb.readBitsAsByte(3), bb.readBitsAsByte(3));
			this.iFontEffects = bb.readBits(3);
			// Each effect bit is independent, so an effects value of 5 means bold and underlined.
			this.iIsBold = ((this.iFontEffects & 0x1) == 0x1);
			this.iIsItalic = ((this.iFontEffects & 0x2) == 0x2);
			this.iIsUnderlined = ((this.iFontEffects & 0x4) == 0x4);
			this.iFontSpacing = bb.readBits(2);
			this.iPayloadCount = bb.readBits(7);
			// Two spare bits are skipped; without this, every payload id would be read two bits
			// off.
			bb.readBits(2);
			this.iPayloadIds = new int[this.iPayloadCount];
			for (int i = 0; i < this.iPayloadCount; ++i) {
				this.iPayloadIds[i] = bb.readBits(16);
			}
			this.iLen = calcLen(this.iPayloadCount);
		} catch (BiNuException ex) {
			throw ex;
		} catch (OutOfMemoryError outOfMemoryError) {
			throw outOfMemoryError;
		}
	}

	public static int calcLen(final int payloadCount) {
		// For example 3 payload ids give 9 + 3 * 2 = 15 bytes.
		return 9 + payloadCount * 2;
	}

	public static PUPRawTextPacket make(final ByteBuf byteBuf, final int available) throws BiNuException {
		int canMake = 0;
		// The 9 header bytes are needed before any field is read, then the payload ids, whose
		// count sits at bit 63.
		if (available < 9) {
			canMake = 0;
		} else if (available < calcLen(byteBuf.peekBits(7, 63))) {
			canMake = 0;
		} else {
			canMake = 1;
		}
		PUPRawTextPacket packet = null;
		if (canMake != 0) {
			packet = new PUPRawTextPacket(byteBuf);
		}
		return packet;
	}

	public static PUPRawTextPacket makeNoPeek(final ByteBuf byteBuf) throws BiNuException {
		return new PUPRawTextPacket(byteBuf);
	}
}

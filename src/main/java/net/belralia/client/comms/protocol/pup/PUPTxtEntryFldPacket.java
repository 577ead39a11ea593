/*
 * Decodes a text entry field: three flags, a maximum length, an input type, a suppression flag,
 * and then the name and current value as raw bytes. The 7-byte fixed part gives the two byte
 * lengths, at bit 26 (8 bits) and bit 34 (16 bits).
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;

public class PUPTxtEntryFldPacket extends PUPPacket {
	public final boolean iIsFullScrn;
	public final boolean iIsHideValue;
	public final boolean iIsMandatory;
	public final int iInputType;
	public final String iName;
	public final int iMaxLen;
	public final boolean iSuppressT9;
	public final String iValue;

	private PUPTxtEntryFldPacket(final ByteBuf bb) throws BiNuException {
		try {
			this.iTypeCode = bb.readBits(4);
			this.iSubType = bb.readBits(3);
			this.iIsHideValue = (bb.readBits(1) == 1);
			this.iIsMandatory = (bb.readBits(1) == 1);
			this.iIsFullScrn = (bb.readBits(1) == 1);
			this.iMaxLen = bb.readBits(16);
			final int nameLen = bb.readBits(8);
			final int valueLen = bb.readBits(16);
			this.iInputType = bb.readBits(4);
			this.iSuppressT9 = (bb.readBits(1) == 1);
			// One spare bit completes the 56-bit fixed part, so the name bytes start on a byte
			// boundary.
			bb.readBits(1);
			if (nameLen > 0) {
				final byte[] nameBytes = new byte[nameLen];
				bb.readBytes(nameBytes, nameLen);
				// Converts with the platform default charset, unlike the UTF-8 helper used for the
				// entry start packet.
				this.iName = new String(nameBytes);
			} else {
				// A zero length gives null, not an empty string, so users of `iName` and `iValue`
				// must check for null.
				this.iName = null;
			}
			if (valueLen > 0) {
				final byte[] valueBytes = new byte[valueLen];
				bb.readBytes(valueBytes, valueLen);
				this.iValue = new String(valueBytes);
			} else {
				this.iValue = null;
			}
			this.iLen = calcLen(nameLen, valueLen);
		} catch (BiNuException ex) {
			throw ex;
		} catch (OutOfMemoryError outOfMemoryError) {
			throw outOfMemoryError;
		}
	}

	public static int calcLen(final int nameLen, final int valueLen) {
		// For example a 5-byte name and a 10-byte value give 7 + 5 + 10 = 22 bytes.
		return 7 + nameLen + valueLen;
	}

	/**
	 * Returns null until the fixed part and both strings have arrived.
	 */
	public static PUPTxtEntryFldPacket make(final ByteBuf bb, final int available) throws BiNuException {
		PUPTxtEntryFldPacket packet = null;
		if (available >= 7) {
			if (available >= calcLen(bb.peekBits(8, 26), bb.peekBits(16, 34))) {
				packet = new PUPTxtEntryFldPacket(bb);
			}
		}
		return packet;
	}

	public static PUPTxtEntryFldPacket makeNoPeek(final ByteBuf byteBuf) throws BiNuException {
		return new PUPTxtEntryFldPacket(byteBuf);
	}
}

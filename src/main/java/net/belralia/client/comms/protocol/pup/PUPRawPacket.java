/*
 * Frames one complete variable-length packet from the incoming byte stream and keeps its bytes for
 * later decoding. `make` peeks the 4-bit type code and, for type 3 and 8, a 3-bit subtype, then
 * reads the length fields in place and works out the full byte length. Only when that many bytes
 * are available does it copy them out into a new instance. Some type 8 subtypes are instead passed
 * whole to the segment classes' own `makeRaw`. `inflate` later wraps the stored bytes in a pooled
 * buffer and hands them to the matching typed decoder.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.ExternalAppSegment;
import net.belralia.client.MenuSegment;
import net.belralia.client.ReplaceableSegment;
import net.belralia.client.ScrollBar;
import net.belralia.client.Utilities;
import net.belralia.client.caching.MainPool;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ClientEnumerations;
import net.belralia.shared.IPoolable;

public class PUPRawPacket extends PUPPacket implements IPoolable {
	/**
	 * Exact bytes of one packet, from its type code to its last byte; `inflate` rereads them from
	 * the start.
	 */
	private byte[] rawBytes;
	public boolean persisted;

	// Total bit length rounded up to whole bytes.
	private static int calcRequiredGeometryLen(final int largeCount, final int smallCount) {
		// For example 2 large and 3 small entries give 70 + 33 + 44 = 147 bits, and (147 + 7) >> 3
		// = 19 bytes.
		return (35 * largeCount + 11 * smallCount + 44 + 7) >> 3;
	}

	// Total bit length rounded up to whole bytes.
	private static int calcRequiredNavigationMapLen(final int bitsInNavigationMap, final int numSquares) {
		// For example 2 bits per entry and 5 squares give 2 * 7 + 49 = 63 bits, and (63 + 7) >> 3
		// = 8 bytes.
		return (bitsInNavigationMap * (numSquares + 2) + 49 + 7) >> 3;
	}

	/**
	 * Returns null while the packet is still incomplete; nothing is consumed then, since every
	 * length field is only peeked. For each case, the byte count is checked before any peek so
	 * that the peeked offsets lie within bytes already received.
	 */
	public static PUPRawPacket make(final ByteBuf bb, final int available) throws BiNuException {
		PUPRawPacket pupRawPacket = null;
		try {
			int id = -1;
			int subType = 0;
			int len = 0;
			boolean complete = false;
			final int typeCode = bb.peekBits(4, 0);
			switch (typeCode) {
			case 1:
				if (available < 6) {
					break;
				}
				id = bb.peekBits(16, 4);
				len = PUPTxtImgPacket.calcLen(bb.peekBits(6, 26), bb.peekBits(6, 32));
				complete = available >= len;
				break;
			case 3:
				subType = bb.peekBits(3, 4);
				switch (subType) {
				case 0:
					if (available < 6) {
						break;
					}
					len = PUPImgSeqPacket.calcLen((byte) bb.peekBits(7, 29), (byte) bb.peekBits(7, 36));
					complete = (available >= len);
					break;
				case 1:
					if (available < 2) {
						break;
					}
					len = PUPRectPacket.calcLen(bb.peekBits(4, 7));
					complete = (available >= len);
					break;
				case 2:
					if (available <= 3) {
						break;
					}
					len = PUPTxtSeqPacket.calcLen(bb.peekBits(6, 7), bb.peekBits(6, 13), (byte) bb.peekBits(5, 19));
					complete = (available >= len);
					break;
				case 3:
					if (available < 6) {
						break;
					}
					len = PUPTxtSeqAttrsPacket.calcLen();
					complete = (available >= len);
					break;
				case 4:
					if (available < 7) {
						break;
					}
					len = PUPTxtEntryFldPacket.calcLen(bb.peekBits(8, 26), bb.peekBits(16, 34));
					complete = (available >= len);
					break;
				case 5:
					if (available < 11) {
						break;
					}
					len = PUPRawTextPacket.calcLen(bb.peekBits(7, 63));
					complete = (available >= len);
					break;
				}
				// Type 3 packets carry no id field, so id stays -1 whatever subtype was read.
				id = -1;
				break;
			case 6:
				if (available < 6) {
					break;
				}
				len = calcRequiredGeometryLen(bb.peekBits(4, 23), bb.peekBits(8, 27));
				complete = (available >= len);
				subType = 0;
				id = -1;
				break;
			case 7:
				if (available < 7) {
					break;
				}
				len = calcRequiredNavigationMapLen(Utilities.bitsInNavigationMap(bb.peekBits(24, 21)),
						bb.peekBits(4, 45) + 4);
				complete = (available >= len);
				subType = 0;
				id = -1;
				break;
			case 8:
				subType = bb.peekBits(3, 4);
				switch (subType) {
				case ClientEnumerations.COMPONENT_IMPRESSION:
					if (available < 6) {
						break;
					}
					id = bb.peekBits(12, 7);
					len = PUPPageStartPacket.calcLen(PUPPageStartPacket.getSegmentCount(bb));
					complete = (available >= len);
					break;
				case ClientEnumerations.COMPONENT_DISPLAY_SEG:
					if (available < 7) {
						break;
					}
					id = bb.peekBits(12, 7);
					len = PUPSegStartPacket.calcLen();
					// No comparison is needed here: the guard above already ensures 7 bytes, which
					// is the fixed length.
					complete = true;
					break;
				case ClientEnumerations.COMPONENT_MENU_SEG:
					pupRawPacket = MenuSegment.makeRaw(typeCode, subType, bb, available);
					id = -1;
					// `complete` stays false so that the result from `makeRaw`, or its null, is
					// returned as is and no bytes are read here.
					complete = false;
					break;
				case ClientEnumerations.COMPONENT_TXTENTRY_SEG:
					if (available < 7) {
						break;
					}
					id = bb.peekBits(12, 10);
					len = PUPTxtEntryStartPacket.calcLen(PUPTxtEntryStartPacket.getTitleLength(bb),
							PUPTxtEntryStartPacket.getMessageLength(bb), PUPTxtEntryStartPacket.getNavLabelLength(bb),
							PUPTxtEntryStartPacket.getActionLabelLength(bb));
					complete = (available >= len);
					break;
				case ClientEnumerations.COMPONENT_SCROLL_AREA:
					if (available < 12) {
						break;
					}
					id = bb.peekBits(12, 7);
					len = PUPScrollAreaStartPacket.calcLen(PUPScrollAreaStartPacket.getSegmentCount(bb));
					complete = (available >= len);
					break;
				case ClientEnumerations.COMPONENT_SCROLL_BAR:
					pupRawPacket = ScrollBar.makeRaw(typeCode, subType, bb, available);
					id = -1;
					complete = false;
					break;
				case ClientEnumerations.COMPONENT_EXTERNAL:
					pupRawPacket = ExternalAppSegment.makeRaw(typeCode, subType, bb, available);
					id = -1;
					complete = false;
					break;
				case ClientEnumerations.COMPONENT_REPLACEMENT:
					pupRawPacket = ReplaceableSegment.makeRaw(typeCode, subType, bb, available);
					id = -1;
					complete = false;
					break;
				}
				break;
			}
			// Only this branch advances the buffer, and it does so by exactly `len` bytes, leaving
			// the next packet at the read position.
			if (complete) {
				final byte[] array = new byte[len];
				if (len != 0) {
					bb.readBytes(array, len);
				}
				pupRawPacket = new PUPRawPacket();
				pupRawPacket.initialise(id, typeCode, subType, array);
			}
			return pupRawPacket;
		} catch (BiNuException ex) {
			throw ex;
		} catch (OutOfMemoryError outOfMemoryError) {
			throw outOfMemoryError;
		}
	}

	public byte[] getBytes() {
		return this.rawBytes;
	}

	/**
	 * Returns null for type 6 and 7 and for any subtype with no case. For subtypes 0 and 1 of type
	 * 3 it returns a single pool instance that is reinitialised in place, so a later inflate of
	 * the same kind overwrites what an earlier caller holds.
	 */
	public PUPPacket inflate() throws BiNuException {
		PUPPacket pupPacket = null;
		final ByteBuf byteBuffer = MainPool.getByteBuffer();
		try {
			byteBuffer.initialise(this.rawBytes);
			// The label lets the inner cases leave both switches at once. Without it, a type 8
			// packet would fall through into case 3 and be dispatched again on its subtype.
			dispatch: {
				switch (this.iTypeCode) {
				case 1: {
					pupPacket = MainPool.getTxtImgPacket();
					((PUPTxtImgPacket) pupPacket).initialise(byteBuffer);
					break;
				}
				case 8: {
					switch (this.iSubType) {
					case ClientEnumerations.COMPONENT_DISPLAY_SEG: {
						pupPacket = PUPSegStartPacket.makeNoPeek(byteBuffer);
						break dispatch;
					}
					case ClientEnumerations.COMPONENT_IMPRESSION: {
						pupPacket = PUPPageStartPacket.makeNoPeek(byteBuffer);
						break dispatch;
					}
					case ClientEnumerations.COMPONENT_TXTENTRY_SEG: {
						pupPacket = PUPTxtEntryStartPacket.makeNoPeek(byteBuffer);
						break dispatch;
					}
					case ClientEnumerations.COMPONENT_SCROLL_AREA: {
						pupPacket = PUPScrollAreaStartPacket.makeNoPeek(byteBuffer);
						break dispatch;
					}
					default: {
						break dispatch;
					}
					}
				}
				case 3: {
					switch (this.iSubType) {
					case 0: {
						pupPacket = MainPool.imageSeqPacket;
						MainPool.imageSeqPacket.initialise(byteBuffer);
						break dispatch;
					}
					case 1: {
						pupPacket = MainPool.rectPacket;
						MainPool.rectPacket.initialise(byteBuffer);
						break dispatch;
					}
					case 4: {
						pupPacket = PUPTxtEntryFldPacket.makeNoPeek(byteBuffer);
						break dispatch;
					}
					case 3: {
						pupPacket = PUPTxtSeqAttrsPacket.makeNoPeek(byteBuffer);
						break dispatch;
					}
					case 2: {
						pupPacket = MainPool.getTxtSeqPacket();
						((PUPTxtSeqPacket) pupPacket).initialise(byteBuffer);
						break dispatch;
					}
					case 5: {
						pupPacket = PUPRawTextPacket.makeNoPeek(byteBuffer);
						// This plain break exits only the inner switch, so control falls into
						// `default` and leaves with the packet already set.
						break;
					}
					}
				}
				default:
					break;
				}
			}
		} catch (BiNuException ex) {
			throw ex;
		} catch (OutOfMemoryError outOfMemoryError) {
			throw outOfMemoryError;
		} finally {
			// The pooled buffer goes back even when decoding throws, so a bad packet cannot drain
			// the pool.
			MainPool.returnByteBuffer(byteBuffer);
		}
		return pupPacket;
	}

	public void initialise(final int iId, final int iTypeCode, final int iSubType, final byte[] rawBytes) {
		this.iId = iId;
		this.iTypeCode = iTypeCode;
		this.iSubType = iSubType;
		this.rawBytes = rawBytes;
	}

	/**
	 * The -1 values mark a pooled instance as empty, and dropping the array lets it be collected
	 * while the instance waits for reuse.
	 */
	public void reset() {
		this.iId = -1;
		this.iTypeCode = -1;
		this.iSubType = -1;
		this.rawBytes = null;
	}
}

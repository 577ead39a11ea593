/*
 * Decodes a scrollbar segment from a bit-packed packet: id, orientation, width and height, thumb
 * position and size, and the number of child packets to expect. makeRaw slices the fixed eight
 * bytes from an incoming buffer, and the constructor decodes them.
 */
package net.belralia.client;

import net.belralia.client.caching.MainPool;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ClientEnumerations;

/**
 * Represents a scrollbar.
 */

public class ScrollBar extends SegmentBase {
	/**
	 * Fields take 7 header + 12 id + 1 orientation + 9 + 3 dimensions + 9 + 9 thumb + 7 count = 57
	 * bits, which fits in 8 bytes.
	 */
	private static final int MIN_PKT_LENGTH_BYTES = 8;

	private static final int CHILD_PACKET_COUNT_SIZE = 7;
	private static final int ID_OFFSET = 7;
	private static final int ID_SIZE = 12;
	private static final int LONG_DIMENSION_SIZE = 9;

	private static final int SHORT_DIMENSION_SIZE = 3;
	private static final int THUMB_POSITION_SIZE = 9;
	private static final int THUMB_POSITION_SIZE_SIZE = 9;

	public boolean iIsHorizontal;
	public int iThumbPos;
	public int iThumbSize;

	public ScrollBar(PUPRawPacket aPacket) throws BiNuException {
		super(ClientEnumerations.COMPONENT_SCROLL_BAR);

		extractFromRaw(aPacket, this);
	}

	private static void extractFromRaw(
		PUPRawPacket aPacket,
		ScrollBar aSegment)
		throws BiNuException {
		ByteBuf bb = null;

		try {
			byte[] data = aSegment.rawPacketData = aPacket.getBytes();
			bb = MainPool.getByteBuffer();
			bb.initialise(data);

			// start past the packet-type and packet-length values
			bb.readBits(ID_OFFSET);

			aSegment.iId = bb.readBits(ID_SIZE);
			// One bit picks the layout: horizontal gives width 9 bits (0 to 511) and height 3 bits
			// (0 to 7); vertical swaps them.
			aSegment.iIsHorizontal = (bb.readBits(1) == 1);

			if (aSegment.iIsHorizontal) {
				aSegment.iWidth = bb.readBits(LONG_DIMENSION_SIZE);
				aSegment.iHeight = bb.readBits(SHORT_DIMENSION_SIZE);
			} else {
				aSegment.iWidth = bb.readBits(SHORT_DIMENSION_SIZE);
				aSegment.iHeight = bb.readBits(LONG_DIMENSION_SIZE);
			}

			aSegment.iThumbPos = bb.readBits(THUMB_POSITION_SIZE);
			aSegment.iThumbSize = bb.readBits(THUMB_POSITION_SIZE_SIZE);

			// Seven bits allow up to 127 child packet slots, which addRawPacket then fills in
			// order.
			aSegment.setPacketCount(bb.readBits(CHILD_PACKET_COUNT_SIZE));

		} finally {
			MainPool.returnByteBuffer(bb);
		}
	}

	public static PUPRawPacket makeRaw(
		int aTypeCode,
		int aSubType,
		ByteBuf aBuffer,
		int aAvailableBytes)
		throws BiNuException {
		PUPRawPacket result = null;

		if (aAvailableBytes >= MIN_PKT_LENGTH_BYTES) {
			// With fewer than eight bytes available, null is returned and nothing is consumed.
			// Otherwise the 12-bit id is peeked after the 7 header bits and all eight bytes are
			// read.
			int id = aBuffer.peekBits(ID_SIZE, ID_OFFSET);

			byte[] data = new byte[MIN_PKT_LENGTH_BYTES];
			aBuffer.readBytes(data, MIN_PKT_LENGTH_BYTES);

			result = new PUPRawPacket();
			result.initialise(
				id, aTypeCode, aSubType, data);
		}

		return result;
	}
}

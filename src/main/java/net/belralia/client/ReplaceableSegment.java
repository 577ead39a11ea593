/*
 * Decodes a replacement segment (id, replacement segment id, duration type and duration) from a
 * fixed five-byte bit-packed packet. makeRaw cuts those five bytes from an incoming buffer into a
 * PUPRawPacket, and the constructor decodes that packet.
 */
package net.belralia.client;

import net.belralia.client.caching.MainPool;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ClientEnumerations;

/**
 * Represents a replaceable segment.
 */

public class ReplaceableSegment extends SegmentBase {
	/**
	 * 7 header bits + 12 id + 12 replacement id + 3 duration type + 6 duration = 40 bits, exactly
	 * 5 bytes.
	 */
	private static final int MIN_PKT_LENGTH_BYTES = 5;

	private static final int DURATION_SIZE = 6;
	private static final int DURATION_TYPE_SIZE = 3;
	private static final int ID_OFFSET = 7;
	private static final int ID_SIZE = 12;
	private static final int REPLACEABLE_SEGMENTID_SIZE = 12;

	public int iDuration;
	public int iDurationType;
	public int iReplacementSegId;
	public boolean isValid;

	public ReplaceableSegment(PUPRawPacket aPacket) throws BiNuException {
		super(ClientEnumerations.COMPONENT_REPLACEMENT);
		extractFromRaw(aPacket, this);
	}

	private static void extractFromRaw(
		PUPRawPacket aPacket,
		ReplaceableSegment aSegment)
		throws BiNuException {
		ByteBuf bb = null;

		try {
			// The segment keeps the array getBytes returns as its raw data.
			byte[] data = aSegment.rawPacketData = aPacket.getBytes();
			bb = MainPool.getByteBuffer();
			bb.initialise(data);

			// start past the packet-type and packet-length values
			bb.readBits(ID_OFFSET);

			aSegment.iId = bb.readBits(ID_SIZE);
			aSegment.iReplacementSegId = bb.readBits(REPLACEABLE_SEGMENTID_SIZE);
			aSegment.iDurationType = bb.readBits(DURATION_TYPE_SIZE);
			aSegment.iDuration = bb.readBits(DURATION_SIZE);

			aSegment.isValid = true;

			// A replacement segment has no child packets, so the packet array is sized zero.
			aSegment.setPacketCount(0);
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
			// The id is peeked 7 bits in without consuming anything, then exactly five bytes are
			// read. With fewer than five bytes available, null is returned and the buffer is left
			// untouched.
			int id = aBuffer.peekBits(REPLACEABLE_SEGMENTID_SIZE, ID_OFFSET);

			byte[] data = new byte[MIN_PKT_LENGTH_BYTES];
			aBuffer.readBytes(data, MIN_PKT_LENGTH_BYTES);

			result = new PUPRawPacket();
			result.initialise(
				id, aTypeCode, aSubType, data);
		}

		return result;
	}
}

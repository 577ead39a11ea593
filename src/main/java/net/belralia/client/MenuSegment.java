/*
 * Parses a menu segment made of a 16-bit id, an 8-bit item count, one length byte per item and
 * then the UTF-8 item texts. makeRaw works out from the header whether the whole segment has
 * arrived, and only then cuts it from the stream into a raw packet. The constructor parses that
 * packet into the id and the item strings.
 */
package net.belralia.client;

import net.belralia.client.caching.MainPool;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ClientEnumerations;

public class MenuSegment extends SegmentBase
{
	/**
	 * The fixed header is 8 + 16 + 8 bits, which is 4 bytes.
	 */
	private static final int MIN_PKT_LENGTH_BYTES = 4;
	private static final int ID_OFFSET = 8;
	private static final int ID_SIZE = 16;
	private static final int ITEM_COUNT_OFFSET = ID_OFFSET + ID_SIZE;
	private static final int ITEM_COUNT_SIZE = 8;
	private static final int ITEM_LENGTH_OFFSET = ITEM_COUNT_OFFSET + ITEM_COUNT_SIZE;
	private static final int ITEM_LENGTH_SIZE = 8;
	public String[] iItems;

	public MenuSegment(PUPRawPacket rawPacket) throws BiNuException
	{
		super(ClientEnumerations.COMPONENT_MENU_SEG);
		extractFromRaw(rawPacket, this);
	}

	private static void extractFromRaw(PUPRawPacket rawPacket, MenuSegment pupSegment) throws BiNuException
	{
		ByteBuf byteBuf = null;
		try
		{
			pupSegment.rawPacketData = rawPacket.getBytes();
			byteBuf = MainPool.getByteBuffer();
			byteBuf.initialise(pupSegment.rawPacketData);
			// These are the leading bits before the id, skipped by reading them.
			byteBuf.readBits(ID_OFFSET);
			pupSegment.iId = byteBuf.readBits(ID_SIZE);
			int itemCount = byteBuf.readBits(ITEM_COUNT_SIZE);
			int[] itemLengths = new int[itemCount];
			for (int i = 0; i < itemCount; i++)
				itemLengths[i] = byteBuf.readBits(ITEM_LENGTH_SIZE) & 0xFF;
			String[] items = new String[itemCount];
			for (int i = 0; i < itemCount; i++)
			{
				byte[] currStr = new byte[itemLengths[i]];
				byteBuf.readBytes(currStr, currStr.length);
				items[i] = Utilities.stringFromUTF8(currStr);
			}
			pupSegment.iItems = items;
			pupSegment.setPacketCount(0);
		}
		finally
		{
			// The pooled buffer is returned even when parsing throws.
			MainPool.returnByteBuffer(byteBuf);
		}
	}

	public static PUPRawPacket makeRaw(int typeCode, int subType, ByteBuf byteBuf, int packetLength) throws BiNuException
	{
		PUPRawPacket rawPkt = null;
		if (packetLength >= MIN_PKT_LENGTH_BYTES)
		{
			int numItems = byteBuf.peekBits(ITEM_COUNT_SIZE, ITEM_COUNT_OFFSET) & 0xFF;
			// Example: with 2 items of lengths 3 and 5, this is 4 + 2 = 6, and the loop below
			// brings it to 14 bytes.
			int pktLength = MIN_PKT_LENGTH_BYTES + numItems;
			// The item lengths are read once the header and length bytes are all there.
			if (packetLength >= pktLength)
			{
				int offset = ITEM_LENGTH_OFFSET;
				for (int i = 0; i < numItems; i++)
				{
					pktLength += byteBuf.peekBits(ITEM_LENGTH_SIZE, offset) & 0xFF;
					offset += ITEM_LENGTH_SIZE;
				}
				// Returns null until the full segment is available; only then are the bytes
				// consumed from byteBuf.
				if (packetLength >= pktLength)
				{
					int id = byteBuf.peekBits(ID_SIZE, ID_OFFSET);
					byte[] bytes = new byte[pktLength];
					byteBuf.readBytes(bytes, pktLength);
					rawPkt = new PUPRawPacket();
					rawPkt.initialise(id, typeCode, subType, bytes);
				}
			}
		}
		return rawPkt;
	}
}

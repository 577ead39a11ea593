package net.belralia.client;

import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ClientEnumerations;

/**
 * Subclasses must call setPacketCount while being built; otherwise rawPackets is null and
 * addRawPacket and totalSizeInBytes fail.
 */
public abstract class SegmentBase extends Component {
	private PUPRawPacket[] rawPackets;
	private int insertionPointer;

	protected byte[] rawPacketData;
	protected int dictionaryId;

	/** Set to true if this segment's height is finalised. */
	public boolean iHeightFinalised = true;
	/** True if this segment could change height. */
	public boolean iVariableHeight = false;

	public int iContextType;

	public SegmentBase(int aType) {
		super(aType);
	}

	/**
	 * Adds the specified raw-packet to this segment.
	 */
	public void addRawPacket(PUPRawPacket aPacket) {
		// Packets beyond the declared count are dropped without any error.
		if (insertionPointer < rawPackets.length) {
			rawPackets[insertionPointer++] = aPacket;
		}
	}
	/**
	 * @see net.belralia.client.Component#getBytes()
	 */
	@Override
	public byte[] getBytes() throws BiNuException {
		return null;
	}

	/**
	 * @see net.belralia.client.Component#getCacheGroupType()
	 */
	@Override
	public int getCacheGroupType() {
		return 1;
	}

	/**
	 * Returns the segments dictionary Id
	 */
	public int getDictionaryId() {
		return dictionaryId;
	}

	/**
	 * Returns the raw segment data.
	 */
	public byte[] getRawPacketData() {
		return rawPacketData;
	}

	/**
	 * Returns any raw packets associated with this segment.
	 */
	public PUPRawPacket[] getRawPackets() {
		return rawPackets;
	}

	/**
	 * @see net.belralia.client.Component#load(byte[])
	 */
	@Override
	public void load(byte[] aData) throws BiNuException {

	}

	/**
	 * Creates a packet vector initialised to the specified capacity.
	 */
	public void setPacketCount(int aNumberOfPackets) {
		rawPackets = new PUPRawPacket[aNumberOfPackets];
		insertionPointer = 0;
	}

	/**
	 * Each block adds its byte length plus a 4-byte overhead, and the key map 5 bytes. For
	 * example, 5 data bytes and two 10-byte packets with no key map give 9 + 4 + 14 + 14 = 41.
	 * Every slot must be filled, since a null entry throws.
	 */
	public long totalSizeInBytes() {
		// first do raw packet data
		long result = rawPacketData.length + 4;

		if (hasKeyMap()) {
			result += (5 + iNavMapPacketRaw.getBytes().length);
		}

		result += 4;

		// now do segments components
		for (int i = 0; i < rawPackets.length; i++) {
			result += ((4) + rawPackets[i].getBytes().length);
		}

		return result;
	}

	public boolean usesDictionary() {
		return (iType == ClientEnumerations.COMPONENT_DISPLAY_SEG);
	}

}

/*
 * Decodes a fixed 7-byte segment header holding id, dictionary id, width, height and a 7-bit
 * sub-packet count. The fields fill exactly 56 bits, so the length never depends on content.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;

public class PUPSegStartPacket extends PUPPacket {
	public static final int MIN_LENGTH = 7;
	public final int iDictId;
	public final int iHeight;
	public final int iSubPkts;
	public final int iWidth;

	/**
	 * Fields must be read in this order; each `readBits` continues where the last one stopped.
	 */
	private PUPSegStartPacket(final ByteBuf bb) throws BiNuException {
		this.iTypeCode = bb.readBits(4);
		this.iSubType = bb.readBits(3);
		this.iId = bb.readBits(12);
		this.iDictId = bb.readBits(12);
		this.iWidth = bb.readBits(9);
		this.iHeight = bb.readBits(9);
		this.iSubPkts = bb.readBits(7);
		this.iLen = calcLen();
	}

	public static int calcLen() {
		return 7;
	}

	public static PUPSegStartPacket make(final ByteBuf byteBuf, final int available) throws BiNuException {
		int canMake = 0;
		if (available < calcLen()) {
			canMake = 0;
		} else {
			canMake = 1;
		}
		PUPSegStartPacket packet = null;
		if (canMake != 0) {
			packet = new PUPSegStartPacket(byteBuf);
		}
		return packet;
	}

	public static PUPSegStartPacket makeNoPeek(final ByteBuf byteBuf) throws BiNuException {
		return new PUPSegStartPacket(byteBuf);
	}
}

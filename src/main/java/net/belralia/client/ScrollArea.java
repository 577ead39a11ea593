package net.belralia.client;

import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.PUPScrollAreaStartPacket;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ClientEnumerations;

/** Represents a scroll area. */
public class ScrollArea extends SegmentBase {
	public static final int SCROLL_PIXELS = 0;
	/**
	 * Scrolls segment by segment, highlighting the first selectable segment in
	 * the visible segment list.
	 */
	public static final int SCROLL_SEG_HIGHLIGHT = 1;
	/**
	 * Scrolls segment by segment, but does not do any highlighting.
	 */
	public static final int SCROLL_SEG_NO_HIGHLIGHT = 2;

	public final int iMode;
	public final int iHStepSize;
	public int iVStepSize;

	public final int iVirtualWidth;
	public int iVirtualHeight;

	public boolean iHasVariableHeightChildren;

	public final int iNumSegs;
	public final int[] iSegs;

	/**
	 * Creates a new initialised ScrollArea from a raw packet.
	 */
	public ScrollArea(PUPRawPacket aPacket)
		throws BiNuException {
		super(ClientEnumerations.COMPONENT_SCROLL_AREA);

		rawPacketData = aPacket.getBytes();
		PUPScrollAreaStartPacket pkt = (PUPScrollAreaStartPacket) aPacket.inflate();

		iId = pkt.iId;
		dictionaryId = 0;

		iMode = pkt.iMode;
		iHStepSize = pkt.iHStepSize;
		iVStepSize = pkt.iVStepSize;

		iWidth = pkt.iWidth;
		iHeight = pkt.iHeight;

		iVirtualWidth = pkt.iVirtualWidth;
		iVirtualHeight = pkt.iVirtualHeight;

		// A virtual height of 0 means the children have variable height, so the height is not
		// final yet and is decided later.
		if (iVirtualHeight == 0) {
			iHasVariableHeightChildren = true;
			iHeightFinalised = false;
		}

		iNumSegs = pkt.iNumSegs;
		iSegs = pkt.iSegs;

		setPacketCount(0);
	}


	/**
	 * Returns true if this scroll area exceeds its viewable area. Otherwise
	 * false.
	 */
	public boolean requiresScrollBar() {
		// Reports true while the virtual height is still unknown, so the scrollbar is already
		// shown during layout.
		if (iVirtualHeight == 0) {
			// if virtual height has yet to be determined, return true
			return true;
		} else {
			return (iHeight < iVirtualHeight);
		}
	}

	/**
	 * Returns true if the scroll area uses the specified segment.
	 */
	public boolean usesSegment(int aSegmentId) {
		return Utilities.findSegmentIndex(aSegmentId, iSegs) != -1;
	}
}

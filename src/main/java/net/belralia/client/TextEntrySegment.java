/*
 * Builds a text-entry segment from its start packet. It keeps the packet's raw bytes, inflates the
 * packet, and copies out its id, title, message and two soft-key labels. It then sets the expected
 * packet count from the packet's field count. TextEntryInfo.buildInstance later reads these labels
 * and the segment's raw packets.
 */
package net.belralia.client;

import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.PUPTxtEntryStartPacket;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ClientEnumerations;

public class TextEntrySegment extends SegmentBase
{
    public final String iTitle;
    public final String iMsg;
    public final String iNavigationLabel;
    public final String iActionLabel;

    public TextEntrySegment(final PUPRawPacket pupRawPacket) throws BiNuException
    {
        super(ClientEnumerations.COMPONENT_TXTENTRY_SEG);

        rawPacketData = pupRawPacket.getBytes();

        // A raw packet that does not inflate to a start packet throws ClassCastException here, and
        // the segment is never built.
        final PUPTxtEntryStartPacket pupTxtEntryStartPacket = (PUPTxtEntryStartPacket) pupRawPacket.inflate();
        iId = pupTxtEntryStartPacket.iId;
        dictionaryId = 0;
        iTitle = pupTxtEntryStartPacket.iTitle;
        iMsg = pupTxtEntryStartPacket.iMsg;
        iNavigationLabel = pupTxtEntryStartPacket.iNavigationLabel;
        iActionLabel = pupTxtEntryStartPacket.iActionLabel;
        // The field count from the start packet becomes this segment's expected packet count.
        setPacketCount(pupTxtEntryStartPacket.iNumFlds);

    }
}

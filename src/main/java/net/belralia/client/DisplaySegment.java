/*
 * Builds a display segment from a raw PUP packet: it keeps the raw bytes, inflates them to a
 * segment-start packet, and copies that packet's id, dictionary id, size and sub-packet count into
 * inherited fields.
 */
package net.belralia.client;

import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.PUPSegStartPacket;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ClientEnumerations;

public class DisplaySegment extends SegmentBase
{
    public DisplaySegment(PUPRawPacket raw) throws BiNuException
    {
        super(ClientEnumerations.COMPONENT_DISPLAY_SEG);
        rawPacketData = raw.getBytes();
        PUPSegStartPacket startPkt = (PUPSegStartPacket)raw.inflate();
        iId = startPkt.iId;
        dictionaryId = startPkt.iDictId;
        iWidth = startPkt.iWidth;
        iHeight = startPkt.iHeight;

        // A height of 0 marks the segment as variable-height and not yet finalised.
        if (iHeight == 0)
        {
            iHeightFinalised = false;
            iVariableHeight = true;
        }
        setPacketCount(startPkt.iSubPkts);
    }

}

/*
 * Base type for every decoded packet, and the dispatcher that turns the head of a byte buffer into
 * one. make peeks the 4-bit type code at bit 0 without consuming it and tries a component end
 * first. It then tries a raw packet for page artifacts and glyphs, and otherwise hands the buffer
 * to the type's own parser. A null result means no packet could be built yet; after any success
 * the buffer's padding bits are skipped.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.comms.PUPUnMarshaller;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;

public abstract class PUPPacket
{
    public static final int MAJOR_VER = 0;
    public static final int MINOR_VER = 10;

    public static final int COORD_SIZE = -11;

    public static final int PAYLOAD = 0;
    public static final int GLYPH = 1;
    public static final int DICTIONARY = 2;
    public static final int ARTIFACT = 3;
    public static final int BACKSTACK = 4;
    public static final int CONTROL = 5;
    public static final int GEOMETRY = 6;
    public static final int NAV_MAP = 7;
    public static final int COMPONENT_START = 8;
    public static final int COMPONENT_END = 15;
    public static final int LOGIN_REPLY = 9;
    public static final int RESET_COMMAND = 10;
    public static final int IMPRESSION_PUSH = 11;
    public static final int PARAMETER_CMD = 12;
    public static final int STATISTIC_QUERY = 14;

	/**** ARTIFACT SUB TYPES ****/
    public static final int ARTIFACT_IMAGE_SEQ        = 0;
    public static final int ARTIFACT_RECTANGLE        = 1;
    public static final int ARTIFACT_GLYPH_SEQ        = 2;
    public static final int ARTIFACT_GLYPH_SEQ_ATTRS  = 3;
    public static final int ARTIFACT_TEXT_ENTRY_FIELD = 4;
    public static final int ARTIFACT_RAW_TEXT_SEQ     = 5;

    public static final int CTRL_PING_REPLY = 0x0;
    public static final int CTRL_SEND_LOCATION = 0x1;
    public static final int CTRL_SEND_STATUS = 0x2;
    public static final int CTRL_SERVER_BANDWIDTH_PING = 0x3;

    /**
     * Shared header fields start at -1 until a parser fills them; iLen holds the packet's length
     * in bytes as each parser computes it.
     */
    public int iTypeCode = -1;
    public int iId = -1;
    public int iSubType = -1;
    public int iLen = (0);

    /**
     * True for the type codes whose packets are kept as raw bytes rather than parsed here.
     */
    private static boolean isPageArtifact(int mTypeCode)
    {
        switch (mTypeCode) {
            case GEOMETRY:
            case NAV_MAP:
            case ARTIFACT:
            case COMPONENT_START:
            case COMPONENT_END:
                return true;
            default: return false;
        }
    }

    public static PUPPacket make(ByteBuf aDataBuf) throws BiNuException {
        PUPPacket pPUPPacket = null;
        // Bytes in the buffer; each size-checking make compares this with the length its header
        // needs.
        int mDataAvail = aDataBuf.bytes();

        if (mDataAvail == 0)
        {
            return null;
        }

        int mType = aDataBuf.peekBits(4, 0);

        if (mType == COMPONENT_END)
        {
            pPUPPacket = PUPUnMarshaller.unmarshalComponentEnd(aDataBuf);
        }

        // Raw packets are only tried when no component end was produced, and their byte count
        // becomes iLen.
        if ((pPUPPacket == null)
                && (isPageArtifact(mType) || mType == GLYPH))
        {
            PUPRawPacket pPUPRawPacket = PUPRawPacket.make(aDataBuf, mDataAvail);

            if (pPUPRawPacket != null)
            {
                pPUPPacket = pPUPRawPacket;
                pPUPPacket.iLen = ((pPUPRawPacket.getBytes().length));
            }
        }

        if (pPUPPacket == null)
        {
            // Type codes with no case here, including a page artifact whose raw packet could not
            // be made, leave the result null.
            switch (mType)
            {
                case CONTROL:
                    pPUPPacket = PUPUnMarshaller.unmarshalControlInstruction(aDataBuf);
                    break;
                case RESET_COMMAND:
                    pPUPPacket = PUPUnMarshaller.unmarshalResetCommand(aDataBuf);
                    break;
                case LOGIN_REPLY:
                    pPUPPacket = PUPUnMarshaller.unmarshalLoginReply(aDataBuf);
                    break;
                case STATISTIC_QUERY:
                    pPUPPacket = PUPUnMarshaller.unmarshalStatsQuery(aDataBuf);
                    break;
                case PARAMETER_CMD:
                    pPUPPacket = PUPUnMarshaller.unmarshalParameterCommand(aDataBuf);
                    break;
                case IMPRESSION_PUSH:
                    pPUPPacket = PUPUnMarshaller.unmarshalImpressionPush(aDataBuf);
                    break;
                case BACKSTACK:
                    pPUPPacket = BackstackPacket.make(aDataBuf, mDataAvail);
                    break;
                case PAYLOAD:
                    pPUPPacket = PUPPayloadPacket.make(aDataBuf, mDataAvail);
                    break;
                case DICTIONARY:
                    pPUPPacket = PUPDictPacket.make(aDataBuf, mDataAvail);
                    break;
             }
        }
        if (pPUPPacket != null)
        {
            // Padding is skipped only after a packet was built. BackstackPacket, PUPPayloadPacket
            // and PUPDictPacket only peek before returning null, so their data stays unconsumed
            // for a later attempt.
            aDataBuf.skipPadBits();
        }
        return pPUPPacket;
    }

    /**
     * Default for a packet that has no raw bytes to give back.
     */
    public byte[] getBytes() throws BiNuException {
        return null; // Not implemented here
    }
}

/*
 * Decodes a payload packet: a header with a 12-bit byte length, a 16-bit id and a partition flag,
 * then that many data bytes, which may be one part of a larger payload. make peeks the header
 * fields to work out the full packet length and returns null until that many bytes are available.
 * Only then does the constructor run initialise, which consumes the header and copies the data.
 * Type queries classify the decoded payload type, and the class implements ICacheable's id, group
 * and size methods.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.caching.ICacheable;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ClientEnumerations;

public class PUPPayloadPacket extends PUPPacket implements ICacheable
{   
	/**
	 * Number of data bytes that follow the header, 0 to 4095 from its 12-bit field.
	 */
	public int iPayloadLength;
    public int iPayloadType;
    public int iWidth;
    public int iHeight;
    public boolean iIsHighColor;
    public boolean iUsesAlpha;
    public byte[] iPayloadData;
    /**
     * Part number and part count are only sent for partitioned payloads, and the count only on
     * part 0.
     */
    public int iPartIndx;
    public int iNumParts;
    public boolean iIsPartitioned;

    public PUPPayloadPacket() {
    }

    public PUPPayloadPacket(int iId) throws BiNuException {
        this.iId = iId;
    }

    private PUPPayloadPacket(ByteBuf src) throws BiNuException {
        initialise(src);
    }

    /**
     * Header length in bytes for each layout, padded to a byte boundary. The 33 common bits plus a
     * 4-bit type give 5, or 8 with the 20 image-detail bits. Partitioned packets add a 7-bit
     * index, so later parts take 5; part 0 also adds a 7-bit count and the type, for 7, or 9 with
     * image details.
     */
    private static int calculateHeaderSize(boolean isPartitioned, int payloadType, int partIndx)
    {
        int headerSize = 5;

        if (!isPartitioned)
        {
            headerSize = (requiresPayloadDetails(payloadType)) ? 8 : 5;
        }
        else
        {
            if (partIndx == 0)
            {
                headerSize = requiresPayloadDetails(payloadType) ? 9 : 7;
            }
            else
            {
                headerSize = 5;
            }
        }
        return headerSize;
    }

    private void initialise(ByteBuf src) throws BiNuException {
        int headerLen = 5;
        int payloadPartition = 0;

        try
        {
            this.iTypeCode = src.readBits(4);
            this.iPayloadLength = src.readBits(12);
            iPayloadData = new byte[iPayloadLength];
            this.iId = src.readBits(16);
            this.iIsPartitioned = (src.readBits(1) != 0);

            if (!this.iIsPartitioned)
            {
                this.iPayloadType = src.readBits(4);
                headerLen = calculateHeaderSize(this.iIsPartitioned, this.iPayloadType, payloadPartition);

                if (this.requiresPayloadDetails(this.iPayloadType))
                {
                    this.readPayloadDetails(this.iPayloadType, src);
                    // Seven padding bits close the 64-bit header: 33 + 4 + 20 + 7.
                    src.readBits(7);
                }
                else
                {
                    // Three padding bits close the 40-bit header.
                    src.readBits(3);
                }
            }
            else
            {
                this.iPartIndx = src.readBits(7);
                payloadPartition = iPartIndx;

                if (iPartIndx == 0)
                {
                    this.iNumParts = src.readBits(7);
                    this.iPayloadType = src.readBits(4);
                    headerLen = calculateHeaderSize(this.iIsPartitioned, this.iPayloadType, payloadPartition);

                    if (this.requiresPayloadDetails(this.iPayloadType))
                    {
                        this.readPayloadDetails(this.iPayloadType, src);
                        // One padding bit closes the 72-bit header: 40 + 7 + 4 + 20 + 1.
                        src.readBits(1);
                    }
                    else
                    {
                        // Five padding bits close the 56-bit header.
                        src.readBits(5);
                    }
                }
                else
                {
                    // Later parts carry no payload type, so 0 is passed and iPayloadType keeps its
                    // default of 0, which is what the type queries see on them.
                    headerLen = calculateHeaderSize(this.iIsPartitioned, 0, payloadPartition);
                }
            }
            
            // Example: an unpartitioned image with 100 data bytes gives iLen = 8 + 100 = 108.
            iLen = headerLen + iPayloadLength;

            // The header ends on a byte boundary, so the data starts at a whole byte.
            src.readBytes(iPayloadData, iPayloadLength);
        }
        catch (BiNuException e)
        {
            throw e;
        }
    }

    public static PUPPayloadPacket make(ByteBuf source, int dataLenAvail) throws BiNuException
    {
        int headerLen = 0;
        int payloadLength = 0;
        int payloadType = 0;
        boolean isPartitioned = false;
        int partIndx = 0;

        // Five bytes cover the bits peeked next: the length at offset 4, the flag at 32, then the
        // type or part index at 33.
        if (dataLenAvail < 5)
        {
            return null;
        }

        payloadLength = source.peekBits(12, 4);
        isPartitioned = (source.peekBits(1, 32) != 0);

        if (!isPartitioned)
        {
            payloadType = source.peekBits(4, 33);
            headerLen = calculateHeaderSize(isPartitioned, payloadType, partIndx);

            if (requiresPayloadDetails(payloadType))
            {
                if (dataLenAvail < headerLen)
                {
                    return null;
                }
                // The full packet, header and data, must be present, so initialise never runs
                // short of bytes.
                if (dataLenAvail < (headerLen + payloadLength))
                {
                    return null;
                }
            }
            else
            {
                if (dataLenAvail < (headerLen + payloadLength))
                {
                    return null;
                }
            }
        }
        else
        {
            partIndx = source.peekBits(7, 33);

            if (partIndx == 0)
            {
                // Part 0 needs 7 bytes before its payload type at bit 47 can be peeked.
                if (dataLenAvail < 7)
                {
                    return null;
                }

                payloadType = source.peekBits(4, 47);
                headerLen = calculateHeaderSize(isPartitioned, payloadType, partIndx);

                if (requiresPayloadDetails(payloadType))
                {
                    if (dataLenAvail < headerLen)
                    {
                        return null;
                    }
                    if (dataLenAvail < (headerLen + payloadLength))
                    {
                        return null;
                    }
                }
                else
                {
                    if (dataLenAvail < (headerLen + payloadLength))
                    {
                        return null;
                    }
                }
            }
            else
            {
                // Later parts have a fixed 5-byte header.
                headerLen = calculateHeaderSize(isPartitioned, 0, partIndx);

                if (dataLenAvail < (headerLen + payloadLength))
                {
                    return null;
                }
            }
        }

        return new PUPPayloadPacket(source);
    }

    /**
     * Skips every length check and parses straight away, so the caller must already know the whole
     * packet is buffered.
     */
    public static PUPPayloadPacket makeNoPeek(ByteBuf source) throws BiNuException
    {
        return new PUPPayloadPacket(source);
    }
    
    /**
     * For image types, reads a 9-bit width and height (0 to 511) and the colour and alpha flags,
     * 20 bits in all; other types read nothing.
     */
    private void readPayloadDetails(int payloadType, ByteBuf src) throws BiNuException
    {
        switch(payloadType)        {
            case ClientEnumerations.PAYLOAD_TYPE_IMAGE_BINU:
            case ClientEnumerations.PAYLOAD_TYPE_IMAGE_JPEG:
            case ClientEnumerations.PAYLOAD_TYPE_IMAGE_PNG:
                this.iWidth = src.readBits(9);
                this.iHeight = src.readBits(9);
                this.iIsHighColor = (src.readBits(1) != 0);
                this.iUsesAlpha = (src.readBits(1) != 0);
                break;
        }
    }
    
    /**
     * Same type set as isImage, but taken as an argument so make can use it before any instance
     * exists.
     */
    public static boolean requiresPayloadDetails(int payloadType)
    {
        switch(payloadType)        {
            case ClientEnumerations.PAYLOAD_TYPE_IMAGE_BINU:
            case ClientEnumerations.PAYLOAD_TYPE_IMAGE_JPEG:
            case ClientEnumerations.PAYLOAD_TYPE_IMAGE_PNG:
                return true;
            
            default:
                return false;
        }
    }

    public boolean isImage()
    {
        switch(iPayloadType)        {
            case ClientEnumerations.PAYLOAD_TYPE_IMAGE_BINU:
            case ClientEnumerations.PAYLOAD_TYPE_IMAGE_JPEG:
            case ClientEnumerations.PAYLOAD_TYPE_IMAGE_PNG:
                return true;
            
            default:
                return false;
        }
    }

    public boolean isAudio()
    {
        switch(iPayloadType)        {
            case ClientEnumerations.PAYLOAD_TYPE_AUDIO_MIDI:
            case ClientEnumerations.PAYLOAD_TYPE_AUDIO_WAV:
            case ClientEnumerations.PAYLOAD_TYPE_AUDIO_MP3:
            case ClientEnumerations.PAYLOAD_TYPE_AUDIO_TONE_SEQ:
                return true;
            
            default:
                return false; 
        }
    }

    public boolean isText()
    {
        switch(iPayloadType)        {
            case ClientEnumerations.PAYLOAD_TYPE_TEXT_PLAIN:
            case ClientEnumerations.PAYLOAD_TYPE_TEXT_COMPRESSED:
                return true;
            
            default:
                return false; 
        }
    }

    public boolean isCompressedText()
    {
        return iPayloadType == ClientEnumerations.PAYLOAD_TYPE_TEXT_COMPRESSED;
    }

    public boolean isCompressedPackets()
    {
        return iPayloadType == ClientEnumerations.PAYLOAD_TYPE_COMPRESSED_PACKETS;
    }

    public void load(byte[] data) throws BiNuException
    {
        // Nothing to do
    }
    
    /**
     * Group 0 sets payloads apart from dictionaries, which report group 2.
     */
    public int getCacheGroupType() {
        return 0;
    }

    public byte[] getBytes() throws BiNuException {
        // This operation is not supported
        return null;
    }

    public int getId() {
        return iId;
    }

    /**
     * A fixed 40 bytes plus the data, so a 100-byte payload counts as 140.
     */
    public long totalSizeInBytes() {
        // Fixed bookkeeping overhead plus the payload bytes
        return 40+iPayloadData.length;
    }
}

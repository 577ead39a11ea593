package net.belralia.client;

import net.belralia.client.caching.MainPool;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ClientEnumerations;

/** Translator for external application segment data */
public class ExternalAppSegment extends SegmentBase 
{
	/** Offset for start of unique ID */
	private static final int    ID_OFFSET = 7;
	/** Number of bits used by segment ID */
	private static final int 	ID_SIZE = 12;
    /** Number of bits used by application type */
    private static final int    APPLICATION_TYPE_SIZE = 3;
    /** Offset for start of parameter length */
    private static final int    PARAMETER_LENGTH_OFFSET = ID_SIZE + ID_OFFSET + APPLICATION_TYPE_SIZE;
    /** Number of bits forming a parameter length */
    private static final int    PARAMETER_LENGTH_SIZE = 10;
    /** Minimum packet length to have a hope in hell of reading it */
    private static final int    MIN_PKT_LENGTH_BYTES = 4;	// 32-bits
    
    /** Parameter length */
    public int                      iLength;
    /** Application type */
    public int						iApplicationType;

    /** Parameter data */
    public String					iParameter;
    
    /** Inflation constructor 
     * @param   raw raw data
     * @throws BiNuException if the packet could not be translated
     */
    public ExternalAppSegment(PUPRawPacket raw) throws BiNuException
    {
        // This type is what EventMapper tests to recognise an external application segment.
        super(ClientEnumerations.COMPONENT_EXTERNAL);
        extractFromRaw(raw, this);
    }
    
    /** Inflate a segment definition from the specified packet
     * @param   raw source packet to draw data from
     * @param   segment Segment instance to initialise
     * @throws BiNuException if the packet could not be translated
     */
    private static void extractFromRaw(PUPRawPacket raw, ExternalAppSegment segment) throws BiNuException
    {
    	ByteBuf		buf = null;

        try
		{
        	byte[] 		rawBytes = raw.getBytes();
            segment.rawPacketData = rawBytes;
            // Build from the raw packet
            buf = MainPool.getByteBuffer();
            buf.initialise(rawBytes);
            // Skip header, then read ID
            buf.readBits(ID_OFFSET);
            segment.iId = buf.readBits(ID_SIZE);
            // Application type
            segment.iApplicationType = buf.readBits(APPLICATION_TYPE_SIZE);
            // Parameter data
            segment.iLength = buf.readBits(PARAMETER_LENGTH_SIZE);
            // A zero length leaves iParameter null rather than an empty string.
            if (0 != segment.iLength)
            {
            	byte[]		bytes = new byte[segment.iLength];
            	buf.readBytes(bytes, segment.iLength);
            	segment.iParameter = Utilities.stringFromUTF8(bytes);
            }
            else
            {
            	segment.iParameter = null;
            }
            // The segment is complete in this single packet.
            segment.setPacketCount(0);
        }
        catch (BiNuException e)
        {
            // Pass upwards
            throw e;
        }   
        catch (OutOfMemoryError e)
        {
            // Pass upwards
            throw e;
        }   
        finally
        {
        	// The buffer is returned to the pool on every path; buf may still be null if getBytes
        	// failed.
        	MainPool.returnByteBuffer(buf);
        }
    }
    
    /** Static factory - extract a packet using the specified packet type ID for validation     
     *
     * @param   typeCode    type code of packet
     * @param   subType     segment kind of packet
     * @param   byteBuf     buffer to read the packet from
     * @param   availableLength number of bytes available in byteBuf
     * @return Reference to the PUPRawPacket instance extracted, or null if not enough data is available
     * @throws BiNuException if it could not be extracted for any reason
     */
    public static PUPRawPacket makeRaw(int typeCode, int subType, ByteBuf byteBuf, int availableLength) throws BiNuException
    {
    	PUPRawPacket		raw = null;
    	if (availableLength >= MIN_PKT_LENGTH_BYTES)
    	{
	    	// The total length is the 10-bit parameter length read at bit offset 22 plus the 4
	    	// fixed bytes; e.g. a length field of 12 gives 16 bytes.
	    	int					len = byteBuf.peekBits(PARAMETER_LENGTH_SIZE, PARAMETER_LENGTH_OFFSET) + MIN_PKT_LENGTH_BYTES;
	    	// Returning null when bytes are short lets the caller retry once more data arrives;
	    	// the buffer is not advanced.
	    	if (availableLength >= len)
	    	{
	        	int                 id = byteBuf.peekBits(ID_SIZE, ID_OFFSET);
	            byte[] 				bytes = new byte[len];
	            byteBuf.readBytes(bytes, len);
	            raw = new PUPRawPacket();
	            raw.initialise(id, typeCode, subType, bytes);
	    	}
    	}
        return raw;
    }
}

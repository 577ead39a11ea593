package net.belralia.client.comms.protocol.pup;

import net.belralia.client.Utilities;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;

/****************************************************************************
 * <p>The PUPPageStartPacket carries information associated with a specific
 * page.</p>  
 *  The bit interpretation is as follows:
 *       1111    4 bits   Type code
 *       111    3 bits   Sub type type (generic for now, non-component)
 *       111111111111   12 bits Page Identifier
 *       1        1 bit    isBackRequest
 *       1        1 bit    expiresOnUse
 *       11111111111111          unused (should be zero) 14 bits
 *       1111111 7 bits   Number of Segments (0 to 127)
 *       followed by the segment list, 37 bits per segment
 ****************************************************************************/
public class PUPPageStartPacket extends PUPPacket {
	/**
	 * Equals calcLen(0) = 49 >> 3 = 6, the header alone.
	 */
	public static final int MIN_LENGTH = 6;
    public final int[] iSegs;

    public final boolean iExpiresOnUse;
    public final boolean iIsBackRequest;


    private PUPPageStartPacket(ByteBuf src) throws BiNuException {
        try {
            iTypeCode = src.readBits(4);
            iSubType = src.readBits(3);
            iId = src.readBits(12);
            iIsBackRequest=src.readBits(1)==1;
            iExpiresOnUse=src.readBits(1)==1;
            // skip 14 unused bits
            src.readBits(14);
            int numSegs = src.readBits(7);

            iSegs=Utilities.readSegmentList(numSegs, src);
            iLen = calcLen(numSegs);
        } catch (BiNuException e){
            throw e;
        }
    }

    public static int calcLen(int numSegs)
    {
        // Header is 4 + 3 + 12 + 1 + 1 + 14 + 7 = 42 bits, plus 37 bits per segment, rounded up; 2
        // segments give (7 + 42 + 74) >> 3 = 15 bytes.
        return (7 + (42 + numSegs * 37)) >> 3;
    }
    
    public static int getSegmentCount(ByteBuf source) throws BiNuException {
        return source.peekBits(7, 35);
    }

    public static PUPPageStartPacket make(ByteBuf source, int mDataAvail) throws BiNuException
    {
        if (mDataAvail < MIN_LENGTH)
        {
            return null;
        }

        // The segment count sits at bit 35, after the fields before it; reading it needs the
        // 6-byte minimum checked above.
        int mSegCount = source.peekBits(7, 35);
        if (mDataAvail < calcLen(mSegCount))
        {
            return null;
        }else{
            return new PUPPageStartPacket(source);
        }
    }

    /**
     * Skips all length checks; the caller must already know the whole packet is in the buffer.
     */
    public static PUPPageStartPacket makeNoPeek(ByteBuf source) throws BiNuException
    {
        return new PUPPageStartPacket(source);
    }

}

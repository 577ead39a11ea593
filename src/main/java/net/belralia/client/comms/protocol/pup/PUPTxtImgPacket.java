/*
 * Decodes a text-image packet from a bit stream: a 48-bit header with type code, id, outer width,
 * inner size and inner position, followed by packed image data at two bits per inner cell. make
 * peeks the inner width and height to check that the whole packet is present, and only then builds
 * a packet whose initialise reads the header and data in order. reset clears the fields and
 * empties the data buffer so the object can be reused.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.caching.ByteArray;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.IPoolable;

public class PUPTxtImgPacket extends PUPPacket implements IPoolable {
    /**
     * The header is 4+16+6+6+6+5+5 = 48 bits, which is six whole bytes before the image data
     * begins.
     */
    public static final int MIN_LEN_BYTES = 6;

    public int iOuterWidth;
    public int iInnerX;
    public int iInnerY;
    public int iInnerWidth;
    public int iInnerHeight;
    public ByteArray iData;

    public PUPTxtImgPacket() {
        try {
            iData = new ByteArray(40);
        } catch (OutOfMemoryError e) {
            throw e;
        }
    }

    private static int calcCompressedDataLen(int aInnerWidth, int aInnerHeight) {
        // Two bits per inner cell, rounded up to whole bytes; for example 10 by 3 cells gives 60
        // bits, and (60+7)>>3 = 8 bytes.
        int len = ((aInnerWidth * aInnerHeight * 2) + 7) >> 3;
        return len;
    }

    public static int calcLen(int aInnerWidth, int aInnerHeight) {
        int len = MIN_LEN_BYTES + calcCompressedDataLen(aInnerWidth, aInnerHeight);
        return len;
    }

    /**
     * Returns null, without calling initialise, when aLen is under the header size or under the
     * full length that the header's inner size implies.
     */
    public static PUPTxtImgPacket make(ByteBuf aBuf, int aLen) throws BiNuException {
        PUPTxtImgPacket packet = null;

        if (aLen >= MIN_LEN_BYTES) {
            // Bit offsets 26 and 32 are where initialise finds the inner width and height: after 4
            // type bits, 16 id bits and 6 outer-width bits.
            int innerWidth = aBuf.peekBits(6, 26);
            int innerHeight = aBuf.peekBits(6, 32);

            if (aLen >= calcLen(innerWidth, innerHeight)) {
                packet = new PUPTxtImgPacket();
                packet.initialise(aBuf);
            }
        }

        return packet;
    }

    public void initialise(ByteBuf aBuf) throws BiNuException {
        try {
            iTypeCode = aBuf.readBits(4);
            iId = aBuf.readBits(16);
            iOuterWidth = aBuf.readBits(6);
            iInnerWidth = aBuf.readBits(6);
            iInnerHeight = aBuf.readBits(6);
            iInnerX = aBuf.readBits(5);
            iInnerY = aBuf.readBits(5);

            // Data length is derived from the inner size just read, so iLen comes out equal to
            // calcLen for the same width and height.
            int dataLen = calcCompressedDataLen(iInnerWidth, iInnerHeight);

            iData.initialise(dataLen);
            aBuf.readBytes(iData.iBytes, dataLen);
            iLen = MIN_LEN_BYTES + dataLen;
        } catch (BiNuException e) {
            throw e;
        } catch (OutOfMemoryError e) {
            throw e;
        }
    }

    @Override
    public void reset() {
        iId = -1;
        iOuterWidth = 0;
        iInnerX = 0;
        iInnerY = 0;
        iInnerWidth = 0;
        iInnerHeight = 0;
        iData.reset();
    }

}

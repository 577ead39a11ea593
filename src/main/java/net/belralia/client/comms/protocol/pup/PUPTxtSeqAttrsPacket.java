/*
 * Decodes a fixed six-byte text-sequence attribute packet: type, subtype, x and y, an increment, a
 * horizontal flag, and a colour read as three 3-bit channels that Utilities.makeColor combines
 * into one value. make returns null when fewer than six bytes are available; makeNoPeek builds
 * without that check.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.Utilities;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;

public class PUPTxtSeqAttrsPacket extends PUPPacket {
    public int iX;
    public int iY;
    public int iIncr;
    public boolean iIsHorizontal;
    public int iColor;

    /**
     * Fields must be read in this fixed order; together they take 45 bits, and iLen is the six
     * bytes from calcLen, not the bit count read.
     */
    private PUPTxtSeqAttrsPacket(ByteBuf aBuf) throws BiNuException {
        try {
            iTypeCode = aBuf.readBits(4);
            iSubType = aBuf.readBits(3);
            iX = aBuf.readBits(-11);
            iY = aBuf.readBits(-11);
            iIncr = aBuf.readBits(6);
            iIsHorizontal = aBuf.readBitsAsByte(1) != 0;

            byte red = aBuf.readBitsAsByte(3);
            byte green = aBuf.readBitsAsByte(3);
            byte blue = aBuf.readBitsAsByte(3);
            iColor = Utilities.makeColor(red, green, blue);

            iLen = calcLen();
        } catch (BiNuException e) {
            throw e;
        } catch (OutOfMemoryError e) {
            throw e;
        }
    }

    public static int calcLen() {
        return 6;
    }

    public static PUPTxtSeqAttrsPacket make(ByteBuf aBuf, int aLen) throws BiNuException {
        return (aLen < calcLen()) ? null : new PUPTxtSeqAttrsPacket(aBuf);
    }

    /**
     * Builds from aBuf without checking the available length.
     */
    public static PUPTxtSeqAttrsPacket makeNoPeek(ByteBuf aBuf) throws BiNuException {
        return new PUPTxtSeqAttrsPacket(aBuf);
    }

}

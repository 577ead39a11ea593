/*
 * Decodes a text-sequence packet: a 24-bit header with type, subtype, glyph count, escaped-glyph
 * count and kerning width, then one byte per glyph where an all-ones byte is followed by two more
 * bytes, then optional signed kerning offsets, one per glyph. initialise takes the glyph ByteArray
 * from MainPool and reset hands it back, so each initialise pairs with a reset. calcLen gives the
 * packed length in bytes, which initialise stores as iLen, and calcKern reads the decoded offsets.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.caching.ByteArray;
import net.belralia.client.caching.MainPool;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ErrorCodes;
import net.belralia.shared.IPoolable;

public class PUPTxtSeqPacket extends PUPPacket implements IPoolable {
    public int iNum;
    public ByteArray iGlyphIndicesBuff;
    public int iKernBits;
    private byte[] iKerns;

    /**
     * Header is 3*8 bits; glyphs take 8 bits each plus 16 per escape, and kerning adds one sign
     * bit plus aKernBits per glyph. For example 4 glyphs, 1 escape and 3 kern bits gives
     * 12+24+4+32+16 = 88 bits, (88+7)>>3 = 11 bytes; with no kerning it is 72 bits, 9 bytes.
     */
    public static int calcLen(int aNum, int aNumGlyphs, int aKernBits) {
        return (aKernBits > 0) ?
                // Kerning present.
                ((aNum * aKernBits) + 3 * 8 + aNum + (aNum * 8) + (aNumGlyphs * 16) + 7) >> 3 :
                // Kerning not present.
                ((aNum * 8) + 3 * 8 + (aNumGlyphs * 16) + 7) >> 3;
    }

    /**
     * Zero for every index when no kerning was sent; otherwise aIndex must lie in 0..iNum-1.
     */
    public int calcKern(int aIndex) {
        return (iKerns == null) ? 0 : (int) iKerns[aIndex];
    }

    public void initialise(ByteBuf aBuf) throws BiNuException {
        try {
            iTypeCode = aBuf.readBits(4);
            iSubType = aBuf.readBits(3);
            iNum = aBuf.readBits(6);

            int numGlyphs = aBuf.readBits(6);
            iKernBits = aBuf.readBitsAsByte(5);

            // Glyph pack.
            iGlyphIndicesBuff = MainPool.getByteArray();
            // Room for one byte per glyph plus two for each escaped glyph announced in the header.
            int glyphBytes = iNum + (numGlyphs * 2);
            iGlyphIndicesBuff.initialise(glyphBytes);
            byte[] b = iGlyphIndicesBuff.iBytes;
            int pos = 0;

            for (int i = 0; i < iNum; i++) {
                byte glyph = (byte) aBuf.readBits(8);
                b[pos++] = glyph;

                // An all-ones byte is an escape followed by two more bytes; the bound check throws
                // ERROR_BUFFER_OVERFLOW when more escapes arrive than the header announced, rather
                // than writing past the buffer.
                if (glyph == -1 || glyph == 255) {
                    if (pos + 2 > glyphBytes) {
                        throw new BiNuException(ErrorCodes.ERROR_BUFFER_OVERFLOW);
                    }

                    b[pos++] = (byte) aBuf.readBits(8);
                    b[pos++] = (byte) aBuf.readBits(8);
                }
            }

            // The kerning offset bytes. Each one is signed.
            if (iKernBits > 0) {
                iKerns = new byte[iNum];

                for (int i = 0; i < iNum; i++) {
                    // Sign-magnitude form: one sign bit, then iKernBits of magnitude; with 3 bits,
                    // a 1 then 101 gives -5.
                    boolean isNeg = (aBuf.readBits(1) == 1);
                    byte tmp = (byte) aBuf.readBits(iKernBits);
                    byte kern;

                    if (isNeg) {
                        kern = (byte) -tmp;
                    } else {
                        kern = tmp;
                    }

                    iKerns[i] = kern;
                }
            }

            iLen = calcLen(iNum, numGlyphs, iKernBits);
        } catch (BiNuException e) {
            throw e;
        } catch (OutOfMemoryError e) {
            throw e;
        }
    }

    @Override
    public void reset() {
        iNum = 0;
        iKernBits = 0;
        iKerns = null;
        // The ByteArray goes back to MainPool here, so iGlyphIndicesBuff must not be used after
        // reset.
        MainPool.returnByteArray(iGlyphIndicesBuff);
    }

}

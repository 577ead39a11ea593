package net.belralia.client.comms.protocol.pup;

import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;

/****************************************************************************
 * <p>The PUPImgSeqPacket encodes a sequence of images.</p>
 *  
 * 4 bits type code, 3 bits sub type, then the X and Y positions
 * (COORD_SIZE each), 7 bits number of images, 7 bits number of
 * extended indices and 1 bit horizontal flag.
 * Each image index is one byte. A byte of 0xFF is followed by two
 * more bytes holding the index.
 ****************************************************************************/
public class PUPImgSeqPacket extends PUPPacket
{
    public byte[] iImageIndices;
    public int iNum;
    public int iX, iY;
    public boolean iIsHorizontal;

    public static int calcLen(int iNum, int aLen)
    {
        // 44 fixed header bits, 8 per image index and 16 per extended index, rounded up to bytes;
        // 2 images and 1 extended index give (7 + 44 + 16 + 16) >> 3 = 10.
        return (7 + (44 + iNum*8 + aLen*16)) >> 3;
    }

    public void initialise(ByteBuf src) throws BiNuException {
        try {
            this.iTypeCode = src.readBits(4);
            this.iSubType = src.readBits(3);
            this.iX = src.readBits(COORD_SIZE);
            this.iY = src.readBits(COORD_SIZE);
            this.iNum = src.readBits(7);
            int aLen = src.readBits(7);
            int mNumDeclared = this.iNum;
            this.iIsHorizontal = (src.readBits(1) != 0);

            // One byte per image plus two extra per extended index, since an 0xFF byte occupies
            // three slots.
            iImageIndices = new byte[this.iNum + aLen*2];

            int iTotalLen = 0;
            for (int i = 0; i < this.iNum; i++) {
                byte imgB1=src.readBitsAsByte(8);
                // An extended index that would not fit stops the loop and cuts iNum to the images
                // stored; only its 0xFF byte has been read.
                if(imgB1==(byte)0xff && iTotalLen + 3 > iImageIndices.length){
                    this.iNum = i;
                    break;
                }
                iImageIndices[iTotalLen++] = imgB1;

                if(imgB1==(byte)0xff){
                    iImageIndices[iTotalLen++] = src.readBitsAsByte(8);
                    iImageIndices[iTotalLen++] = src.readBitsAsByte(8);
                }
            }
            // Length follows the declared count, so it stays the same even when the loop stopped
            // early.
            iLen = calcLen(mNumDeclared, aLen);
        } catch (BiNuException e){
            throw e;
        }
    }

    public void reset()
    {
        iImageIndices = null;
    }

}

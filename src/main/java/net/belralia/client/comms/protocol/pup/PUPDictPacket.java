package net.belralia.client.comms.protocol.pup;

import net.belralia.client.caching.ICacheable;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;

/****************************************************************************
 * The PUPDictPacket carries information associated with a specific
 * page.  
 *
 *           1111    4 bits   Type code
 *       111111111111 12 bits   Page identifier
 *   11111111 8 bits  start index (non zero if addendum to previous dictionary packet)
 *   11111111 8 bits  number of image ids contiguously embedded in this dictionary
 * [11111111]+[11111111] 16 bits image Id         
 *
 ****************************************************************************/
public class PUPDictPacket extends PUPPacket implements ICacheable
{
    public int[] iImgIds;
    public int iStartIndx;
    
    public PUPDictPacket() {
    }

    private PUPDictPacket(ByteBuf src) throws BiNuException {
        this.iTypeCode = src.readBits(4);
        iId = src.readBits(12);
        iStartIndx = src.readBits(8);
        int mImgIdsLen = src.readBits(8);
        iImgIds = new int[mImgIdsLen];
        for (int i = 0; i < mImgIdsLen; i++)
        {
            iImgIds[i] = src.readBits(16);
        }
        // Header is 4 + 12 + 8 + 8 = 32 bits = 4 bytes, then 2 bytes per image id; 3 ids give 10
        // bytes.
        iLen = 4 + (mImgIdsLen * 2);
    }

    public static PUPDictPacket make(ByteBuf source, int mDataAvail) throws BiNuException
    {
        // The 4-byte header must be present before the count byte can be peeked.
        if (mDataAvail < 4)
        {
            return null;
        }

        // The id count sits at bit 24, after type code, page id and start index; only peeked here,
        // the constructor reads it again.
        int mImgIdsLen = source.peekBits(8, 24);
        if (mDataAvail < (4 + (mImgIdsLen * 2)))
        {
            return null;
        }

        return new PUPDictPacket(source);
    }

    /**
     * Writes the addendum's ids starting at its start index, overwriting anything already there.
     * The array grows to start index plus id count when needed, leaving a zero gap if the start is
     * past the current end; 5 ids plus an addendum at 3 with 4 ids gives 7 entries, positions 3 to
     * 6 replaced.
     */
    public void addAddendum(PUPDictPacket pup) throws BiNuException {
        // This is the easiest way to grow an array. So it's big and slow.
        final int startIndx= pup.iStartIndx;
        final int endIndx=pup.iImgIds.length;
        try {
            if(iImgIds.length<startIndx+endIndx){
                // Allocate a bigger array before copying in the data.
                int[]newImgIds=new int[startIndx+endIndx];
                System.arraycopy(iImgIds,0,newImgIds,0,iImgIds.length);
                System.arraycopy(pup.iImgIds,0,newImgIds,pup.iStartIndx,pup.iImgIds.length);
                // We got this far without out of memory - update this dictionary.
                iImgIds=newImgIds;
            }else{
                // The new entries fit into the existing array, no need to reallocate.
                System.arraycopy(pup.iImgIds,0,iImgIds,pup.iStartIndx,pup.iImgIds.length);
            }
        }catch(OutOfMemoryError e){
            throw e;
        }
    }

    public long totalSizeInBytes() {
        // 8 for the cache bookkeeping, 4 for the int, 2 per image id
        return 8L+4L+iImgIds.length*2;
    }

    public byte[] getBytes() throws BiNuException {
        // Nothing to do
        return null;
    }

    public void load(byte[] pData) throws BiNuException {
        // Nothing to do
    }

    public int getCacheGroupType() 
    {
        return 2;
    }

    public int getId()
    {
        return this.iId;
    }

    /**
     * A start index of zero marks a first dictionary packet; any other value is an addendum to be
     * merged with addAddendum.
     */
    public boolean isAddendum() {
        return iStartIndx!=0;
    }
}

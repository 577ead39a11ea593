package net.belralia.client;

import net.belralia.client.caching.MainPool;
import net.belralia.client.caching.UberIntArray;
import net.belralia.client.comms.protocol.pup.PUPTxtImgPacket;
import net.belralia.shared.BiNuException;
import net.belralia.shared.IPoolable;

public class Glyph implements IPoolable
{
    /** Glyph ID - retrievable from TXT_IMG packet */
    public int                      iId;
    /** Width - outer rectangle encompassing the glyph offset and data */
    private int                     iWidth;
    /** Width - number of horizontal pixels of the glyph data */
    public int                      iInnerWidth;
    /** Height - number of vertical pixels of the glyph data */
    public int                      iInnerHeight;
    /** Horizontal offset of the glyph data */
    public int                      iInnerX;
    /** Vertical offset of the glyph data */
    public int                      iInnerY;
    /** Set of pixel data */ 
    public UberIntArray             iData;
    /** Declares if this instance was initialised as a pooled glyph or not (there's a difference in release behaviour) */
    private boolean                 isPooledGlyphInstance;
 
    public Glyph() throws BiNuException
    {
    }
    
    /** Width getter */
    public int getWidth()
    {
        return iWidth;
    }

    /** Initialise from a pooled Glyph instance def + the specified attribute mask
     * @param   source  Glyph to initialise this Glyph from
     * @param   attMask attribute colour mask (ORed to each pixel value) 
     */
    public void initialise(Glyph source, int attMask) throws BiNuException
    {
    	// Marks the pixel array as taken from MainPool, so reset hands it back there.
    	isPooledGlyphInstance = true;
    	iId = source.iId;
        iWidth = source.iWidth;
        iInnerX = source.iInnerX;
        iInnerY = source.iInnerY;
        iInnerWidth = source.iInnerWidth;
        iInnerHeight = source.iInnerHeight;
        // A reused iData keeps its original origin even if it came from new here; reset then
        // returns it to the pool.
        int         itemCnt = source.iData.length;
        if (null == iData)
        {
        	iData = MainPool.getUberIntArray();
        }
        iData.initialise(itemCnt);
        for (int i = 0; i < source.iData.length; i++)
        {
        	// Every pixel is ORed with the mask, so bits already set in the source are never
        	// cleared.
        	iData.setElement(i, source.iData.getElement(i) | attMask);
        }
    }

    /** Initialise from the source packet, cannot be a pooled instance
     * @param sourcePacket    Source packet to load from
     */
    public void initialise(PUPTxtImgPacket sourcePacket) throws BiNuException
    {
        try
        {
        	isPooledGlyphInstance = false;
            iId = sourcePacket.iId;
            iWidth = sourcePacket.iOuterWidth;
            iInnerX = sourcePacket.iInnerX;
            iInnerY = sourcePacket.iInnerY;
            iInnerWidth = sourcePacket.iInnerWidth;
            iInnerHeight = sourcePacket.iInnerHeight;
            // The pixel count is inner width times inner height; e.g. 8 by 12 gives 96 elements.
            int         itemCnt = iInnerWidth * iInnerHeight;
            if (null == iData)
            {
                iData = new UberIntArray(itemCnt);
            }
            iData.initialise(itemCnt);
        }
        catch (OutOfMemoryError e)
        {
            // Pass upwards
            throw e;
        }
    }
    
    /** Reset the Glyph to its uninitialised state */
    @Override
    public void reset()
    {
        iId = -1;
        iWidth = 0;
        iInnerX = 0;
        iInnerY = 0;
        iInnerWidth = 0;
        iInnerHeight = 0;

        // Only pooled arrays go back to MainPool; other arrays are just dropped.
        if (isPooledGlyphInstance)
        {
        	MainPool.returnUberIntArray(iData);
        }
        iData = null;
    }
    
    /** Retrieve the number of bytes occupied by this Glyph when instantiated
     * @return 24 + <number of data pixels> * 4  
     */
    public long sizeInBytes()
    {
        // A fixed 24 bytes plus 4 per pixel; e.g. 96 pixels gives 408 bytes.
        return ((null == iData) ? 24 : (24 + iData.length * 4));
    }
}

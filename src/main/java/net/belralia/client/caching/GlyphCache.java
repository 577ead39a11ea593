package net.belralia.client.caching;

import net.belralia.client.AppParameters;
import net.belralia.client.Glyph;
import net.belralia.client.Statistics;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.PUPTxtImgPacket;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ErrorCodes;
import net.belralia.shared.ByteBuf;

/**
 * Cache that contains glyphs.
 * <p>
 * GlyphCache is used to store glyphs (in raw compressed form).
 * <p>
 * However, due to the compute time overhead, frequently needed
 * glyphs are maintained in their inflated form in the
 * glyph buffer.
 *
 */
public class GlyphCache {

    /** The singleton representing the full lookup table for inflating 0 - 255
     *  byte values into a sequence of 4 pixels per value.
     */
    private static int glyphInflationLookup[][];

    // the bytes that represent the alpha channel
    private static int[] alphas = { 0,
                                    0x56000000,
                                    0xac000000,
                                    0xff000000 };

    /**
     * Obtains the specified set of pixels.
     * 
     * @param theByte the pixel data byte.
     * @return the colour values of the pixels.
     */
    private static int[] lookupPixelBytes( final int theByte ) {
        // note: not LRU because this is representative of all possible values
        int[] result = null;
        // Any value outside 0-255 lands in the catch and yields null, so callers must pass one
        // unsigned byte.
        try {
            result = glyphInflationLookup[theByte];
        } catch( final Exception ex ) {
        } // try
        return result;
    } // lookupPixelBytes

    /**
     * Generates the singleton lookup table.
     * 
     * @return the lookup table.
     */
    private static int[][] make() {
        // One row per possible byte value, so any byte read from glyph data can be inflated
        // without computing.
        final int[][] result = new int[256][4]; // 256 - rows, 4 - pixels per byte value
        for( int nark = 0; nark <= 255; ++nark ) {
            try {
                // If one row fails, the later rows stay all zero because the loop stops.
                makePixels( nark, result[nark] );
            } catch( final Exception ex ) {
                break;
            } // try
        } // for
        return result;
    } // make
    
    /**
     * Generates a pixel from the specified bit data.
     * 
     * @param twoBits the two bit pixel value in the range 0 - 3.
     * @return the alpha value of the pixel.
     * @throws BiNuException if the value is out of range.
     */
    private static int makePixel( final int twoBits ) throws BiNuException {
        // invoke this 4 times to populate an array of 4 byte values for a single 8-bit lookup
        if( twoBits < 0 || twoBits > 3 ) {
            // The range check keeps the alphas index within its four entries.
            throw new BiNuException( ErrorCodes.ERROR_BAD_GLYPH_PIXEL_BIT_VALUE,
                                     "makeBits received twoBits = " + twoBits );
        } // if
        return alphas[twoBits];
    } // makePixel

    /**
     * Generates all pixels for the specified byte value.
     * 
     * @param theByte the byte containing the bit values.
     * @param thePixels the pixel array to populate with the pixels.
     * @throws BiNuException if an error occurs generating the pixel.
     */
    private static void makePixels( final int theByte, final int[] thePixels ) throws Exception {
        // fills the 4 pixels from bits 7-6, 5-4, 3-2 and 1-0 respectively
        // mask each individual 8 into 4 x 2 bits
        int pixelrep = thePixels.length * 2 - 2;
        // Pixels are taken from the most significant bits first. For example, byte 0xE4 (binary 11
        // 10 01 00) gives alphas[3], alphas[2], alphas[1] and alphas[0].
        for( int loop = 0; loop < thePixels.length; ++loop ) {
            // The shift starts at 6 for a four-pixel row and drops by 2 each pass, down to 0.
            thePixels[loop] = makePixel( ( theByte >> pixelrep ) & 0x03 );
            pixelrep -= 2;
        } // for
    } // makePixels

    /** The size in glyphs of the inflated glyph buffer. */
    private int bufferSize;

    /** The number of raw glyphs in the cache. */
    private int currentSize; // Grows up to mxRawGlyphs.

    /** The index of the last glyph insertion. */
    private int lastInsertionPointer;

    /** The index of the most recently commited glyph. */
    private int commitPointer;

    /** The statistic for the total memory used by all compressed images in this cache. */
    private long totalRawBytes;

    /** The statistic for the total memory consumed image buffer. */
    private long totalInflatedBytes;

    /** The maximim size of all raw glyph subcaches. */
    private int mxRawGlyphs;

    /** The size of a subcache. */
    private int szSubCache;

    /** An array of references to the glyph subcaches. */
    private PUPRawPacket[][] subCaches;

    /** The maximum number of subcaches in the glyph cache raw pool. */
    private int mxSubCaches;

    /** The index of the last insertion into the glyph buffer. */
    private int glyphBufferInsertionPointer;

    /** The LRU cache of glyphs. MUST BE ACCESSED VIA SYNCHRONIZED METHODS. */
    private Glyph[] glyphBuffer;

    /**
     * Returns null when the subcache is unallocated or the slot is empty. It throws only when the
     * id maps outside the arrays, such as a negative id.
     */
    private synchronized PUPRawPacket _getRawGlyph( final int sid ) throws Exception {
        PUPRawPacket result = null;
        final int subcint = mapGlyphIdToSubCacheIndex( sid );
        final int ix = mapGlyphIdToIndex( sid );
        if( subcint < 0 || subcint >= subCaches.length ) {
            throw new Exception( "GlyphCache: invalid subcache index (" + subcint + ") glyph " + sid );
        } // if
        final PUPRawPacket[] subcache = subCaches[subcint];
        if( null != subcache ) {
            if( ix < 0 || ix >= subcache.length ) {
                throw new Exception( "GlyphCache: invalid glyph index (" + ix + ") glyph " + sid );
            } // if
            result = subcache[ix];
        } // if
        return result;
    } // _getRawGlyph

    /**
     * Valid ids run from 0 to mxSubCaches * szSubCache - 1.
     */
    private synchronized boolean checkIndex( final int index ) {
        return index >= 0 && index < mxRawGlyphs;
    } // checkIndex

    private synchronized int findGlyphIndex( final int glyphId ) {
        int result = -1;
        // This is a linear scan over the whole buffer, so the lookup cost grows with bufferSize.
        for( int narklet = 0; narklet < glyphBuffer.length; ++narklet ) {
            if( ( null != glyphBuffer[narklet] ) && glyphBuffer[narklet].iId == glyphId ) {
                result = narklet;
                break;
            } // if
        } // for
        return result;
    } // findGlyphIndex

    private synchronized Glyph getGlyphFromBuffer( final int glyphId ) {
        final int index = findGlyphIndex( glyphId );
        return -1 == index ? null : glyphBuffer[index];
    } // getGlyphFromBuffer

    /**
     * Expands the supplied PUPTxtImgPacket (raw glyph)
     * into the supplied Glyph.
     * 
     * @param thePUPTxtImgPacket the raw glyph data.
     * @param theGlyphTarget the Glyph to popuplate with the inflated glyph data.
     * @param transparent the bits OR-ed into each pixel, or 0 for none.
     * @throws Exception if an error occurs.
     * @throws OutOfMemoryError if an out of memory error occurs.
     */
    private void inflateGlyph( final PUPTxtImgPacket thePUPTxtImgPacket,
                               final Glyph theGlyphTarget, final int transparent ) throws Exception,
                                                                                  OutOfMemoryError {

        // The pooled buffer must be returned on every path, which the finally block does.
        final ByteBuf bb = MainPool.getByteBuffer();

        try {
            // Initialise the glyph.
            theGlyphTarget.initialise( thePUPTxtImgPacket );
            // Initialise the ByteBuf.
            bb.initialise( thePUPTxtImgPacket.iData.iBytes, thePUPTxtImgPacket.iData.iLen );
            // Calculate number of points to render.
            final int numPoints = theGlyphTarget.iData.length;
            // Read pixel data from the packet and convert them to 32bit integers, 4 pixels per byte.
            for( int index = 0; index < numPoints; index = index + 4 ) {
                // Each byte from the packet supplies four consecutive pixels.
                final int pixels[] = lookupPixelBytes( bb.readBits( 8 ) );
                final UberIntArray data = theGlyphTarget.iData;
                if( null != data ) {
                    // The first pixel of each group is written outside the try, so only the
                    // trailing three may fall past the end of the data.
                    data.setElement( index,
                                     ( transparent == 0 ) ? pixels[0] : pixels[0] | transparent );
                    // When the pixel count is not a multiple of 4, the last byte holds more pixels
                    // than the glyph needs, and those writes are dropped here.
                    try {
                        data.setElement( index + 1,
                                         ( transparent == 0 ) ? pixels[1]
                                                             : pixels[1] | transparent );
                        data.setElement( index + 2,
                                         ( transparent == 0 ) ? pixels[2]
                                                             : pixels[2] | transparent );
                        // The imagePacket data can contain more elements than the data array.
                        data.setElement( index + 3,
                                         ( transparent == 0 ) ? pixels[3]
                                                             : pixels[3] | transparent );

                    } catch( final ArrayIndexOutOfBoundsException aioob ) {
                        // Squelch.
                    } // try
                } // if
            } // for
        } catch( final OutOfMemoryError oome ) {
            throw oome;
        } catch( final Exception ex ) {
            throw ex;
        } finally {
            // This runs even when inflation throws, so the pool always gets the buffer back.
            MainPool.returnByteBuffer( bb );
        } // try-finally
    } // inflateGlyph

    /**
     * For example, with a szSubCache of 100, id 257 maps to slot 57 of subcache 2.
     */
    private synchronized int mapGlyphIdToIndex( final int sid ) {
        // zero based
        return sid % szSubCache;
    } // mapGlyphIdToIndex

    /**
     * Maps glyph id value to the zero based index of its subcache.
     * 
     * @param sid the glyph id
     * @return the subcache index
     */
    private synchronized int mapGlyphIdToSubCacheIndex( final int sid ) {
        // zero based
        return sid / szSubCache;
    } // mapGlyphIdToSubCacheIndex

    /**
     * Constructor.
     */
    public GlyphCache() {
        // A value of -1 means nothing has been inserted or committed yet, so the outstanding count
        // starts at 0.
        lastInsertionPointer = -1;
        commitPointer = -1;
        bufferSize = AppParameters.GLYPH_CACHE_MAX_SIZE;
        mxSubCaches = AppParameters.MAX_RAW_GLYPH_SUB_CACHES;
        szSubCache = 100;
        // All subcaches are allocated up front, which clear() relies on when it walks every slot
        // without null checks.
        subCaches = new PUPRawPacket[mxSubCaches][szSubCache];
        mxRawGlyphs = mxSubCaches * szSubCache; // total max bound size of cache
        glyphBufferInsertionPointer = -1;
        glyphBuffer = new Glyph[bufferSize];
        // The table is static, but it is rebuilt by every constructor call.
        glyphInflationLookup = make();
    } // ctor

    /**
     * Adds the specified glyph to the cache.
     * 
     * @param glyphId the id of the glyph to add.
     * @param rawGlyph the data of the glyph to add.
     * @return true if the glyph was added, false otherwise.
     * @throws BiNuException if an error occurs.
     * @throws OutOfMemoryError if an out of memory condition occurs.
     */
    public synchronized boolean addGlyph( final int glyphId, final PUPRawPacket rawGlyph )
                                                                                          throws BiNuException,
                                                                                              OutOfMemoryError {
        try {
            // The full check runs before the id is mapped, so replacing an existing slot is also
            // refused once the cache is full.
            if( isFull() ) {
                throw new BiNuException( ErrorCodes.ERROR_GLYPH_CACHE_FULL );
            } // if
            final int subc = mapGlyphIdToSubCacheIndex( glyphId );
            final int ix = mapGlyphIdToIndex( glyphId );
            PUPRawPacket[] subcache = null;
            boolean shouldThrow = false;
            if( subc < 0 || subc >= subCaches.length ) {
                shouldThrow = true;
            } else {
                subcache = subCaches[subc];
                if( null == subcache ) {
                    subCaches[subc] = new PUPRawPacket[szSubCache];
                    subcache = subCaches[subc];
                } // if

            } // if
            if( shouldThrow || ix < 0 || ix >= subcache.length ) {
                throw new BiNuException( ErrorCodes.ERROR_GLYPH_CACHE_FULL );
            } // if
            // Only a newly filled slot increases the count; overwriting a slot keeps currentSize
            // unchanged and takes the old packet's bytes off the total.
            if( null == subcache[ix] ) {
                ++currentSize;
            } // if
            else {
                totalRawBytes -= subcache[ix].getBytes().length;
            } // else
            subcache[ix] = rawGlyph;
            totalRawBytes += rawGlyph.getBytes().length;
            lastInsertionPointer = glyphId;
            // A glyph that is already persisted moves the commit point up to its own id.
            if( rawGlyph.persisted ) {
                commitPointer = lastInsertionPointer;
            } // if
            // An insert below the commit point pulls the commit point back to just before it, so
            // that id counts as outstanding. For example, with commit 50 and an add of id 30, the
            // commit point becomes 29.
            if( glyphId < commitPointer ) {
                commitPointer = glyphId - 1;
            } // if
            return true;
        } catch( final OutOfMemoryError oome ) {
            throw oome;
        } catch( final BiNuException binme ) {
            throw binme;
        } // try
    } // addGlyph

    /**
     * Clears the glyph cache.
     *
     */
    public synchronized void clear() {
        totalRawBytes = 0;
        totalInflatedBytes = 0;
        for( int loop = 0; loop < mxSubCaches; ++loop ) {
            final PUPRawPacket[] theCache = subCaches[loop];
            for( int x2 = 0; x2 < szSubCache; ++x2 ) {
                theCache[x2] = null;
            } // for
        } // for
        currentSize = 0;
        glyphBufferInsertionPointer = -1; // reset
        for( int loop = 0; loop < bufferSize; ++loop ) {

            final Glyph glyph = glyphBuffer[loop];
            if( null != glyph ) {
                glyph.reset();
            } // if
            glyphBuffer[loop] = null;
        } // for
        lastInsertionPointer = -1;
        commitPointer = -1;
        // System.gc is only a request, and the cleared references allow the packets and glyphs to
        // be reclaimed.
        System.gc();
    } // clear

    /**
     * Retrieves the most recently committed glyph id.
     * 
     * @return the glyph id of the most recently committed glyph.
     */
    public synchronized int getCommitPointer() {
        return commitPointer;
    } // getCommitPointer

    /**
     * Retrieves the glyph id of the most recently inserted glyph.
     * 
     * @return the glyph id of the most recently inserted glyph.
     */
    public synchronized int getLastInsertionPointer() {
        return lastInsertionPointer;
    } // getLastInsertionPointer

    /**
     * Retrieves the number of uncommitted glyphs.
     * 
     * @return the number of uncommitted glyphs.
     */
    public synchronized int getOutstandingCommitCount() {
        // Ids are treated as a contiguous run. For example, last insertion 150 and commit 120 give
        // 30.
        return lastInsertionPointer - commitPointer;
    } // getOutstandingCommitCount

    /**
     * Retrieves the specified raw glyph.
     * 
     * @param glyphId the id of the glyph to retrieve.
     * @return the glyph.
     * @throws Exception if an error occurs.
     */
    public synchronized PUPRawPacket getRawGlyph( final int glyphId ) throws Exception {
        return _getRawGlyph( glyphId );
    } // getRawGlyph

    /**
     * Retrieves the size of the glyph cache in glyphs.
     * 
     * @return the glyph cache size.
     */
    public synchronized int getSize() {
        return currentSize;
    } // getSize

    /**
     * Indicates whether there are any outstanding commits.
     * 
     * @return true if there are, false otherwise.
     */
    public synchronized boolean hasOutstandingCommits() {
        // This agrees with getOutstandingCommitCount() > 0.
        return commitPointer < lastInsertionPointer;
    } // hasOutstandingCommits

    /**
     * Indicates whether the glyph cache is full.
     * 
     * @return true if the cache is full, false otherwise.
     */
    public synchronized boolean isFull() {
        return currentSize == mxRawGlyphs;
    } // isFull

    /**
     * Retrieves the specified colour glyph.
     * 
     * @param uncolouredGlyph the glyph to base the coloured glyph on.
     * @param contentColor the colour of the glyph.
     * @return the coloured glyph.
     * @throws BiNuException if an error occurs.
     * @throws OutOfMemoryError if an out of memory error occurs.
     */
    public synchronized Glyph retrieveColouredGlyph( final Glyph uncolouredGlyph,
                                                     final int contentColor ) throws BiNuException,
                                                                             OutOfMemoryError {
        try {
            // A fresh pooled Glyph is returned each time, and the uncoloured buffer entry is left
            // unchanged.
            final Glyph g = MainPool.getGlyph();
            g.initialise( uncolouredGlyph, contentColor );
            // shud be ready to render!
            return g;
        } catch( final BiNuException binme ) {
            throw binme;
        } // try
    } // retrieveColouredGlyph

    /**
     * Retrieves the inflated Glyph associated with the id, inflating
     * it into the glyph buffer if it is not already there.
     *
     * @param glyphId the id of the glyph.
     * @return the glyph, or null if the glyph could not be found.
     * @throws BiNuException if an error occurs.
     * @throws Exception if an error occurs.
     * @throws OutOfMemoryError if an out of memory condition becomes evident.
     */
    public synchronized Glyph retrieveGlyph( final int glyphId ) throws BiNuException,
                                                                Exception, OutOfMemoryError {

        PUPTxtImgPacket rglyph = null;

        try {
            // search LRU buffer.
            Glyph result = getGlyphFromBuffer( glyphId );

            if( null == result ) {
                // Out-of-range ids return null instead of throwing.
                if( checkIndex( glyphId ) ) {
                    final PUPRawPacket rawGlyph = _getRawGlyph( glyphId );
                    if( null != rawGlyph ) {
                        rglyph = (PUPTxtImgPacket)rawGlyph.inflate();
                        // The buffer is filled round-robin; once it is full, the slot after the
                        // last insertion is overwritten whatever its use.
                        ++glyphBufferInsertionPointer;
                        glyphBufferInsertionPointer %= bufferSize;
                        result = glyphBuffer[glyphBufferInsertionPointer];
                        boolean collared;
                        if( null == result ) {
                            glyphBuffer[glyphBufferInsertionPointer] = new Glyph();
                            result = glyphBuffer[glyphBufferInsertionPointer];
                            ++Statistics.numberInflatedGlyphs;
                            collared = false;
                        } else {
                            // The evicted glyph's size is removed before reuse so
                            // totalInflatedBytes reflects only resident glyphs.
                            totalInflatedBytes -= result.sizeInBytes();
                            collared = true;
                        } // if
                        // At this point insertionPointer < mx
                        inflateGlyph( rglyph, result, 0 );
                        totalInflatedBytes += result.sizeInBytes();
                    } // if
                } // if
            } // if
            return result;
        } catch( final OutOfMemoryError oome ) {
            throw oome;
        } catch( final BiNuException binme ) {
            throw binme;
        } finally {
            // The inflated packet is pooled and is returned whether or not inflation succeeded.
            if( null != rglyph ) {
                MainPool.returnTxtImgPacket( rglyph );
            } // if
        } // try-finally
    } // retrieveGlyph

    /**
     * Sets the specified last known commit point.
     * 
     * @param theCommitPointer the last known commit point.
     */
    public synchronized void setCommitPointer( final int theCommitPointer ) {
        // The value is taken as given, with no check against lastInsertionPointer.
        commitPointer = theCommitPointer;
    } // setCommitPointer

} // class

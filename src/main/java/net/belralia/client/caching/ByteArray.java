package net.belralia.client.caching;

import net.belralia.client.AppParameters;
import net.belralia.shared.IPoolable;

/**
 * Provides a reusable instance of a byte array.
 * 
 *
 */
public class ByteArray implements IPoolable {

    public byte[] iBytes;
    public int iLen = 0;

    /**
     * Uses the application's default size; callers needing more go through initialise.
     */
    public ByteArray() throws OutOfMemoryError {
        this( AppParameters.BYTE_ARRAY_DEFAULT_SIZE );
    } // ctor

    /**
     * Creates the byte array with the specified size.
     * 
     * @param size the size of the byte array.
     * @throws OutOfMemoryError if unable to allocate the underlying byte array.
     */
    public ByteArray( final int size ) throws OutOfMemoryError {
        // The catch only rethrows, so callers still see the allocation failure; iBytes stays
        // unassigned.
        try {
            iBytes = new byte[size];
        } catch( final OutOfMemoryError oome ) {
            throw oome;
        }
    } // ctor

    /**
     * Ensures that the instance is capable of storing the specified number of bytes.
     * 
     * @param newsize the size the byte array should become.
     * @throws OutOfMemoryError if the resize cannot be accomodated. 
     */
    public void initialise( final int newsize ) throws OutOfMemoryError {
        try {
            // The buffer only ever grows and is never shrunk, so a pooled instance keeps its
            // largest allocation. Old contents are not copied when it grows.
            if( newsize > iBytes.length ) {
                iBytes = new byte[newsize];
            } // if
        } catch( final OutOfMemoryError oome ) {
            throw oome;
        } // try
        // iLen always becomes newsize, even when the existing array is longer, so readers must use
        // iLen rather than iBytes.length.
        iLen = newsize;
    } // initialise

    /* (non-Javadoc)
     * @see net.belralia.shared.IPoolable#reset()
     */
    @Override
    public void reset() {
        // Only the logical length is cleared; the array and its bytes are kept for reuse.
        iLen = 0;
    } // reset

} // class

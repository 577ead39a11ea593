package net.belralia.client.caching;

import net.belralia.shared.BiNuException;
import net.belralia.shared.IPoolable;

/**
 * Fixed-backing int array with a separate working length. Slots equal to zeroValue count as free,
 * so zeroValue itself can never be stored as a live entry by addUnique.
 */
public class UberIntArray implements IPoolable{

    /** 
     * This array will always be created at this capacity, but we should
     *  never use it all, instead calling reset() in the case that we 
     * need a different working capacity as part of a performance tuning
     * operation.
     * E.g. if we call our pool getter with a capacity maybe within 10% of
     * a current capacity, then just set the length rather than create
     * a whole new array.
     */
    private int absoluteCapacity;
    private int[] arInternal;
    public int length;
    private int zeroValue;

    ////////////////////////////////////////////////////////////////////////////
    
    public UberIntArray() throws OutOfMemoryError{
        
        this( 200, 0 ); 
    }

    ////////////////////////////////////////////////////////////////////////////
    
    public UberIntArray(int maxCapacity) throws OutOfMemoryError{
        
        this( maxCapacity, 0 ); 
    }
    
    ////////////////////////////////////////////////////////////////////////////
    
    public UberIntArray(final int maxCapacity,
                        final int zeroValue) throws OutOfMemoryError{

        try{

            this.absoluteCapacity = maxCapacity;
            // A negative maxCapacity throws NegativeArraySizeException here. The OutOfMemoryError
            // catch only rethrows.
            this.arInternal = new int[ maxCapacity ];
            this.length = 0;
            this.zeroValue = zeroValue;
            // As in resize(), a non-zero zeroValue is filled in so that every slot starts free.
            if( zeroValue != 0 ){
                for( int z = 0; z < maxCapacity; z++ ){
                    this.arInternal[ z ] = zeroValue;
                }
            }
        }
        catch(OutOfMemoryError e){
            throw e;
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    /**
     * Called by each of the reset methods to set the length
     * @param newMaxCapacity
     */
    private void _reset( int newMaxCapacity, boolean bZeroMem )
            throws IllegalArgumentException{

        // Only shrinking or staying within the backing array is allowed here. Growing needs
        // resize().
        if( newMaxCapacity > this.absoluteCapacity ){
            throw new IllegalArgumentException(
                    "Cannot reset to length " + newMaxCapacity + 
                    " absolute capacity is " + this.absoluteCapacity );
        }
        /**
         * Length and absoluteCapacity are different in this implementation,
         * and if we want to set the 'current' working size, then we use
         * length. If we want to monkey around with the absolute capacity
         * then we have to do a resize() 
         * For most use cases, I'd hope _current_ working capacity would be 
         * very close to absolute capacity... we initially construct a high 
         * capacity item, and use it forever down a pool. The resize() 
         * functionality though allows for tuning to get the most use out of 
         * existing objects.
         */
        this.length = newMaxCapacity; 

        if( bZeroMem ){
            // Only the first length slots are cleared. Slots beyond length keep old values, which
            // become visible again if length is later raised without zeroing.
            for( int z = 0; z < this.length; z++){
                this.arInternal[ z ] = this.zeroValue;
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    /**
     * Finds the index of the first free element, or returns -1 if none
     * @return
     */
    private int findFree(){

        int z, nCurrentVal, nReturnVal = -1;

        // Searches only up to length. After reset(), where length is 0, no slot is free.
        for( z = 0; z < this.length; z++ ){
            nCurrentVal = this.arInternal[z];
            if( nCurrentVal == this.zeroValue ){
                nReturnVal = z;
                break;
            }
        }

        return nReturnVal;
    }

    ////////////////////////////////////////////////////////////////////////////
    
    public boolean addUnique( int newActivatedInternalSegmentNo )
            throws BiNuException{

        boolean nbReturnValue = false;

        /**
         * need to find this number in the segment numbers array,
         *  and if not found then store it in the first free element
         **/
        if( this.indexOf( newActivatedInternalSegmentNo ) == -1 ){

            int nInsertPoint = this.findFree();

            if( nInsertPoint != -1 ){

                this.arInternal[ nInsertPoint ] = 
                        newActivatedInternalSegmentNo ;
                nbReturnValue = true;
            }
        }

        return nbReturnValue;
    }
    
    ////////////////////////////////////////////////////////////////////////////

    public int getElement(int index) throws IllegalArgumentException{
        
        if( index < 0 || index >= this.length){
            throw new ArrayIndexOutOfBoundsException();
        }
        return arInternal[ index ];
    }
    
    ////////////////////////////////////////////////////////////////////////////

    public int[] getInternal() {
        // Returns the backing array itself, not a copy. Its size is the absolute capacity, not
        // length.
        return this.arInternal;
    }

    ////////////////////////////////////////////////////////////////////////////
    
    /**
     * Finds the element number of the first matched value, or -1 if none
     * Searches from the start up to the current length
     * @param nbToFind
     * @return 
     */
    public int indexOf( int nbToFind ) {

        int z, nCurrentVal, nReturnVal = -1;

        for( z = 0; z < this.length; z++ ){
            nCurrentVal = this.arInternal[z];

            if( nCurrentVal == nbToFind ){
                nReturnVal = z;
                break;
            }
        }

        return nReturnVal;
    }

    ////////////////////////////////////////////////////////////////////////////
    
    public void initialise( int initialCapacity ){
        
        // Reuses the existing array when it is big enough, zeroing the first initialCapacity
        // slots. Otherwise it allocates a new array with zeroValue in every slot.
        if( this.resetWouldFail( initialCapacity ) ){
            
            this.resize( initialCapacity, false );
        }
        else{
            
            this.resetZero( initialCapacity );
        }
    }
    
    ////////////////////////////////////////////////////////////////////////////

    public void remove(int nbToRemove){

        // Clears every matching slot, not just the first, though addUnique keeps values unique.
        for( int z = 0; z < this.length; z++ ){

            if (this.arInternal[ z ] == nbToRemove) {
                this.arInternal[ z ] = this.zeroValue;
            }
        }
    }
    
    // Implements IPoolable
    @Override
    public void reset() throws IllegalArgumentException{
        
        // Sets length to 0 without clearing content, as pool release.
        this._reset(0, false);
    }
    
    public void reset( int newLength ) throws IllegalArgumentException{
        
        this._reset(newLength, false);
    }

    public boolean resetWouldFail( int newLength ){
        
        return newLength > this.absoluteCapacity; 
    }
    
    public void resetZero( int newLength ) throws IllegalArgumentException{
        
        this._reset(newLength, true);
    }
        
    ////////////////////////////////////////////////////////////////////////////
    
    public void resize( int newCapacity, boolean bPreserveContent )
            throws IllegalArgumentException, OutOfMemoryError{
        
        if( newCapacity != this.absoluteCapacity ){

            int nCurrentCapacity = this.absoluteCapacity;

            try{
                int[] newArray = new int[newCapacity];
            
                // A new Java int array already holds 0s, so the fill is needed only for a non-zero
                // zeroValue.
                if( this.zeroValue != 0 ){
                    for( int z = 0; z < newCapacity; z++ ){
                        newArray[ z ] = this.zeroValue;
                    }
                }
                
                if( bPreserveContent ){
                    
                    // Copies only as much as fits. For example, shrinking from 200 to 50 keeps
                    // elements 0 to 49, and growing from 50 to 200 copies 50 and leaves 150 slots
                    // as zeroValue.
                    if( newCapacity < this.absoluteCapacity ){
                        System.arraycopy( arInternal,
                                        0,
                                        newArray,
                                        0,
                                        newArray.length );
                    }
                    else{
                        System.arraycopy( arInternal,
                                        0,
                                        newArray,
                                        0,
                                        arInternal.length );
                    }
                }

                this.absoluteCapacity = newCapacity;
                this.arInternal = newArray;
                // After a resize the whole new capacity is the working length, whatever length was
                // before.
                this.length = this.absoluteCapacity;
            }
            catch( OutOfMemoryError oom ){
              
                // rethrow it, as we're just advising of the exception
                // and not telling the user how to handle it.
                throw oom ;
            }
        }
    }
    
    ////////////////////////////////////////////////////////////////////////////

    public void setElement(int index, int value) throws IllegalArgumentException{

        // Bounds are checked against the working length, not the capacity. Slots past length
        // cannot be set even when the array has room for them.
        if( index < 0 || index >= this.length ){
            throw new ArrayIndexOutOfBoundsException(
                    "Invalid index : " + index + " for max len : " + this.length );
        }
        this.arInternal[ index ] = value;
    }

    ////////////////////////////////////////////////////////////////////////////
}

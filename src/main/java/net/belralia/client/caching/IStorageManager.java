package net.belralia.client.caching;

import net.belralia.shared.BiNuException;

/**
 * The IStorageManager manages persistent storage.
 *
 */
public interface IStorageManager{

	/**
	 * Implements any cleanup or termination steps for the storage manager.
	 * @param force whether to force the shut down.
	 * @throws BiNuException on error.
	 */
	public void shutDown( boolean force )
	throws BiNuException;

	/**
	 * Called upon each start.
	 * @return A boolean value that indicates whether the method executed successfully.
	 */
	public boolean initialise()
	throws BiNuException;

	/**
	 * Resets everything stored.
	 * @return A boolean indicating success.
	 * @throws BiNuException on error.
	 */
	public boolean reset()
	throws BiNuException;
	
	/**
	 * Determines whether the backing store has filled up
	 * to the application limit.
	 * @return <code>true</code> is the backing store has filled up 
	 * to the specified application limit.
	 * @throws BiNuException on error.
	 */
	public boolean isFullToAppLimit()
	throws BiNuException;

	
	/**
	 * Returns the space currently used.
	 */
	public long getCurrentSize() throws BiNuException;
	
	/**
	 * Returns the space remaining.
	 */
	public long getSpaceAvailable() throws BiNuException;
	
}

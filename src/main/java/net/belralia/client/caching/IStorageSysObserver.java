package net.belralia.client.caching;

import net.belralia.shared.BiNuException;

/**
 * The IStorageSysObserver interface receives notifications
 * from the storage system.
 *
 */
public interface IStorageSysObserver {

	/**
	 * Called when the storage subsystem
	 * has successfully and completely initialised itself.
	 */
	public void storageSysInitialised();
	
	/**
	 * Receives storage log text.
	 */
	public void logStorageMessage( String msg );
	
	/**
	 * Notified when an LTS reset occurs.
	 */
	public void onLTSReset();
	
	/** 
	 * Called on an exception raised in the storage system.
	 * @param ex
	 */
	public void storageExceptionRaised( BiNuException ex );
	
	
	/**
	 * Called when the storage system runs out of memory.
	 * @param oome
	 */
	public void storageSysOutOfMemory( OutOfMemoryError oome );
	
	/**
	 * Overload for exceptions that are not BiNuException.
	 */
	public void storageExceptionRaised( Exception ex );
	
}

/*
 * Holds each store manager's owner, name and size limit, and judges fullness by comparing the
 * subclass's getCurrentSize() with maxSize, handing any failure to the subclass's
 * handleStoreException.
 */
package net.belralia.platform.android.storage;

import net.belralia.client.caching.IStorageManager;
import net.belralia.shared.BiNuException;

public abstract class StoreManagerBase implements IStorageManager
{
	protected String		storeName;
	protected int			maxSize;
	protected StorageSys	storageSys;
	
	protected abstract void handleStoreException(Exception e) throws BiNuException;
	
	public StoreManagerBase(StorageSys storageSys,int maxSize,String storeName)
	{
		this.storageSys = storageSys;
		this.storeName = storeName;
		this.maxSize = maxSize;
	}

	public boolean isFullToAppLimit() throws BiNuException
	{
		boolean full;

		full = false;
		
		try
		{
			// Equal counts as full: a size of 100 with maxSize 100 gives true; if the handler
			// returns without throwing, false is returned.
			full = getCurrentSize() >= maxSize;
		}
		catch(Exception e)
		{
			handleStoreException(e);
		}

		return(full);
	}
}

/*
 * Keeps a growable array of reusable IPoolable instances, all created by reflection from a class
 * name, with a parallel in-use flag per slot. getObject hands out the first free slot, or grows
 * the arrays and hands out the first new slot, while tracking the current and peak in-use counts.
 * Every public method is synchronized on the pool.
 */
package net.belralia.client;

import net.belralia.shared.BiNuException;
import net.belralia.shared.ErrorCodes;
import net.belralia.shared.IPoolable;

public class ObjectPool 
{
	private boolean[] inuse;
	private IPoolable[] pool;
	private int size;
	private String objectDescription;
	private int resizeFactor;
	private int inUseCount;
	private int maxInUse;
	
	public ObjectPool(int size, String objectDescription, int resizeFactor)
	{
		try 
		{
			this.size = size;
			this.objectDescription = objectDescription;
			this.resizeFactor = resizeFactor;
			this.pool = new IPoolable[size];
			this.inuse = new boolean[size];
			Class cls = Class.forName(objectDescription);
			for (int i = 0; i < size; i++) 
				this.pool[i] = (IPoolable) cls.newInstance();
			this.inUseCount = 0;
			this.maxInUse = 0;
		} 
		catch (Exception e) 
		{
		}
	}
	
	public synchronized int getInUseCount()
	{
		return inUseCount;
	}
	
	public synchronized int getMaxInUseCount()
	{
		return maxInUse;
	}
	
	/**
	 * Growth example: with size 8 and resizeFactor 1, the pool grows to 12. For small sizes where
	 * the shift adds nothing, such as size 2 with factor 3, a shift by 2 is tried and then
	 * doubling, giving 4.
	 */
	public synchronized IPoolable getObject() throws BiNuException
	{
		try 
		{
		    IPoolable obj = null;
			for (int i = 0; i < size; i++) 
			{
				if (inuse[i]) 
					continue;
				obj = pool[i];
				inuse[i] = true;
				inUseCount++;
				if (inUseCount > maxInUse) 
					maxInUse = inUseCount;
				break;
			} 
			if (obj == null) 
			{
				int newSize = size + (size >> resizeFactor);
				if (newSize == size)
                {
				    newSize = size + (size >> 2);
                    if (newSize == size)
                    {
                        newSize = size * 2; 
                    }
                }
				boolean[] newInUse = new boolean[newSize];
				System.arraycopy(inuse, 0, newInUse, 0, size);
				IPoolable[] newPool = new IPoolable[newSize];
				System.arraycopy(pool, 0, newPool, 0, size);
				Class cls = Class.forName(objectDescription);
				for (int i = size; i < newSize; i++) 
					newPool[i] = (IPoolable) cls.newInstance();
				inuse = newInUse;
				pool = newPool;
				obj = pool[size];
				inuse[size] = true;
				inUseCount++;
				if (inUseCount > maxInUse)
					maxInUse = inUseCount;
				size = newSize;
			}
			return obj;
		} 
		catch (OutOfMemoryError oom) 
		{
			// OutOfMemoryError is rethrown unchanged so that callers can handle it apart from
			// creation failures.
			throw oom;    
		}
		catch (ClassNotFoundException e) 
		{
			throw new BiNuException(ErrorCodes.ERROR_POOLED_INSTANCE_CREATION_FAILED);
		} 
		catch (InstantiationException e) 
		{
			throw new BiNuException(ErrorCodes.ERROR_POOLED_INSTANCE_CREATION_FAILED);
		} 
		catch (IllegalAccessException e) 
		{
			throw new BiNuException(ErrorCodes.ERROR_POOLED_INSTANCE_CREATION_FAILED);
		} 
	}
	
	/**
	 * Every pooled object is reset and every slot freed, and the peak count is cleared as well as
	 * the current one.
	 */
	public synchronized void reset()
	{
		for (int i = 0; i < size; i++) 
		{
			if (pool[i] != null) 
				pool[i].reset();
			inuse[i] = false;
		}	
		inUseCount = 0;
		maxInUse = 0;
	}
	
	public synchronized void returnObject(IPoolable po)
	{
		if (po != null)
		{
			po.reset();
			for (int i = 0; i < size; i++) 
			{
				if (inuse[i]) 
				{
					pool[i] = po;
					inuse[i] = false;
					inUseCount--;
					break;
				}
			}	
		}
	}
}

/*
 * Holds a navigation map decoded from a raw packet: a 24-bit key mask and, for each mapped key, a
 * 2-bit target type and a variable-width target id. A component id of -1 marks the map as free, so
 * a new or reset map is free and initialise marks it in use.
 */
package net.belralia.client;

import net.belralia.client.caching.MainPool;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.IPoolable;

public class NavigationMap implements IPoolable
{
	public int iComponentId;
	public int[] iTargetTypes;
	public int[] iTargetIds;
	public boolean isImpressionMap;
	public int iMask;
	
	public NavigationMap() 
	{
		iComponentId = -1;	
	}
	
	/**
	 * Get the first key at or after the given key whose bit is set in the
	 * 24 bit mask, counting from the most significant bit.
	 */
	private int mappingKey(int key)
	{
		// Key 0 tests bit 23 and key 3 tests bit 20; each step moves one bit lower.
		int mask = (1 << 23) >> key;
		
		while ((iMask & mask) == 0)
		{
			mask >>= 1;
			key++;
		}
		
		return key;
	}	
	
	public boolean inUse()
	{
		return !isFree();
	}
	
	public void initialise(int contextId, boolean isImpression, PUPRawPacket rawPkt) throws BiNuException
	{
		ByteBuf byteBuf = MainPool.getByteBuffer();
		try
		{
			iComponentId = contextId;
			isImpressionMap = isImpression;
	        
	        byteBuf.initialise(rawPkt.getBytes());
			// The 4, 16 and 1 bit fields before the mask are skipped.
			byteBuf.readBits(4);  
	        byteBuf.readBits(16);
	        byteBuf.readBits(1);
	        iMask = byteBuf.readBits(24);
	        
	        int bitsRequired = Utilities.bitsInNavigationMap(iMask);
	        iTargetIds = new int[bitsRequired];
	        iTargetTypes = new int[bitsRequired];
	        
	        // The 4-bit field gives ids between 4 and 19 bits wide.
	        int bitsForDest = byteBuf.readBits(4) + 4;

	        int mbIndex = -1;
	        for (int i = 0; i < bitsRequired; i++)
	        {
	            iTargetTypes[i] = byteBuf.readBits(2);
	            iTargetIds[i] = byteBuf.readBits(bitsForDest);
	            mbIndex++;
	            mbIndex = mappingKey(mbIndex);
	        }
		}
		finally
		{
			MainPool.returnByteBuffer(byteBuf);
		}
	}
	
	public boolean isFree()
	{
		return iComponentId == -1;
	}

	@Override
	public void reset() 
	{
		isImpressionMap = false;
		iComponentId = -1;
		iMask = 0;
		iTargetIds = null;
		iTargetTypes = null;
	}
}

package net.belralia.platform.android.storage;

import java.util.Vector;

import net.belralia.client.AppParameters;
import net.belralia.client.ByteArrayReadWriter;
import net.belralia.client.Impression;
import net.belralia.client.SegmentBase;
import net.belralia.client.caching.ISessionStore;
import net.belralia.client.comms.protocol.pup.PUPDictPacket;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ErrorCodes;

/**
 * Session store that keeps impressions, dictionaries and segments in memory only. Sizes are
 * tracked in szSessionBytes and nothing survives a shutdown or restart.
 */
public class SessionStoreManagerRAMOnly extends StoreManagerBase implements ISessionStore
{
	/**
	 * Running sum of totalSizeInBytes() over the stored items. Each persist method subtracts a
	 * replaced item before adding the new one so the sum stays exact.
	 */
	private long							szSessionBytes;
	private byte[]							dataBuffer;
	private ByteArrayReadWriter				readWriter;

	private Vector<Impression>				impressions;
	private Vector<PUPDictPacket>			dictionaries;
	private Vector<SegmentBase>				segments;

// PRIVATE METHODS

	private int findDictionaryIndex(int dictId)
	{
		int counter;

		// Linear search returning the first match by iId, or -1 if there is none. The persist
		// methods keep at most one entry per id.
		for(counter = 0;counter < dictionaries.size();counter++)
		{
			if(dictionaries.elementAt(counter).iId == dictId)
				return(counter);
		}

		return(-1);
	}

	private int findImpressionIndex(int impressionId)
	{
		int counter;
		
		for(counter = 0;counter < impressions.size();counter++)
		{
			if(impressions.elementAt(counter).iId == impressionId)
				return(counter);
		}

		return(-1);
	}

	private int findSegmentIndex(int segmentId)
	{
		int counter;

		for(counter = 0;counter < segments.size();counter++)
		{
			if(segments.elementAt(counter).iId == segmentId)
				return(counter);
		}

		return(-1);
	}

	/**
	 * Allocates the 2048-byte buffer and its reader/writer once. Later calls only reset the
	 * reader/writer.
	 */
	private void setupOrClearStructures()
	{
		// Initialise an empty write buffer if needed.

		if(dataBuffer == null)
			dataBuffer = new byte[AppParameters.MAX_DATA_RECORD_SIZE];

		// Initialise the read/write buffer if needed. If it's already
		// there just reset it.

		if(readWriter == null)
			readWriter = new ByteArrayReadWriter(dataBuffer);
		else
			readWriter.reset();
	}
	
// PROTECTED METHODS	
	
	protected void handleStoreException(Exception e) throws BiNuException
	{
	}

// PUBLIC METHODS

	public SessionStoreManagerRAMOnly(StorageSys storageSys,int maxSize,String storeName)
	{
		super(storageSys,maxSize,storeName);

		impressions = new Vector<Impression>();
		dictionaries = new Vector<PUPDictPacket>();
		segments = new Vector<SegmentBase>();

		szSessionBytes = 0;
	}

	/**
	 * Empties the three lists and the byte count with them, as reset() does.
	 */
	public boolean deleteAndRecreate()
	{
		boolean success;

		success = false;

		try
		{
			impressions.removeAllElements();
			dictionaries.removeAllElements();
			segments.removeAllElements();
			szSessionBytes = 0;

			success = true;
		}
		catch(Exception e)
		{
		}

		return(success);
	}

	public long getCurrentSize() throws BiNuException
	{
		return(szSessionBytes);
	}

	public synchronized PUPDictPacket getDictionary(int dictionaryId)
	{
		int dictIndex;
		PUPDictPacket dictionary;

		// Find the dictionary in the session store and return it.
		// Return null if you can't find it.

		dictionary = null;
		dictIndex = findDictionaryIndex(dictionaryId);
		
		if(dictIndex != -1)
			dictionary = dictionaries.elementAt(dictIndex);

		return(dictionary);
	}

	public synchronized Impression getImpression(int impressionId)
	{
		int impressionIndex;
		Impression impression;

		impression = null;

		// Find the impression in the session store and return it,
		// prepared. Return null if you can't find it.
		
		impressionIndex = findImpressionIndex(impressionId);

		if(impressionIndex != -1)
		{
			impression = impressions.elementAt(impressionIndex);
			// An impression that fails to prepare is not returned, as if it were not found.
			try { impression.prepare(); } catch(BiNuException e) { e.printStackTrace(); impression = null; }
		}

		return(impression);
	}

	public synchronized SegmentBase getSegment(int segmentId)
	{
		int segmentIndex;
		SegmentBase segment;

		segment = null;

		// Find the segment in the session store and return it.
		// Return null if you can't find it.
		
		segmentIndex = findSegmentIndex(segmentId);
		
		if(segmentIndex != -1)
			segment = segments.elementAt(segmentIndex);

		return(segment);
	}

	public long getSpaceAvailable() throws BiNuException
	{
		// Goes negative if a persist pushed the total past the limit, because that item is kept
		// even though the call throws.
		return(AppParameters.MAX_SESSION_STORE_SIZE_MEMORY_MODEL - szSessionBytes);
	}

	public boolean initialise() throws BiNuException
	{
		// Set up your memory structures.

		setupOrClearStructures();

		// If the store was upgraded for this version, clear it down.

		if(storageSys.metaStoreWasUpgraded())
			deleteAndRecreate();

		return(true);
	}

	public synchronized int persistDictionary(PUPDictPacket dictionary) throws BiNuException
	{
		int dictIndex;
		PUPDictPacket existingDictionary;

		// Decide whether to add or merge with an existing dictionary.
		
		dictIndex = findDictionaryIndex(dictionary.iId);
		
		// An addendum whose base dictionary is not stored is dropped without error, and the size
		// is not changed.
		if(dictIndex == -1)
		{
			if(dictionary.isAddendum() == false)
			{
				dictionaries.add(dictionary);
				szSessionBytes += dictionary.totalSizeInBytes();
			}
		}
		else
			if(dictionary.isAddendum() == true)
			{
				existingDictionary = dictionaries.elementAt(dictIndex);
				// The old size is removed before merging and the merged size is added afterwards,
				// because addAddendum changes totalSizeInBytes() in place.
				szSessionBytes -= existingDictionary.totalSizeInBytes();
				existingDictionary.addAddendum(dictionary);
				szSessionBytes += existingDictionary.totalSizeInBytes();
			}
			else
			{
				existingDictionary = dictionaries.elementAt(dictIndex);
				szSessionBytes -= existingDictionary.totalSizeInBytes();
				// A non-addendum with a known id replaces the stored dictionary and moves it to
				// the end of the list.
				dictionaries.remove(dictIndex);
				dictionaries.add(dictionary);
				szSessionBytes += dictionary.totalSizeInBytes();
			}

		// Throw the session store full error if it has reached its max size.
		
		if(szSessionBytes >= AppParameters.MAX_SESSION_STORE_SIZE_MEMORY_MODEL)
			throw new BiNuException(ErrorCodes.ERROR_SESSION_STORE_FULL_APP_LIMIT);

		return(0);
	}

	public synchronized int persistImpression(Impression impression) throws BiNuException
	{
		int impressionIndex;
		Impression existingImpression;

		// If the impression exists, remove it and its size from the store.
		
		impressionIndex = findImpressionIndex(impression.iId);

		// Removing the old copy first keeps ids unique and stops its size from being counted
		// twice.
		if(impressionIndex != -1)
		{
			existingImpression = impressions.elementAt(impressionIndex);
			szSessionBytes -= existingImpression.totalSizeInBytes();
			impressions.remove(impressionIndex);
		}

		// Add it to the memory store and increment the session size by its size.
		
		impressions.add(impression);
		szSessionBytes += impression.totalSizeInBytes();

		// Throw the session store full error if it has reached its max size.
		
		if(szSessionBytes >= AppParameters.MAX_SESSION_STORE_SIZE_MEMORY_MODEL)
			throw new BiNuException(ErrorCodes.ERROR_SESSION_STORE_FULL_APP_LIMIT);

		return(0);
	}

	public synchronized int persistSegment(SegmentBase segment) throws BiNuException
	{
		int segmentIndex;
		SegmentBase existingSegment;

		// If the segment exists, remove it and its size from the store.
		
		segmentIndex = findSegmentIndex(segment.iId);

		if(segmentIndex != -1)
		{
			existingSegment = segments.elementAt(segmentIndex);
			szSessionBytes -= existingSegment.totalSizeInBytes();
			segments.remove(segmentIndex);
		}

		// Add it to the memory store and increment the session size by its size.

		segments.add(segment);
		szSessionBytes += segment.totalSizeInBytes();

		// Throw the session store full error if it has reached its max size.
		
		if(szSessionBytes >= AppParameters.MAX_SESSION_STORE_SIZE_MEMORY_MODEL)
			throw new BiNuException(ErrorCodes.ERROR_SESSION_STORE_FULL_APP_LIMIT);

		return(0);
	}

	public boolean reset() throws BiNuException
	{
		// Clear the data structures and reset the storage space counter.
		
		try
		{
			setupOrClearStructures();
			impressions.removeAllElements();
			dictionaries.removeAllElements();
			segments.removeAllElements();
			szSessionBytes = 0;
		}
		catch(Exception e)
		{
			throw new BiNuException(ErrorCodes.ERROR_SESSION_STORE_GENERAL,e.getMessage());
		}

		return(true);
	}

	public void saveIndex() throws BiNuException
	{
		// Do nothing. This is a memory store.
		
	}

	public void shutDown(boolean keepData) throws BiNuException
	{
		// Do nothing. This is a memory store.

	}
}

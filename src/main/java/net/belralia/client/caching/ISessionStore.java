package net.belralia.client.caching;

import net.belralia.client.Impression;
import net.belralia.client.SegmentBase;
import net.belralia.client.comms.protocol.pup.PUPDictPacket;
import net.belralia.shared.BiNuException;

/**
 * The ISessionStore interface is responsible for storing and retrieving
 * dictionaries, impressions and segments.
 *
 */
public interface ISessionStore extends IStorageManager{
	
	/**
	 * Retrieves a dictionary.
	 * 
	 * @param dictionaryId The id of the dictionary to retrieve.
	 * @return The dictionary.
	 * @throws BiNuException if an error occurs.
	 */
	public PUPDictPacket getDictionary( int dictionaryId )
	throws BiNuException;
	
	/**
	 * Retrieves an impression.
	 * 
	 * @param impressionId The id of the impression to retrieve.
	 * @return The impression
	 * @throws BiNuException if an error occurs.
	 */
	public Impression getImpression( int  impressionId )
	throws BiNuException;
	
	/**
	 * Retrieves a segment.
	 * 
	 * @param segmentId The id of the segment to retrieve.
	 * @return The segment
	 * @throws BiNuException if an error occurs.
	 */
	public SegmentBase getSegment( int  segmentId )
	throws BiNuException;

	/**
	 * Sends a dictionary to the persistent store.
	 * @param dictionary The dictionary packet to persist.
	 * @return The id for later retrieval
	 * @throws BiNuException on error
	 */
	public int persistDictionary( PUPDictPacket dictionary ) 
	throws BiNuException;
	
	/**
	 * Sends an impression to the persistent store.
	 * @param impression The Impression subclass to persist
	 * @return The id for later retrieval
	 * @throws BiNuException on error
	 */
	public int persistImpression( Impression impression )
	throws BiNuException;
	
	/**
	 * Sends a segment to the persistent store.
	 * @param segment The persistent segment.
	 * @return The segment id for later retrieval.
	 * @throws BiNuException on error
	 */
	public int persistSegment( SegmentBase segment )
	throws BiNuException;

	/**
	 * Saves the store index.
	 */
	public void saveIndex()
	throws BiNuException;

	
}

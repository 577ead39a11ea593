package net.belralia.client.caching;

import net.belralia.client.comms.protocol.pup.PUPPayloadPacket;
import net.belralia.shared.BiNuException;

/**
 * The IPayloadStore interface is responsible for
 * storing and retrieving payloads.
 *
 */
public interface IPayloadStore extends IStorageManager{

	/**
	 * Sends a payload to the persistent store.
	 * @param payload The payload packet to persist
	 * @return The payload id for later retrieval
	 * @throws BiNuException on error
	 */
	public int persistPayload( PUPPayloadPacket payload )
	throws BiNuException;

	/**
	 * Retrieves a payload from the persistent store.
	 *
	 * @param payloadId The id of the payload to retrieve.
	 * @return The payload packet.
	 * @throws BiNuException on error
	 */
	public PUPPayloadPacket getPayload( int payloadId )
	throws BiNuException;
	
	
	/**
	 * Saves the store index.
	 */
	public void saveIndex()
	throws BiNuException;
	
}

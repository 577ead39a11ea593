package net.belralia.client;

import net.belralia.shared.BiNuException;

/**
 * Receives the result of a location retrieval.
 */
public interface ILocationRetrieverObserver {
	public void onLocationRetrievalError(int errorCode, String description);

	/**
	 * Unlike the error callback, handling a retrieved location may throw BiNuException.
	 */
	public void onLocationRetrieved(double latitude, double longitude) throws BiNuException;
}

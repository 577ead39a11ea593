package net.belralia.client;

/**
 * Retrieves the device's location; Engine loads an implementation by the class name the
 * environment gives.
 */
public interface ILocationRetriever {
	/**
	 * Returns nothing; the location or the error comes back through the observer.
	 */
	public void getLocation(ILocationRetrieverObserver observer);
}

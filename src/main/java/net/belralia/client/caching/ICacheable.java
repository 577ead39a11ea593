package net.belralia.client.caching;

/**
 * An item held by the caches and storage queues, found by its id within its cache group.
 */
public interface ICacheable {
	/**
	 * Ids need be unique only within one cache group type.
	 */
	public int getId();

	public int getCacheGroupType();
}

package net.belralia.client.caching;

import net.belralia.shared.BiNuException;

/**
 * The Meta store is responsible for recording metadata about the
 * persistent store.
 */
public interface IMetaStore  
{

	/**
	 * Called when a GlyphStore is deleted.
	 */
	public void onGlyphStoreDeleted();
	
	/**
	 * Called when a stored parameter has changed.
	 */
	public void onParameterChanged();
	
	/**
	 * Called on login to record the login meta data.
	 * @param loadBalanceId The load balance id.
	 * @param ltsVersion The version of the LTS
	 * @param ltsThresholdId The LTS threshold
	 */
	public void onLogin( long loadBalanceId, byte ltsVersion, int ltsThresholdId );
	
	/**
	 * Called when a connection is made.
	 * @param port the port connected to.
	 */
	public void onConnected( int port );
	
	
	/**
	 * Called whenever the application state changes.
	 * @param appState the new application state.
	 */
	public void onAppStateChanged( int appState );
	
	/**
	 * Shuts the meta store down, writing the meta data to the backing store.
	 * 
	 * @param force If true, the buffer is flushed as well.
	 * @throws BiNuException If there is an error writing to the store.
	 */
	public void shutDown( boolean force )
	throws BiNuException;
	
	/**
	 * @return the LTS threshold id.
	 */
	public int getLTSThresholdId();
	
	/**
	 * @return the load balance id.
	 */
	public long getLoadBalanceId();
	
	/**
	 * @return the device id.
	 */
	public long getDeviceId();
	
	/**
	 * @return the preferred port.
	 */
	public int getPreferredPort();
	
	/**
	 * @return the device id from the config file.
	 */
	public long getConfigFileDeviceId();
	
	/**
	 * @return the last known location.
	 */
	public long[] getLastKnownLocation();
	
	/**
	 * @return the LTS version.
	 */
	public byte getLTSVersion();
	
	/**
	 * @return the last application state.
	 */
    public int  getLastAppState();
    
    /**
     * @return whether the application was upgraded.
     */
    public boolean wasUpgraded();
	
	/**
	 * Determines whether the first render was achieved for the last completed session.
	 * @return boolean indicating whether there was a first render.
	 */
	public boolean lastSessionFirstRenderAchieved();
	
	/* Store last session stats */
	public boolean saveStatistics( int[][] stats );
	
	/**
	 * Counterpart of saveStatistics; the boolean reports whether stats were placed into theStats.
	 */
	public boolean getLastSessionStats( int[][] theStats );
	
	/**
	 * Records a location; the storage form can be read back through getLastKnownLocation, which
	 * returns longs.
	 */
	public void onLocationRetrieved( double latitude, double longitude )
	throws BiNuException;
	
	/**
	 * Pairs with lastSessionFirstRenderAchieved, which reports this for the last completed
	 * session.
	 */
	public void onFirstRenderAchieved();
	
	/**
	 * Notifies the store that application shutdown has finished.
	 */
	public void onApplicationShutDownCompleted();
	
	/**
	 * Called when the application resumes; it may fail with a storage error.
	 */
	public void onResume()
	throws BiNuException;
	
	/**
	 * Called when the statistics have been sent.
	 */
	public void onStatisticsSent();
	
	/**
	 * return boolean indicating whether LAST last session stats were sent.
	 */
	public boolean haveSentLastStats();
	
	/**
	 * Called when glyphs have been loaded.
	 * @param glyphCount the number of glyphs loaded.
	 */
	public void onGlyphsLoaded( int glyphCount );
	
	/**
	 * Sets the persisted glyph count; compare onGlyphsLoaded, which reports glyphs loaded.
	 */
	public void updatePersistedGlyphCount( int glyphCount );
	
	/**
	 * Retrieves the number of glyphs persisted in the last session.
	 * @return the persisted glyph count.
	 */
	public int getLastSessionPersistedGlyphCount();
	
	
}

package net.belralia.client.caching;

import net.belralia.client.IPlatformController;
import net.belralia.client.Img;
import net.belralia.client.Impression;
import net.belralia.client.SegmentBase;
import net.belralia.client.comms.protocol.pup.PUPDictPacket;
import net.belralia.client.comms.protocol.pup.PUPPayloadPacket;
import net.belralia.shared.BiNuException;

/**
 * This is an interface onto a persistent storage system.
 *
 */
public interface IStorageSys {

	/**
	 * Named as an initialiser to run before the other methods; it takes the client version, the
	 * storage thread's priority, the config file's device id, observer and controller.
	 */
	public void constructor(		
			final String version,
			final int threadPriority,
			final long configFileDeviceId,
			final IStorageSysObserver observer,
			final IPlatformController controller )
	throws BiNuException;
	
    /**
     * Completes a reset of the storage system.
     */
	public void completeSystemReset();
	
	/**
	 * This initialises the persistent storage subsystem,
	 * based on metadata from backing store.
	 */	
	public void initialiseSystem( boolean isReconnecting )
    throws BiNuException;
    
    /**
     * Starts the persitent storage subsystem.
     */
    public void startSystem() throws BiNuException;
    
    /**
     * Begins a reset of the given type; completeSystemReset finishes it.
     */
    public void startSystemReset( int resetType ) throws BiNuException;
	
	/**
	 * Stops the persistent storage subsystem.
	 * 
	 */
	public void stopSystem( boolean force );
	
	
	/**
	 * Adds the specified payload.
	 * @param payload
	 * @throws BiNuException on error.
	 */
	public void addPayload( PUPPayloadPacket payload )
	throws BiNuException;
	
	/**
	 * Adds the specified dictionary.
	 * @param dictionary
	 * @throws BiNuException on error.
	 */
	public void addDictionary( PUPDictPacket dictionary )
	throws BiNuException;
	
	/**
	 * Adds the specified segment.
	 * @param segment
	 * @throws BiNuException on error.
	 */
	public void addSegment( SegmentBase segment )
	throws BiNuException;

	/**
	 * Adds the specified impression.
	 * @param replaceOldest
	 * @param impression
	 * @throws BiNuException on error.
	 */
	public void addImpression( boolean replaceOldest, Impression impression )
	throws BiNuException;
    
    /**
     * Retrieves the specified payload.
     * 
     * @param id the id of the payload to retrieve.
     * @return the specified payload packet.
     */
	public PUPPayloadPacket getPayload( int id );
	
	/**
	 * Retrieves the specified dictionary.
	 * @param dictionaryId
	 */
	public PUPDictPacket getDictionary( int dictionaryId );
	
	/**
	 * Retrieves the specified impression.
	 * @param impressionId
	 */
	public Impression getImpression( int impressionId );
	
	/**
	 * Retrieves the specified image.
	 * @param imageId
	 */
	public Img getImage( int imageId );
	
	/**
	 * Retrieves the specified segment.
	 * @param segmentId
	 */
	public SegmentBase getSegment( int segmentId  );
		
	
	/**
	 * Called when a location has been retrieved.
	 * @param latitude
	 * @param longitude
	 */
	public void onLocationRetrieved( double latitude, double longitude ) 
	throws BiNuException; 
	
	
	/**
	 * Called on login, to save meta data.
	 * @param resetType
	 * @param loadBalanceId
	 * @param ltsVersion
	 * @param ltsThresholdId
	 * @param wipeCache
	 * @throws BiNuException
	 */
	public void onLoggedIn( int resetType, long loadBalanceId, byte ltsVersion, int ltsThresholdId, boolean wipeCache )
	throws BiNuException;
	
	/**
	 * Called when a stored parameter has changed.
	 */
	public void onParameterChanged( );
	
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
	 * @return the LTS threshold id.
	 */
	public int getLTSThresholdId();
	
	/**
	 * Called when the application state changes.
	 * @param appMode
	 */
	public void onAppStateChanged( int appMode );
	
	/**
	 * Requests a reset of the storage system.
	 */
	public void tripReset();
	
	/**
	 * Stores the statistics table; the boolean reports success.
	 */
	public boolean saveStatistics( int[][] stats );
	
	/**
	 * Called after statistics have been sent; compare haveSentLastStats.
	 */
	public void onStatisticsSent();
	
	/**
	 * Size and free-space queries for each backing store.
	 */
	public long getSessionStoreCurrentSize();
	public long getPayloadStoreCurrentSize();
	public long getMainStoreCurrentSize();
	public long getSessionStoreSpaceAvailable();
	public long getPayloadStoreSpaceAvailable();
	public long getMainStoreSpaceAvailable();

	/**
	 * Determines whether the first render was achieved for the last completed session.
	 * @return boolean indicating whether there was a first render.
	 */
	public boolean lastSessionFirstRenderAchieved();
	
	/**
	 * Counterpart of saveStatistics; the boolean reports whether theStats was filled.
	 */
	public boolean getLastSessionStats( int[][] theStats );
	
	/**
	 * Records that the first render happened in this session.
	 */
	public void onFirstRenderAchieved();
	
	/**
	 * Returns storage figures as a long array and may fail with a storage error.
	 */
	public long[] getStorageSnapshot() throws BiNuException;
	
	/**
	 * Passes the connected port on to the meta store.
	 */
	public void onConnected( int port );
	
	/**
	 * return boolean indicating whether LAST last session stats were sent.
	 */
	public boolean haveSentLastStats();
	
	/**
	 * Retrieves the number of glyphs persisted in the last session.
	 */
	public int getLastSessionPersistedGlyphCount();
	
	/**
	 * Signals that shutdown has finished.
	 */
	public void onShutDownCompleted();
	
	/**
	 * Reports whether a session store already exists.
	 */
	public boolean sessionStoreExists();
	
}

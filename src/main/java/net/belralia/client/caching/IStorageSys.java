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
	 * Named as an initialiser to run before the other methods; it takes the store base name,
	 * version, device id, observer and controller.
	 */
	public void constructor(		
			final String baseRMSName,
			final int rmsVersion,
			final long deviceId,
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
	public void initialiseSystem( boolean stopBiNuIfSystemInitialised )
    throws BiNuException;
    
    /**
     * Starts the persitent storage subsystem.
     */
    public void startSystem() throws BiNuException;
    
    /**
     * Begins a reset around the given key; completeSystemReset finishes it.
     */
    public void startSystemReset( int lastKnownGoodKey ) throws BiNuException;
	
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
	 * @param notifyObserver
	 * @param impression
	 * @throws BiNuException on error.
	 */
	public void addImpression( boolean notifyObserver, Impression impression )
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
	 * @param pid
	 */
	public PUPDictPacket getDictionary( int pid );
	
	/**
	 * Retrieves the specified impression.
	 * @param pid
	 */
	public Impression getImpression( int pid );
	
	/**
	 * Retrieves the specified image.
	 * @param pid
	 */
	public Img getImage( int pid );
	
	/**
	 * Retrieves the specified segment.
	 * @param pid
	 */
	public SegmentBase getSegment( int pid  );
		
	
	/**
	 * Called when a location has been retrieved.
	 * @param lon
	 * @param lat
	 */
	public void onLocationRetrieved( double lon, double lat ) 
	throws BiNuException; 
	
	
	/**
	 * Called on login, to save meta data.
	 * @param ltsThresholdId
	 * @param loadBalanceId
	 * @param ltsVersion
	 * @param preferredPort
	 * @param doReset
	 * @throws BiNuException
	 */
	public void onLoggedIn( int ltsThresholdId, long loadBalanceId, byte ltsVersion, int preferredPort, boolean doReset )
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
	 * Passes the count on to the meta store as the last session commit count.
	 */
	public void onConnected( int count );
	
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

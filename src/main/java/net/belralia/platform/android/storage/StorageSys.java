/*
 * Builds and runs the Android storage system. constructor() opens one database adapter and gives
 * it to the glyph, payload and LTS payload stores, while the session store keeps its data in
 * memory. startSystem() starts the adapter before the base system, and stopSystem() closes it only
 * when data is not kept.
 */
package net.belralia.platform.android.storage;

import net.belralia.client.AppParameters;
import net.belralia.client.IPlatformController;
import net.belralia.client.caching.BaseStorageSys;
import net.belralia.client.caching.IStorageSys;
import net.belralia.client.caching.IStorageSysObserver;
import net.belralia.platform.android.PlatformController;
import net.belralia.shared.BiNuException;

public class StorageSys extends BaseStorageSys implements IStorageSys
{
	private DatabaseAdapter	databaseAdapter;

// PUBLIC METHODS
	
	public StorageSys()
	{
		super();
	}
	
	public void constructor(String version,int threadPriority,long configFileDeviceId, IStorageSysObserver observer, IPlatformController platformController) throws BiNuException
	{
		PlatformController platformController_specific;
		
		// Open the database shared by the database backed stores.
		
		platformController_specific = (PlatformController)platformController;

		// platformController must be a PlatformController, because its Android context is needed
		// here and by the metastore; the adapter is opened before baseConstructor and before any
		// store is built.
		databaseAdapter = new DatabaseAdapter(platformController_specific.getContext());
		databaseAdapter.open();

		baseConstructor(threadPriority,platformController,observer);

		// Create a metastore manager.

		metaStore = new MetaStoreManager(version,configFileDeviceId,platformController_specific.getContext());

		// Create a glyph store manager.

		glyphStore = new GlyphStoreManager(this,AppParameters.MAX_GLYPH_STORE_SIZE,"BiNuGS",databaseAdapter);
		
		// Create a session store manager. This one keeps its data in memory only.

		sessionStore = new SessionStoreManagerRAMOnly(this,AppParameters.MAX_SESSION_STORE_SIZE_MEMORY_MODEL,"BiNuSS");

		// Create a payload store manager.

		payloadStore = new PayloadStoreManager(this,AppParameters.MAX_PAYLOAD_STORE_SIZE,"BiNuPS",databaseAdapter);

		// Create an LTS payload store manager.

		_LTSPayloadStore = new LTSPayloadStoreManager(this,AppParameters.LTS_MAX_PAYLOAD_STORE_SIZE,"BiNuPSLTS",databaseAdapter);
	}

	/**
	 * Each delete method casts the base-class field to the concrete type built in constructor()
	 * and returns whether that store's deleteAndRecreate succeeded.
	 */
	protected boolean deleteGlyphStore()
	{
		return(((GlyphStoreManager)glyphStore).deleteAndRecreate());
	}

	protected boolean deleteLTSStore()
	{
		return(((LTSPayloadStoreManager)_LTSPayloadStore).deleteAndRecreate());
	}

	protected boolean deletePayloadStore()
	{
		return(((PayloadStoreManager)payloadStore).deleteAndRecreate());
	}

	protected boolean deleteSessionStore()
	{
		return(((SessionStoreManagerRAMOnly)sessionStore).deleteAndRecreate());
	}
	
	/**
	 * The answer comes from the database adapter's session tables, not from the in-memory session
	 * store built in constructor().
	 */
	public boolean sessionStoreExists()
	{
		return(databaseAdapter.sessionTablesExist());
	}

	public void startSystem() throws BiNuException
	{
		databaseAdapter.start();
		super.startSystem();
	}
	
	public synchronized void stopSystem(boolean keepData)
	{
		// A state of 0 returns at once, so both the base stop and the adapter close are skipped;
		// with keepData true the adapter stays open for reuse.
		if(state == 0)
			return;

		super.stopSystem(keepData);

		if(keepData == false)
			databaseAdapter.close();
	}
}

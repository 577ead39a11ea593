/*
 * Runs a client session that sits between a server connection, a storage system and the host UI
 * observer. The constructor loads the storage and audio implementations by class name and builds
 * the comms system. initialise or resume then starts both, each server connection triggers a
 * login, and packets arriving through the observer callbacks are stored and passed on to the
 * observer. A volatile state value gates most callbacks: packets that arrive outside the running
 * state are dropped, and error reports are held back during a reset. Every access to
 * MainPool.backStack here is done while holding its lock.
 */
package net.belralia.client;

import net.belralia.client.caching.IStorageSys;
import net.belralia.client.caching.IStorageSysObserver;
import net.belralia.client.caching.MainCache;
import net.belralia.client.caching.MainPool;
import net.belralia.client.comms.CommsSys;
import net.belralia.client.comms.ICommSysObserver;
import net.belralia.client.comms.ICommsSys;
import net.belralia.client.comms.protocol.pup.PUPDictPacket;
import net.belralia.client.comms.protocol.pup.PUPPayloadPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ClientEnumerations;
import net.belralia.shared.ErrorCodes;

public class Engine implements ICommSysObserver, IStorageSysObserver, IEngine, ILocationRetrieverObserver, IAudioEngineObserver
{
	/**
	 * Engine states, kept in state; IDLE lasts from construction until initialise or resume.
	 */
	private static final int IDLE = 0;
	private static final int RUNNING = 1;
	private static final int RESETTING = 2;
	private static final int SHUTTING_DOWN = 3;
	
	/**
	 * Upper bound on the screen size reported to the server, so a 5000-pixel width is sent as
	 * 4096.
	 */
	private static final int MAX_DIMENSION = 4096;  
	
	/**
	 * Page ids, where -1 means none; requestedImpressionId is set by requestImpression and cleared
	 * by onImpressionPreNavigation.
	 */
	private int currentImpressionId, prevImpressionId, requestedImpressionId;
	/**
	 * Volatile so that a change made by one thread is seen by callbacks running on another thread,
	 * since those callbacks read it without locking.
	 */
	private volatile int state;
	/**
	 * False after initialise and true after resume; it is passed to login as withReset and to
	 * storage when the login reply arrives.
	 */
	private boolean clientIsReconnecting;
	private EnvironmentDesciptor env;
	private IAudioEngine audioEngine;
	private ICommsSys commsSys;
	private IStorageSys storageSys;
	private IEngineObserver observer;
	
	public Engine(IEngineObserver observer, EnvironmentDesciptor envDescriptor, IPlatformController platformController)
	{
		int newPort;
		
		try
		{ 
			env = envDescriptor;
			this.observer = observer;
		
			// create and store the storage system 
			try
			{
				// Storage is chosen at run time by class name; a missing class and any other
				// creation failure raise different error codes, which the outer catch then
				// absorbs.
				storageSys = (IStorageSys)Class.forName(env.storageImpl).newInstance();			
			}
			catch (ClassNotFoundException e)
			{
				throw new BiNuException(ErrorCodes.ERROR_STORAGE_IMPL_NOT_FOUND);
			}
			catch (Exception e)
			{
				throw new BiNuException(ErrorCodes.ERROR_STORAGE_IMPL_CREATION_FAILED);
			}
			// Storage must be set up here, before getPreferredPort reads from it.
			storageSys.constructor(env.getVersionString(), env.storagePriority, env.deviceIdFromConfigFile, this, platformController);
			this.state = Engine.IDLE;
			
			// get the port from storage, if possible, otherwise use the port specified in the application config file 
			newPort = storageSys.getPreferredPort();
			// For example, a config port of 80 and a stored port of 8080 give primary 8080 and
			// fallback 80; a stored 0, or a stored port equal to the config port, leaves both
			// config ports as they are.
			if (newPort != 0 && newPort != env.serverPort) 
			{
				// the preferred port has changed - make the newer port the primary, and the original port the fallback 
				int originalPort = env.serverPort; 
				env.serverPort = newPort;
				env.fallbackServerPort = originalPort;
			}
			
			// create the comms system - no synchs neccessary as client thread not yet running
			commsSys = new CommsSys(env.serverAddress, env.serverPort, env.fallbackServerPort, env.commsPriority, env.commsSocketImpl, this);
	
			// create and initialise the audio engine, if possible
			try
			{
				// Audio is optional: if loading fails, audioEngine stays null, and play and
				// onShutDownStarted check for that.
				audioEngine = (IAudioEngine)Class.forName(env.audioEngineImpl).newInstance();
			}
			catch (ClassNotFoundException e1) 
			{
				//TODO: log missing class
				//do nothing more ... 
			}
			catch (Exception e2)
			{
				//TODO: log exception
			}
			
		}
		catch (BiNuException be)
		{
			//TODO: set/write log message
		}
	}

	
	///////////////////////////////////////////////////////////////////
	// Helper Methods
	///////////////////////////////////////////////////////////////////

	private void login(boolean withReset) throws BiNuException
	{
		long deviceId, lastLocLong, lastLocLat;
		int glyphCount = 0;
		boolean firstRenderAchieved;
		long[] lastKnownLoc;
		short initImpressionId;
		
		// A stored id of 0 falls back to the id from the config file.
		deviceId = storageSys.getDeviceId();
		if (deviceId == 0) 
		{
			deviceId = storageSys.getConfigFileDeviceId();
		}
		
		// Element 0 of the stored location is used as longitude and element 1 as latitude.
		lastKnownLoc = storageSys.getLastKnownLocation();
		lastLocLong = lastKnownLoc[0];
		lastLocLat = lastKnownLoc[1];
		
		firstRenderAchieved = storageSys.lastSessionFirstRenderAchieved();
		
		// A reset login reports the glyphs now in the memory cache, while a fresh login reports
		// the count persisted from the last session and also records it in Statistics.
		if (withReset)
		{
			glyphCount = MainCache.getGlyphCacheSize();
		}
		else
		{
			glyphCount = storageSys.getLastSessionPersistedGlyphCount();
			Statistics.numberGlyphsLoadedFromFlash=glyphCount;
		}	
		
		// The value sent in the login is the opposite of the stored flag.
		firstRenderAchieved = !firstRenderAchieved;
		
		// log in to the server using the comms system
		env.screenWidth = observer.getViewWidth();
		// Width and height are read from the observer at each login and capped at MAX_DIMENSION
		// before they are sent.
		if (env.screenWidth > Engine.MAX_DIMENSION)	env.screenWidth = Engine.MAX_DIMENSION;
		env.screenHeight = observer.getViewHeight();
		if (env.screenHeight > Engine.MAX_DIMENSION) env.screenHeight = Engine.MAX_DIMENSION;
		
		// Only a reset login with a current page sends that page's id, narrowed to a short;
		// otherwise 0 is sent.
		if (withReset && currentImpressionId != -1)
		{
			initImpressionId = (short) currentImpressionId;
		}
		else
		{
			initImpressionId = 0;
		}
		
		observer.onLoginStarted();
		
		// withReset is passed twice, once negated and once as it is, in separate positions of the
		// login message.
		commsSys.sendLogin(env.serverAddress, deviceId, this.storageSys.getLoadBalanceId(), env.applicationId, 
				!withReset, env.screenWidth, env.screenHeight, glyphCount, env.supportsJPEG, 
				firstRenderAchieved, env.getCoreMajorVersion(), env.getCoreMinorVersion(), env.getCoreBuildVersion(), 
				this.storageSys.getLTSVersion(), this.storageSys.getLTSThresholdId(),  
				env.timeZoneId, env.timeZoneOffset, System.currentTimeMillis(), 
				env.platformIdentity, env.homePageUrl, env.startPageUrl, 
				env.supportsLocation, withReset, env.supportedAudioTypes, lastLocLong, lastLocLat, 
				env.hasJAD, env.suppliedUserAgent, env.downloadSource, initImpressionId, env.hasLocalFileAccess,env.supportedVideoTypes);
	}
	
	private void sendStatus(int statusCode)
	{
		// Sending is skipped entirely when the config disables status; any Throwable while taking
		// the snapshot or sending it is swallowed, so callers never see a status failure.
		if (env.sendStatus)
		{
			try
			{
				long[] status = storageSys.getStorageSnapshot();
				commsSys.sendStatus(statusCode, status);
			}
			catch (Throwable t)
			{
				//TODO: log error
			} 
		}
	}


	///////////////////////////////////////////////////////////////////
	// ICommsSysObserver methods 
	///////////////////////////////////////////////////////////////////

	public void audioPayloadReceived(PUPPayloadPacket payload) throws BiNuException
	{
		if (state == Engine.RUNNING)
		{
			// The payload is stored before the observer hears of it, so the observer can fetch it
			// by id.
			storageSys.addPayload(payload);
			observer.payloadReceived(payload);
		}
	}

	public void backStackReceived() throws BiNuException
	{
		if (state == Engine.RUNNING)
		{
			int backStackImpressionId, nextId = 0;
			boolean onCurrentPage;
			
			// Under the lock, an empty stack is marked invalid and leaves nextId at 0; otherwise
			// the stack is marked valid and its first id is popped.
			synchronized (MainPool.backStack)
			{
				backStackImpressionId = MainPool.backStack.iImpressionId;
									
				if (MainPool.backStack.iBackStack.getSize() == 0)
				{
					MainPool.backStack.isValid = false;
				}
				else
				{
					MainPool.backStack.isValid = true;
					nextId = MainPool.backStack.iBackStack.popId();
				}
				// True only when the stack belongs to the page now shown and holds at least one
				// id.
				onCurrentPage = (backStackImpressionId == currentImpressionId && MainPool.backStack.isValid);
			}
			
			// The observer is called after the lock is released.
			observer.onBackStackReceived(nextId, onCurrentPage);			
		}
	}

	public void captureStatistics()
	{
		try
		{
			// Two branches: if the last stats were already sent, a combined snapshot is saved to
			// storage; otherwise the stored last-session stats are merged into the raw table and
			// sent. All Throwables are swallowed.
			if (state!=SHUTTING_DOWN)
			{
				//check if last session statistics have been sent to server
				if (storageSys.haveSentLastStats())
				{
					//combine current session statistics and update values for storage size
					int[][] stats = statisticsSnapshot();
					
					//send new combined set to storage system
					if (storageSys.saveStatistics(stats))
					{
						//this will ensure that combined stats are sent to server when client thread can work with them
					}
				}
				else
				{
					//check if statistics are update with facility to assume requested
					int[][] stats=Statistics.getRawSet();
					
					//get stats from storage and update current session stats to prevent duplicate counting of accrued engagement 
					if (storageSys.getLastSessionStats(stats))
					{
						// The table is sent only when getLastSessionStats returns true, but
						// onStatisticsSent is called either way.
						commsSys.sendStatistics(stats);
					}
					storageSys.onStatisticsSent();
				}
			}
		}
		catch (Throwable t) {} 

	}

	public void commsExceptionRaised(Exception e)
	{
		// Comms errors are held back only while resetting; storage errors are also held back
		// during shutdown.
		if (state != Engine.RESETTING) observer.handleException(e);
	}

	public void commsExceptionRaised(BiNuException be)
	{
		if (state != Engine.RESETTING) observer.handleException(be);
	}
	
	public void commsSysOutOfMemory(OutOfMemoryError oome)
	{
		if (state != Engine.RESETTING) observer.handleOutOfMemory(oome);
	}
	
	public synchronized void completeSystemReset()
	{	
		// Back to RUNNING before storage and comms finish their reset, so callbacks they raise are
		// not dropped.
		state = Engine.RUNNING;
		storageSys.completeSystemReset();
		commsSys.completeSystemReset();
	}

	public void connectedToServer(int port, boolean usingFallbackPort)
	{
		try
		{
			// Storage records the port in use before the observer is told and login starts; a
			// BiNuException from login goes to the observer rather than to the comms caller.
			storageSys.onConnected(port);
			this.observer.onConnectedToServer();
			
			// log in to the server
			this.login(clientIsReconnecting);
		}
		catch (BiNuException be)
		{
			this.observer.handleException(be);
		}
	}

	public void disconnectedFromServer()
	{
	}
	
	public void dictionaryReceived(PUPDictPacket dict) throws BiNuException
	{
		if (state == Engine.RUNNING)
		{
			storageSys.addDictionary(dict);
			observer.onDictionaryReceived(dict.iId);		
		}
	}
	
	public synchronized void endSystemReset(int resetAction, int resetReason) throws BiNuException
	{
		// Closes the reset sequence: the server is told of the reset first, then a post-reset
		// status is sent.
		commsSys.sendResetNotification(resetAction, resetReason);
		sendStatus(ClientEnumerations.STATUS_RSN_POST_RESET);		
	}
	
	public int getCurrentImpressionId()
	{
		return currentImpressionId;
	}
	
	public long getDeviceId()
	{
		return storageSys.getDeviceId();
	}
	
	public PUPDictPacket getDictionary(int dictId)
	{
		return storageSys.getDictionary(dictId);
	}	

	public Img getImage(int imageId)
	{
		return storageSys.getImage(imageId);
	}

	public Impression getImpression(int impressionId)
	{
		return storageSys.getImpression(impressionId);
	}

	public int getNextImpressionIdFromBackStack()
	{
		// Pops one id per call while the stack is valid; when the stack runs out it is marked
		// invalid. Returns -1 when not running, when the stack is invalid, or when it has just
		// emptied.
		if (state == Engine.RUNNING)
		{
			synchronized (MainPool.backStack)
			{
				if (MainPool.backStack.isValid)
				{
					if (MainPool.backStack.iBackStack.getSize() > 0)
					{
						return MainPool.backStack.iBackStack.popId();
					}
					else
					{
						MainPool.backStack.isValid = false;
					}
				}
			}
		}
		
		return -1;
	}
	
	public PUPPayloadPacket getPayload(int payloadId)
	{
		return storageSys.getPayload(payloadId);
	}
	
	public int getPreviousImpressionId()
	{
		return prevImpressionId;
	}
	
	public int getRequestedImpressionId()
	{
		return requestedImpressionId;
	}

	public SegmentBase getSegment(int segId)
	{
		return storageSys.getSegment(segId);
	}

	public void glyphReceived(PUPRawPacket glyph) throws BiNuException
	{
		if (state == Engine.RUNNING)
		{
			// Every glyph that arrives is counted, but the observer is told only when
			// MainCache.addGlyph returns true.
			Statistics.numberGlyphsReceived++;
			
			if (MainCache.addGlyph(glyph.iId, glyph))
			{
				observer.onGlyphReceived(glyph.iId);
			}
		}
	}
	
	public boolean hasTouchScreen()
	{
		return env.hasTouchScreen;
	}

	public void imageReceived(PUPPayloadPacket imageData) throws BiNuException
	{
		if (state == Engine.RUNNING)
		{
			// Counted, stored, then given to the observer, in the same order as other payloads.
			Statistics.numberImagesReceived++;
			
			storageSys.addPayload(imageData);
			observer.imageReceived(imageData);
		}
	}
	
	public void impressionPushReceived(int impressionId, int textLength, String text) throws BiNuException
	{
		if (state == Engine.RUNNING)
		{
			// A push counts as activity and resets the activity timer before the observer shows
			// it.
			Statistics.resetActivityTime();
			observer.onImpressionPush(impressionId, text);
		}
	}

	public void impressionReceived(Impression impression) throws BiNuException
	{
		if (state == Engine.RUNNING)
		{
			Statistics.numberPagesReceived++;
			
			boolean isExpected, isRequested, isCurrent;
			
			// Matches the incoming page against both tracked ids; it can match neither, one, or
			// both.
			isRequested = (impression.iId == requestedImpressionId);
			isCurrent = (impression.iId == currentImpressionId);

			// An update to the page on screen keeps the logical index of the stored copy it
			// replaces.
			if (isCurrent) //if impression during completion is update (significant change)  
			{
				Impression oldImpression = storageSys.getImpression(currentImpressionId);
				
				if (oldImpression!=null)
				{
					impression.iLogicalIndex=oldImpression.iLogicalIndex;
				}
			}
			
			// a page is expected if it is either the requested or the current one
			isExpected = (isRequested || isCurrent);  
			
			// Pages that match neither id are still stored, but flagged as not expected, and the
			// observer is not told.
			storageSys.addImpression(isExpected, impression);
				
			// If a page matches both ids, the current-page update wins. Example: requested 7 and
			// current 5; page 7 leads to onRequestedImpressionReceived, while page 9 is only
			// stored.
			if (isCurrent)
			{
				Statistics.resetActivityTime();
				observer.onCurrentImpressionUpdated();
			}
			else if (isRequested)
			{
				observer.onRequestedImpressionReceived(impression.iIsBackRequest);
			}
		}
	}

	public void initialise() throws BiNuException
	{
		// A fresh start clears every page id and both shared pools; resume skips this step.
		prevImpressionId = -1;
		currentImpressionId = -1;
		requestedImpressionId=-1;
		this.clientIsReconnecting = false;

		MainPool.initialise();
		MainCache.initialise();
		
		// RUNNING is set before storage and comms start, so callbacks raised during startup pass
		// the running checks.
		this.state = Engine.RUNNING;
		
		storageSys.initialiseSystem(this.clientIsReconnecting);
		commsSys.startSystem();		
	}

	public void locationRequestReceived() throws BiNuException
	{
		
		if (state == Engine.RUNNING)
		{
			if (env.supportsLocation)
			{
				try
				{
					// A new retriever is built for each request; a failure to load it is ignored,
					// and the result comes back through onLocationRetrieved.
					ILocationRetriever locationRetriever = (ILocationRetriever)Class.forName(env.locationRetrieverImpl).newInstance();
					if( locationRetriever != null)
						locationRetriever.getLocation(this);
				}
				catch (ClassNotFoundException e)
				{
					
				}
				catch (Exception e)
				{
					
				}
			}
		}
	}

	public void logCommsMessage(String message)
	{
		//TODO: log comms message
	}
	
	public void logStorageMessage(String message)
	{
		//TODO: log storage message
	}

	public void loginReplyReceived(int result, int resetType, long loadBalanceId, int initialImpressionId, byte ltsVersion, int ltsThreshold)
	{
		try
		{
			// A result of 0 means the login was refused; the exception is caught below and passed
			// to the observer.
			if (result == 0)
			{
				throw new BiNuException(ErrorCodes.ERROR_GENERAL, "Sorry - the server could not log you in");
			}
			
			// set the resetType, latest loadBalanceId received, ltsVersion, ltsThresholdId and startWithReset in storage and start the system
			storageSys.onLoggedIn(resetType, loadBalanceId, ltsVersion, ltsThreshold, this.clientIsReconnecting);
			// Storage records the login details and starts before the observer gets the initial
			// page id.
			storageSys.startSystem();
					
			// start the system and inform the environment
			observer.loginReplyReceived(initialImpressionId, result);
		}
		catch (BiNuException be)
		{
			// not successfully authenticated - inform the environment
			observer.handleException(be);
		}		
	}

	public void newParameterValueReceived(int paramId, int paramValue) throws BiNuException
	{
		if (state == Engine.RUNNING)
		{
			// Storage is told only when setParameter returns true.
			if (AppParameters.setParameter(paramId, paramValue))
			{
				storageSys.onParameterChanged();
			}
		}
	}

	public void onClientStateChanged(int newState)
	{
		storageSys.onAppStateChanged(newState);
	}

	public void onConnectAttemptStarted()
	{
		this.observer.onConnectAttemptStarted();
	}

	public void onFirstRenderAchieved()
	{
		//flag that the first render has been achieved this session
		storageSys.onFirstRenderAchieved();
	}
	
	public void onImpressionPostNavigation(boolean isBackRequest) throws BiNuException
	{
		//inform the server that we are ready to display the received page
		if (state !=  Engine.SHUTTING_DOWN) commsSys.sendImpressionNavigationNotification(currentImpressionId, isBackRequest);
	}

	public void onImpressionPreNavigation(int impressionId, boolean isBackRequest)
	{
		//reset the MainPool as the impression is moving
		if (!isBackRequest)
		{
			synchronized (MainPool.backStack)
			{
				MainPool.backStack.isValid = false;
			}
		}
		
		//reset requested Impression Id - no other impression can be requested, until the current one is completely retrieved
		requestedImpressionId=-1;
		
		// For example, with current 5, moving to 7 gives previous 5, current 7 and requested -1.
		this.prevImpressionId = this.currentImpressionId;
		this.currentImpressionId = impressionId;
	}

	public void onLTSReset()
	{
		try
		{
			// A failure to send is dropped here.
			this.commsSys.sendLTSResetNotification();
		}
		catch (BiNuException be)
		{
			//do nothing - the exception will be handled correctly elsewhere
		}
	}

	public void onLocationRetrievalError(int errorCode, String description)
	{
		//TODO: implement proper error handling
	}

	public void onLocationRetrieved(double latitude, double longitude) throws BiNuException
	{
		// inform the storage and comms system - the comms system is responsible for converting the location into a string
		this.storageSys.onLocationRetrieved(latitude, longitude);
		this.commsSys.sendLocationInfo(latitude, longitude);
	}

	public void onShutDownCompleted() throws BiNuException
	{
		this.storageSys.onShutDownCompleted();
	}

	public void onShutDownStarted() throws BiNuException
	{
		// SHUTTING_DOWN is set first, so the request and send methods that check it stop sending.
		state = Engine.SHUTTING_DOWN;
		
		if (audioEngine!=null)
		{
			audioEngine.stop();
		}
	}
	
	public void parameterQueryReceived(int paramId) throws BiNuException
	{
		if (state == Engine.RUNNING)
		{
			int paramValue = AppParameters.getParameter(paramId);
			// A value of -1 from getParameter gets no reply.
			if (paramValue != -1)
			{
				commsSys.sendParameter(paramId, paramValue);
			}
		}
	}
	
	public void pingReplyReceived(int pingId) throws BiNuException
	{
		// Unlike most callbacks, ping replies are passed on whatever the state.
		observer.onPingReplyReceived(pingId);
	}
	
	public void play(PUPPayloadPacket audioPayload) throws BiNuException 
	{
		if (state == Engine.RUNNING && audioEngine != null)
		{
			audioEngine.play(audioPayload, this);
		}
	}
	
	public void requestBackStack() throws BiNuException
	{
		commsSys.sendBackStackRequest(getCurrentImpressionId());
	}

	public void requestDictionaries(int count, short[] dictIds) throws BiNuException
	{
		if (state != Engine.SHUTTING_DOWN)
		{
			//send request for dictionaries to comms sys
			commsSys.sendDictionaryRequests(count, dictIds);
		}
	}

	public void requestGlyphs(int count, short[] glyphIds) throws BiNuException
	{
		if (state != Engine.SHUTTING_DOWN)
		{
			commsSys.sendGlyphRequests(count, glyphIds);
		}
	}

	public void requestImpression(int impressionId, boolean isBackRequest) throws BiNuException
	{
		// Not gated by state; the id is recorded before sending so impressionReceived can match
		// the reply.
		requestedImpressionId = impressionId;
		commsSys.sendImpressionRequest(requestedImpressionId, isBackRequest);
		Statistics.numberPagesRequested++;
	}
	
	public void requestPayloads(int count, short[] payloadIds) throws BiNuException
	{
		if (state != Engine.SHUTTING_DOWN)
		{
			commsSys.sendPayloadRequests(count, payloadIds);
		}

	}

	public void requestSegments(int count, short[] segIds) throws BiNuException
	{
		if (state != Engine.SHUTTING_DOWN)
		{
			commsSys.sendSegmentRequests(count, segIds);
		}
	}

	public void resetAcknowledgementReceived() throws BiNuException
	{
		if (state == Engine.RESETTING) observer.onResetAcknowledgementReceived();
	}
	
	public void resetCommandReceived(int resetAction) throws BiNuException
	{
		if (state == Engine.RUNNING)
		{
			//only accept valid reset codes and update statistics
			if (resetAction>=ClientEnumerations.RESET_ACTION_ALL && resetAction<=ClientEnumerations.RESET_ACTION_SESSION_AND_GLYPH )
			{
				Statistics.numberServerResets++;
				observer.onResetCommandReceived(resetAction);
			}
			//otherwise ignore invalid reset code
		}
	}

	public void resume() throws BiNuException
	{
		// Unlike initialise, page ids and pools are kept, and the reconnect flag makes the next
		// login a reset login.
		this.state = Engine.RUNNING;
		this.clientIsReconnecting = true;
		
		storageSys.initialiseSystem(this.clientIsReconnecting);
		commsSys.startSystem();
	}

	public void segmentReceived(SegmentBase segment) throws BiNuException
	{
		if (state == Engine.RUNNING)
		{
			storageSys.addSegment(segment);
			observer.segmentReceived(segment);
		}
	}

	public void sendBrowserNavigationNotification(int segmentId) throws BiNuException
	{
		if (state != Engine.SHUTTING_DOWN) commsSys.sendBrowserNavigationNotification(segmentId);
	}

	public void sendErrorNotification(int errorCode, String errorMessage, String errorDetail)
	{
		this.commsSys.sendErrorNotification(errorCode, errorMessage, errorDetail);
	}

	public void sendLogout() throws BiNuException
	{
		this.commsSys.sendLogout();
	}
	
	public void sendPingRequest(int sequenceId) throws BiNuException
	{
		if (state != Engine.SHUTTING_DOWN) commsSys.sendPingRequest(sequenceId);
	}

	public void sendPopupNavigationNotification(int popupId) throws BiNuException 
	{
		if (state != Engine.SHUTTING_DOWN) commsSys.sendPopupNavigationNotification(popupId);
	}
	
	public synchronized void sendStatusUpdate() 
	{
		sendStatus(ClientEnumerations.STATUS_RSN_UPDATE);
	}
	
	public void shutDownCommsSys() throws BiNuException
	{
		this.commsSys.stopSystem();
	}
		
	public void shutDownStorageSys(boolean preserveState) throws BiNuException
	{
		this.storageSys.stopSystem(preserveState);
	}

	public void sizeChanged(int width, int height) throws BiNuException
	{
		//only update the screen properties if they differ from the ones stored in the environment
		if (state != Engine.SHUTTING_DOWN && (env.screenWidth != width || env.screenHeight != height))
		{
			if (width > Engine.MAX_DIMENSION)
				env.screenWidth = Engine.MAX_DIMENSION;
			else
				env.screenWidth = width;

			if (height > Engine.MAX_DIMENSION)
				env.screenHeight = Engine.MAX_DIMENSION;
			else
				env.screenHeight = height;
			
			commsSys.sendSizeChangedNotification(env.screenWidth, env.screenHeight);
		}
	}

	public synchronized void startSystemReset(int resetAction, int resetReason) throws BiNuException
	{
		//reset current and requested impression identifiers as they have been cleared by reset
		prevImpressionId = -1;
		currentImpressionId= -1;
		requestedImpressionId= -1;
		
		//send message that reset has been requested
		sendStatus(ClientEnumerations.STATUS_RSN_PRE_RESET);
	
		//perform requested reset
		commsSys.startSystemReset(resetAction, resetReason);
		System.gc();
		storageSys.startSystemReset(resetAction);
		System.gc();
	}
	
	/**
	 * The statistics table refreshed with the storage sizes and the glyph cache size.
	 */
	private int[][] statisticsSnapshot() throws BiNuException
	{
		// Storage sizes are long values narrowed to int before they go into the table.
		return Statistics.getStatisticsSnapshot((int)storageSys.getMainStoreCurrentSize(),(int)storageSys.getMainStoreSpaceAvailable(),(int)storageSys.getSessionStoreCurrentSize(),(int)storageSys.getSessionStoreSpaceAvailable(),MainCache.getGlyphCacheSize());
	}

	/**
	 * Answers with the queried statistic's row of the statistics table; an unknown id gets no
	 * answer.
	 */
	public void statisticQueryReceived(int queryId) throws BiNuException
	{
		if (state == Engine.RUNNING)
		{
			// Column 0 of each row is its id; each matching row is sent as its own one-row table.
			int[][] stats = statisticsSnapshot();
			for (int i = 0; i < stats.length; i++)
			{
				if (stats[i][0] == queryId)
				{
					commsSys.sendStatistics(new int[][] { stats[i] });
				}
			}
		}
	}
	
	public void statusRequestReceived() throws BiNuException
	{
		// send status update to server (if possible), only if status command has been received from server
		if (state==Engine.RUNNING)  sendStatus(ClientEnumerations.STATUS_RSN_SERVER_COMMAND);		
	}
	
	public void storageExceptionRaised(Exception e)
	{
		// Storage errors are held back during both reset and shutdown.
		if (state != Engine.RESETTING && state != Engine.SHUTTING_DOWN) observer.handleException(e);
	}

	public void storageExceptionRaised(BiNuException be)
	{
		if (state != Engine.RESETTING && state != Engine.SHUTTING_DOWN) observer.handleException(be);
	}
	
	public void storageSysInitialised()
	{
		observer.onEngineInitialisationCompleted();
	}
	
	public void storageSysOutOfMemory(OutOfMemoryError oome)
	{
		// Out-of-memory reports use the same gating as storage errors.
		if (state != Engine.RESETTING && state != Engine.SHUTTING_DOWN) observer.handleOutOfMemory(oome);
	}
	
	public void submitTextEntry(int entryId, boolean submitted, byte[] fieldTypes, String[] values) throws BiNuException
	{
		// Field types and values are passed to comms without checks here.
		if (state != Engine.SHUTTING_DOWN) commsSys.sendTextEntrySubmission(entryId, submitted, fieldTypes, values);
	}

	public void textPayloadReceived(PUPPayloadPacket textData) throws BiNuException
	{
		if (state == Engine.RUNNING)
		{
			storageSys.addPayload(textData);
			observer.payloadReceived(textData);
		}
	}
	
	public synchronized void tripReset()
	{
		// RESETTING is set before comms and storage trip, so error callbacks they raise are held
		// back and data callbacks are dropped.
		state = Engine.RESETTING;
		commsSys.tripReset();
		storageSys.tripReset();
	}
}

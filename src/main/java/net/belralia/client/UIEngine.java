package net.belralia.client;

import net.belralia.client.comms.protocol.pup.PUPPayloadPacket;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ClientEnumerations;

public class UIEngine implements Runnable
{
	// State of the Engine
	private static final int IDLE = 0;
	private static final int RUNNING = 1;
	private static final int RESETTING = 2;

	// The period in milliseconds at which the worker thread polls for outstanding requests
	public static final int UI_WORKER_PERIOD = 500;
	
	// UI States
	public static final int UI_STATE_NONE = 0;
	public static final int UI_STATE_CONNECTING = 1;
	public static final int UI_STATE_RECONNECTING = 2;
	public static final int UI_STATE_INITIALISING = 3;
	public static final int UI_STATE_LOADING_IMPRESSION = 4;
	public static final int UI_STATE_DISPLAYING_IMPRESSION = 5;
	public static final int UI_STATE_SELECTION_CHANGED = 6;
	public static final int UI_STATE_REQUEST_FAILED = 7;
	public static final int UI_STATE_RESETTING = 8;
	public static final int UI_STATE_INVALID_ORIENTATION = 9;
	public static final int UI_STATE_DISPLAYING_ERROR = 10;
	
	// Worker thread variables
	private volatile Thread workerThread;
	private int workerThreadPriority;
	private volatile boolean workerThreadStopped;
	/** Set with each notify of the worker, cleared when it wakes; guarded by this. */
	private boolean requestSignalled;
	
	// Queue of requests for the worker thread to process
	private ADTQueue inflationQueue;
	
	// Internal components
	private IEngine engine;
	private EventMapper eventMapper;
	private ImpressionManager impressionManager;
	private Controller controller;
	private IMainCanvas mainCanvas;
	private IPlatformController platformController;
	
	// The state of the Engine
	private volatile int state;
	
	// The UI state of the Engine
	private volatile int uiState;
	
	private boolean isFirstPaint;
	private boolean showingTextEntry;
	private boolean sessionFirstRenderAchieved;
	
	// Recycled to receive the number of outstanding requests of each resource type
	private int[] requestLength;
	
	private int shutDownErrorCode;
	private boolean impressionFullRenderCompleted;
	
	public UIEngine(Controller controller, IEngine engine, IMainCanvas mainCanvas, IPlatformController platformController, int workerThreadPriority)
	{
		this.controller = controller;
		this.engine = engine;
		this.mainCanvas = mainCanvas;
		this.platformController = platformController;

		this.impressionManager = new ImpressionManager(engine, this);
		this.eventMapper = new EventMapper(controller, this.impressionManager, platformController, engine, this);

		this.mainCanvas.completeConstruction(this, this.eventMapper, this.impressionManager);

		this.workerThreadPriority = workerThreadPriority;
		this.workerThreadStopped = true;
		
		this.requestLength = new int[1];

		// No need to synchronise on object creation
		this.inflationQueue = new ADTQueue(AppParameters.MAX_IMAGE_INFLATION_REQUESTS);

		this.isFirstPaint = true;
		this.uiState = UI_STATE_NONE;
		this.state = IDLE;
	}

	/**
	 * Inflation requests are counted under the queue's own lock, the same lock used when images
	 * are queued and drained.
	 */
	private boolean hasOutstandingInflationRequests()
	{
		synchronized (this.inflationQueue)
		{
			return !(this.inflationQueue.getSize() == 0);		
		}	
	}

	/**
	 * Returns true when any of the four resource types has an outstanding request. The count of
	 * each type arrives in requestLength[0], so the reads are taken one after another under the
	 * impressionManager lock.
	 */
	private boolean hasOutstandingResourceRequests()
	{
		boolean rc;
		synchronized (this.impressionManager)
		{
			this.impressionManager.getSegmentRequests(this.requestLength);
			int segmentCount = this.requestLength[0];
			this.impressionManager.getDictionaryRequests(this.requestLength);
			int dictionaryCount = this.requestLength[0];
			this.impressionManager.getPayloadRequests(this.requestLength);
			int payloadCount = this.requestLength[0];
			this.impressionManager.getGlyphRequests(this.requestLength);
			int glyphCount = this.requestLength[0];	
			rc = (segmentCount > 0 || dictionaryCount > 0 || payloadCount > 0 || glyphCount > 0);
		}
		return rc;
	}

	/**
	 * Switches to the error state and shows the error message with the quit instruction.
	 * 
	 * @param errorCode
	 */
	private void moveToErrorState(int errorCode)
	{
		// The error state is entered only once, so a later error cannot replace the code reported
		// at shutdown.
		if (this.uiState != UI_STATE_DISPLAYING_ERROR)
		{
			this.uiState = UI_STATE_DISPLAYING_ERROR;
			this.shutDownErrorCode = errorCode;
			StringBuffer sb = new StringBuffer();
			String body = this.platformController.getStringResource(errorCode - 600);
			// When the message resource is missing, the error screen is shown with an empty message.
			if (body != null)
			{
				sb.append(body);
				sb.append(" ");
				if (this.engine.hasTouchScreen())
				{
					sb.append(this.platformController.getStringResource(ClientEnumerations.RESOURCE_ERROR_MESSAGE_TOUCH_4_HELP));
				}
				else
				{
					sb.append(this.platformController.getStringResource(ClientEnumerations.RESOURCE_ERROR_MESSAGE_KEY_4_HELP));
				}	
			}
			this.mainCanvas.onErrorCondition(sb.toString());
		}
	}
	
	/**
	 * Images are dequeued and inflated while the queue lock is held. The canvas is told only
	 * afterwards, outside the lock, and only when at least one image inflated. Images that are
	 * null or fail to inflate leave trailing null slots in imageSet.
	 */
	private void processInflationRequests() throws OutOfMemoryError, BiNuException
	{
		int count = 0;
		Img[] imageSet = null;

		synchronized (this.inflationQueue)
		{
			int n = this.inflationQueue.getSize();
			if (n != 0)
			{
				imageSet = new Img[n];
				while (!this.inflationQueue.isEmpty())
				{
					Img nextImage = (Img)this.inflationQueue.dequeueObject();
					if ((nextImage != null) && (nextImage.inflate()))
					{
						imageSet[count] = nextImage;
						count++;
					}
				}
			}
		}
		
		if ((imageSet != null) && (count > 0))
		{
			this.mainCanvas.imageInflationCompleted(imageSet);
		}
	}

	/**
	 * Outstanding requests of each type are fetched and passed to the engine while the
	 * impressionManager lock is held. A type is sent only when its count is non-zero.
	 */
	private void processResourceRequests() throws OutOfMemoryError, BiNuException
	{
		synchronized (this.impressionManager)
		{
			short[] segmentRequests = this.impressionManager.getSegmentRequests(this.requestLength);
			int segmentCount = this.requestLength[0];
			if (segmentCount != 0)
			{
				Statistics.numberResourceRequests += segmentCount;
				this.engine.requestSegments(segmentCount, segmentRequests);
			}
			short[] dictionaryRequests = this.impressionManager.getDictionaryRequests(this.requestLength);
			int dictionaryCount = this.requestLength[0];
			if (dictionaryCount != 0)
			{
				Statistics.numberResourceRequests += dictionaryCount;
				this.engine.requestDictionaries(dictionaryCount, dictionaryRequests);
			}
			short[] payloadRequests = this.impressionManager.getPayloadRequests(this.requestLength);
			int payloadCount = this.requestLength[0];
			if (payloadCount != 0)
			{
				Statistics.numberResourceRequests += payloadCount;
				this.engine.requestPayloads(payloadCount, payloadRequests);
			}
			short[] glyphRequests = this.impressionManager.getGlyphRequests(this.requestLength);
			int glyphCount = this.requestLength[0];
			if (glyphCount != 0)
			{
				Statistics.numberResourceRequests += glyphCount;
				this.engine.requestGlyphs(glyphCount, glyphRequests);
			}
		}
	}

	private void resetInflationQueue()
	{
		synchronized (this.inflationQueue)
		{
			this.inflationQueue.reset();
		}
	}
	
	private void startWorkerThread()
	{
		// A new worker is created only when the previous one has been marked stopped, so repeated
		// initialise or resume calls never start two workers.
		if (this.workerThreadStopped)
		{
			this.workerThreadStopped = false;
			this.workerThread = new Thread(this, "WorkerThread");
			this.workerThread.setPriority(this.workerThreadPriority);
			this.workerThread.start();	
		}
	}
	
	/**
	 * The stop flag is set before the interrupt, so the worker sees it when it wakes from sleep or
	 * wait and leaves its loop.
	 */
	private void stopWorkerThread()
	{
		this.workerThreadStopped = true;	
		
		try
		{
			if (this.workerThread != null)
			{
				this.workerThread.interrupt();
			}		
		}
		catch (Exception e)
		{
			// ignore
		}
		finally
		{
			this.workerThread = null;
		}
	}

	/**
	 * Queues an image for inflation and wakes the worker thread.
	 * 
	 * @param priority
	 * @param image
	 * @throws BiNuException
	 */
	public synchronized void addInflationRequest(int priority, Img image) throws BiNuException
	{
		synchronized (this.inflationQueue)
		{
			this.inflationQueue.enqueue(priority, -1, image);
		}
		this.requestSignalled = true;
		notify();
	}

	/**
	 * Takes effect only while resetting and returns the engine to RUNNING.
	 */
	public synchronized void completeReset()
	{
		if (this.state == RESETTING)
		{
			// Reset and Stopped
			this.state = RUNNING;		
		}
	}
	
	/**
	 * Shows text entry for the first segment of the impression.
	 * 
	 * @param impression
	 * @return
	 */
	public boolean displayTextEntry(Impression impression) throws BiNuException
	{
		// The UI state is set even when the request is swallowed or fails.
		this.uiState = UI_STATE_DISPLAYING_IMPRESSION;
		if (this.showingTextEntry)
		{
			// We are already in a position to deal with this event. Swallow without further action
			return true;
		}
		else
		{
			// Set the state to show text entry is pending
			this.showingTextEntry = true;	
		}

		// Update statistics
		Statistics.numberPagesNavigatedTo++;
		
		// Determine the segment to display for text entry
		int[] segmentList = impression.getSegmentInfo();
		// The segment id is taken from index 1 of the list, which holds the first segment's id,
		// because entries come in groups of five starting with the context.
		if (segmentList.length == 0)
		{
			this.showingTextEntry = false;
			return false;
		}
		int segmentId = segmentList[1];
		SegmentBase segment = this.impressionManager.getSegment(segmentId);
		if (segment == null)
		{
			this.showingTextEntry = false;
			return false;
		}
		else if (!(segment instanceof TextEntrySegment))
		{
			this.showingTextEntry = false;
			return false;
		}
		else
		{
			TextEntrySegment textEntrySegment = (TextEntrySegment)segment;
			// Tell the mobile to display text entry
			boolean res = this.platformController.showTextEntry(impression.iId, textEntrySegment);
			this.showingTextEntry = res;
			this.mainCanvas.stopLoadingAnimation();
			return res;		
		}
	}
	
	public synchronized void endReset()
	{
		if (this.state == RESETTING)
		{
		}
	}

	public EventMapper getEventMapper() 
	{
		return this.eventMapper;
	}

	public int getState()
	{
		return this.state;
	}

	public int getUIState()
	{
		return this.uiState;
	}
	
	public int getViewHeight()
	{
		return this.mainCanvas.getHeight();	
	}

	public int getViewWidth()
	{
		return this.mainCanvas.getWidth();	
	}

	public boolean inTouchArea(int x, int y)
	{
		return this.eventMapper.inTouchArea(x, y);
	}
	
	public synchronized void initialise()
	{
		this.state = RUNNING;
		this.uiState = UI_STATE_CONNECTING;
		this.sessionFirstRenderAchieved = false;
		this.impressionFullRenderCompleted = false;
		
		// Initialise the main canvas as it is now ready for drawing
		this.mainCanvas.initialise(this.controller, this.engine);
		
		// Create the worker thread and start it up
		startWorkerThread();
	}

	public boolean isDisplayingError()
	{
		return this.uiState == UI_STATE_DISPLAYING_ERROR;
	}
	
	public boolean isFirstPaint()
	{
		return this.isFirstPaint;
	}

	public boolean isImpressionFullyRendered()
	{
		return this.impressionFullRenderCompleted;
	}

	public boolean isResetting()
	{
		return this.state == RESETTING;
	}

	public boolean isRunning()
	{
		return this.state == RUNNING;
	}

	public boolean isShowingTextEntry()
	{
		return this.showingTextEntry;	
	}
	
	public void onActiveSelectionChanged()
	{
		Statistics.resetActivityTime();
		this.uiState = UI_STATE_SELECTION_CHANGED;
		this.mainCanvas.updateScreen();
	}

	public void onActivity()
	{
		Statistics.resetActivityTime();
	}
	
	public void onApplicationStartupFailed()
	{
		moveToErrorState(ClientEnumerations.SHUTDOWN_CODE_FAILED_TO_START);
	}
	
	public void onBackStackRequestExpired()
	{
		this.uiState = UI_STATE_REQUEST_FAILED;
		this.mainCanvas.onBackStackRequestExpired();
	}
	
	public void onConnectAttemptStarted(boolean reconnect)
	{
		this.mainCanvas.onConnectAttemptStarted(reconnect);
	}
	
	public void onConnectedToServer()
	{
		if (this.uiState == UI_STATE_CONNECTING)
		{
			this.uiState = UI_STATE_INITIALISING;
		}
	}

	public void onConnectionDenied()
	{
		moveToErrorState(ClientEnumerations.SHUTDOWN_CODE_CONNECT_REQUIRED);
	}
	
	public boolean onDictionaryReceived(int dictionaryId) throws BiNuException
	{
		boolean res = this.impressionManager.onDictionaryReceived(dictionaryId);
		return res;
	}
	
	public void onEngineInitialisationCompleted()
	{
		this.mainCanvas.onEngineInitialisationCompleted();
	}

	public void onErrorScreenKeyOrTouch()
	{
		this.platformController.onShutDownDueToError(this.shutDownErrorCode, this.engine.getDeviceId());
	}

	public void onFailedToEstablishConnection()
	{
		moveToErrorState(ClientEnumerations.SHUTDOWN_CODE_NETWORK_PROBLEM);
	}

	public void onFirstPaintCompleted()
	{
		this.isFirstPaint = false;
	}

	public synchronized void onFullRenderAchieved()
	{
		this.impressionFullRenderCompleted = true;
		if (!this.sessionFirstRenderAchieved)
		{
			this.sessionFirstRenderAchieved = true;
			this.controller.onFirstRenderAchieved();
		}
	}
	
	public boolean onGlyphReceived(int glyphId) throws BiNuException
	{
		boolean res = this.impressionManager.onGlyphReceived(glyphId);
		return res;
	}
	
	/**
	 * Only the packet's iId is forwarded to the impression manager.
	 */
	public boolean onImageReceived(PUPPayloadPacket payload) throws BiNuException
	{
		boolean res = this.impressionManager.onImageReceived(payload.iId);
		return res;
	}
		
	public void onImpressionClosePopupMenu()
	{
		this.uiState = UI_STATE_DISPLAYING_IMPRESSION;
		this.mainCanvas.onClosePopupMenu();
	}

	public void onImpressionRequestExpired()
	{
		this.uiState = UI_STATE_REQUEST_FAILED;
		this.mainCanvas.onImpressionRequestExpired();
	}
	
	public void onImpressionShowPopupMenu(SegmentBase popupMenu) throws BiNuException
	{
		// The popup's logical index is reset to 0 before it is shown.
		popupMenu.iLogicalIndex = 0;
		this.uiState = UI_STATE_DISPLAYING_IMPRESSION;
		this.mainCanvas.onShowPopupMenu(popupMenu);
		this.engine.sendPopupNavigationNotification(popupMenu.iId);
	}
	
	public void onInvalidOrientationDetected()
	{
		this.uiState = UI_STATE_INVALID_ORIENTATION;
		this.mainCanvas.updateScreen();
	}
	
	public void onLoginStarted()
	{
		if (this.uiState == UI_STATE_INITIALISING)
		{
			this.mainCanvas.onLoginStarted();
		}
	}

	public void onNativeMenuClosed()
	{
		this.eventMapper.onNativeMenuClosed();
	}
	
	public void onNativeMenuOpened(MenuSegment menu) throws BiNuException
	{
		this.eventMapper.onNativeMenuOpened(menu);
	}
	
	/**
	 * Displays a new impression, or an update of the current one.
	 * 
	 * @param impression
	 * @param isUpdate
	 * @throws BiNuException
	 */
	public void onNewImpression(Impression impression, boolean isUpdate) throws BiNuException
	{
		this.uiState = UI_STATE_DISPLAYING_IMPRESSION;
		this.showingTextEntry = false;

		// Update statistics
		Statistics.numberPagesNavigatedTo++;
		
		// Queued inflations belong to the previous impression, so they are dropped before the new
		// one is loaded.
		resetInflationQueue();

		// The full-render flag is cleared before the canvas receives the impression. A later
		// onFullRenderAchieved sets it again. The canvas takes the impression before the
		// impression manager does, so that no draw of the page being left asks the manager for that
		// page's segments as if the new page required them.
		this.impressionFullRenderCompleted = false;
		this.mainCanvas.onNewImpression(impression);

		this.impressionManager.onNewImpression(impression);

		if (isUpdate)
		{
			this.eventMapper.onUpdateImpression(impression);
		}
		else
		{
			this.eventMapper.onNewImpression(impression);
		}
		
		this.mainCanvas.stopLoadingAnimation();
		this.platformController.showMainCanvas();
		this.mainCanvas.updateScreen();
	}

	public boolean onPayloadReceived(PUPPayloadPacket payload) throws BiNuException
	{
		boolean res = this.impressionManager.onPayloadReceived(payload.iId);
		return res;	
	}
	
	/**
	 * Navigates back using the local back stack, or requests the back stack from the
	 * engine when it has no entry.
	 * 
	 * @throws BiNuException
	 */
	public void onRequestNavigateBack() throws BiNuException
	{
		// A return of -1 means the local back stack is empty, so the stack is requested from the
		// engine and the loading animation runs meanwhile.
		int documentId = this.engine.getNextImpressionIdFromBackStack();
		if (documentId != -1)
		{
			this.controller.onNavigateBack(documentId);
		}
		else
		{
			this.controller.onRequestBackStack();
			this.uiState = UI_STATE_LOADING_IMPRESSION;
			this.mainCanvas.startLoadingAnimation();
			this.engine.requestBackStack();
		}
	}
	
	public void onRequestionImpression()
	{
		this.uiState = UI_STATE_LOADING_IMPRESSION;
		this.mainCanvas.startLoadingAnimation();
	}

	public void onRequiredAssetReceived()
	{
		// Redraws only while an impression is shown and the canvas is visible. Arrivals during
		// connecting, loading or an error leave the screen as it is.
		if ((this.uiState == UI_STATE_DISPLAYING_IMPRESSION) || (this.uiState == UI_STATE_SELECTION_CHANGED))
		{
			this.uiState = UI_STATE_DISPLAYING_IMPRESSION;
			if (this.mainCanvas.isVisible())
			{
				this.mainCanvas.stopLoadingAnimation();
				this.mainCanvas.updateScreen();
			}
		}
	}

	/**
	 * Wakes a worker that is blocked in wait() after it drained all requests.
	 */
	public synchronized void onResourceRequestAdded()
	{
		this.requestSignalled = true;
		notify();
	}

	public boolean onSegmentReceived(SegmentBase segment) throws BiNuException
	{
		onActivity();
		boolean res = this.impressionManager.onSegmentReceived(segment.iId);
		if (res)
		{
			this.eventMapper.updateModel(segment);
			
			// Also update the model with the replacement segment, once it is held; one that is
			// not held yet reaches the model through its own arrival.
			if (segment instanceof ReplaceableSegment)
			{
				ReplaceableSegment replaceableSegment = (ReplaceableSegment)segment;
				SegmentBase replacementSegment = this.engine.getSegment(replaceableSegment.iReplacementSegId);
				if (replacementSegment != null)
				{
					this.eventMapper.updateModel(replacementSegment);
				}
			}
		}	
		return res;
	}

	public void onUnrecoverableSystemError()
	{
		moveToErrorState(ClientEnumerations.SHUTDOWN_CODE_FATAL_SYSTEM_ERROR);
	}

	public void onValidOrientationRestored()
	{
		this.uiState = UI_STATE_DISPLAYING_IMPRESSION;
		this.mainCanvas.updateScreen();
	}

	/**
	 * Like initialise, except that it enters RECONNECTING and clears the impression manager first.
	 */
	public synchronized void resume()
	{
		// Reinitialise
		this.state = RUNNING;
		this.uiState = UI_STATE_RECONNECTING;
		this.impressionManager.reset();
		this.sessionFirstRenderAchieved = false;
		this.impressionFullRenderCompleted = false;
		
		// Resume the main canvas as it is now ready for drawing
		this.mainCanvas.resume();
		
		// Create the worker thread and start it up
		startWorkerThread();
	}

	/**
	 * Worker loop: processes outstanding requests, polling until none remain,
	 * then waits to be notified of new ones.
	 */
	@Override
	public void run()
	{
		// A worker replaced by a later start leaves, even if it never saw its stop flag.
		while (!this.workerThreadStopped && this.workerThread == Thread.currentThread())
		{
			try
			{
				boolean done = false;
				
				while (!done)
				{
					processResourceRequests();
					if (this.workerThreadStopped)
					{
						break;
					}

					processInflationRequests();
					if (this.workerThreadStopped)
					{
						break;
					}

					// Keeps polling every UI_WORKER_PERIOD ms while requests remain. Once none are
					// left it blocks in wait() until notified or interrupted.
					done = !(hasOutstandingResourceRequests() || hasOutstandingInflationRequests());
					if (this.workerThreadStopped || done)
					{
						break;
					}

					try
					{
						Thread.sleep(UI_WORKER_PERIOD);
					}
					catch (InterruptedException e)
					{
					}
				}

				// Each notify also sets requestSignalled under this lock, so one issued after the
				// done check is not missed: the worker then goes round again instead of waiting.
				synchronized (this)
				{
					if (!this.requestSignalled)
					{
						wait();
					}
					this.requestSignalled = false;
				}
			}
			catch (InterruptedException e)
			{
				// Thread was interrupted so just go round the loop and determine if it was
				// a stop/reset that we should handle or just proceed around the loop
			}
			catch (OutOfMemoryError e)
			{
			}
			catch (Exception e)
			{
			}
		}
	}

	public synchronized void shutDown()
	{
		// Notify the main canvas we are shutting down	
		this.mainCanvas.shutDown();
				
		// Shut down the worker thread
		stopWorkerThread();
	}

	/**
	 * Acts only after tripReset has set RESETTING. Interrupting the worker breaks its wait so it
	 * resumes with the cleared state.
	 */
	public synchronized void startReset()
	{
		if (this.state == RESETTING)
		{
			this.mainCanvas.reset();
			this.eventMapper.reset();
			this.impressionManager.reset();
			this.workerThread.interrupt();
			resetInflationQueue();
		}
	}

	/**
	 * Not synchronised. It only marks the state, and startReset does the clearing.
	 */
	public void tripReset()
	{
		this.state = RESETTING;
	}
}

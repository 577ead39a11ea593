/*
 * Coordinates the client application's lifecycle (start, pause, stop, inactivation, resume and
 * reset recovery) and routes navigation between impressions. Requests to show an impression are
 * queued by any caller and drained by a single "NavQueue" thread, which either displays a cached
 * impression through the UI engine or asks the engine to fetch it. Engine callbacks arrive through
 * the observer methods and are mostly forwarded to the UI engine, heartbeat timer or recovery
 * system. Two static volatile state values are shared by all threads: the client state reported to
 * the engine and the internal operation state that gates user input and the choice of timers.
 */
package net.belralia.client;

import net.belralia.client.caching.MainPool;
import net.belralia.client.comms.protocol.pup.PUPPayloadPacket;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ClientEnumerations;
import net.belralia.shared.ErrorCodes;

public class Controller implements IEngineObserver, Runnable {

    private static final int OP_STATE_NONE = 0;
    private static final int OP_STATE_CONNECTING = 1;
    private static final int OP_STATE_RECONNECTING = 2;
    private static final int OP_STATE_LOADING_IMPRESSION = 3;
    private static final int OP_STATE_DISPLAYING_IMPRESSION = 4;
    private static final int OP_STATE_RESETTING = 5;
    private static final int OP_STATE_INACTIVE = 6;
    private static final int OP_STATE_SERVER_INACTIVATED = 7;
    private static final int OP_STATE_IN_ERROR_RECOVERY = 8;
    private static final int OP_STATE_SHUTTING_DOWN = 9;

    /**
     * Static handle set by the constructor, so the most recently built Controller replaces any
     * earlier one.
     */
    private static Controller controller;

    private IPlatformController platformController;
    private IEngine engine;
    private UIEngine uiEngine;
    private HeartbeatTimer heartbeatTimer;
    private IRecoverySys recoverySys;
    /**
     * Records a key-mapped or text-entry action made while inactive, so loginReplyReceived can
     * replay it once the session resumes; other navigations clear it.
     */
    private NavigationEvent lastNavigationEvent;
    /**
     * Static volatile so the static shuttingDown check and other threads read the latest value
     * without locking.
     */
    private volatile static int currentState;
    private volatile static int opState;
    private Thread navQueueThread;
    private boolean navQueueStopped;
    /**
     * Bounded FIFO of pooled NavigationEvents; every access is made while holding this
     * Controller's monitor, which run also waits and is notified on.
     */
    private ADTQueue navQueue;

    public Controller(IPlatformController platformController,
            IMainCanvas mainCanvas) {
        controller = this;
        currentState = ClientEnumerations.APPLICATION_NONE;
        opState = OP_STATE_NONE;
        this.platformController = platformController;
        platformController.setControllerDelegator(this);
        // Raising this thread first lets the other parts run at offsets below it. For example, if
        // the platform grants priority 10, the UI engine and heartbeat timer get 9 and the
        // environment gets 8 and 7.
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        int pid = Thread.currentThread().getPriority();
        EnvironmentDesciptor environmentDescriptor = platformController
                .setupEnvironment(pid - 2, pid - 3);
        engine = new Engine(this, environmentDescriptor, platformController);
        uiEngine = new UIEngine(this, engine, mainCanvas, platformController,
                pid - 1);
        heartbeatTimer = new HeartbeatTimer(this, pid - 1);
        recoverySys = new RecoverySys(this, engine, heartbeatTimer, uiEngine);
        lastNavigationEvent = new NavigationEvent();
        navQueueStopped = true;
        navQueue = new ADTQueue(AppParameters.MAX_NAVIGATION_REQUESTS);
        // The navigation thread starts at construction, so queued requests can be served before
        // startApplication runs.
        startNavQueue();
    }

    /**
     * The initialising state is not forwarded to the engine, so the engine never sees the
     * connecting state that starts initialise and resume.
     */
    private void changeClientState(int newState) {
        currentState = newState;
        if (newState != ClientEnumerations.APPLICATION_INITIALISING) {
            engine.onClientStateChanged(newState);
        }
    }

    private synchronized void changeOpState(int newState) {
        int oldState = opState;
        opState = newState;
    }

    /**
     * Only acts when the platform supports inactivation. It preserves stored state and leaves the
     * navigation thread running, so reactivate can resume from the shut down state.
     */
    private synchronized void inactivateApplication() {
        if (platformController.supportsInactivation()) {
            changeOpState(OP_STATE_INACTIVE);
            changeClientState(ClientEnumerations.APPLICATION_INACTIVE);
            try {
                shutDown(true, false);
            } catch (Exception e) {
            }
        }
    }

    private void initialiseApplication() throws OutOfMemoryError,
            BiNuException {
        // The initialising client state is not forwarded to the engine, while opState is written
        // directly here rather than through the synchronized changeOpState.
        changeClientState(ClientEnumerations.APPLICATION_INITIALISING);
        opState = OP_STATE_CONNECTING;
        // Recovery and heartbeat start before the UI and engine, so timers and error handling are
        // in place when the engine begins connecting.
        recoverySys.initialise();
        heartbeatTimer.start();
        uiEngine.initialise();
        engine.initialise();
    }

    /**
     * Only enqueues the request; the work happens later on the navigation thread in
     * moveToImpressionActual. It takes an event from MainPool, and run hands that event back after
     * processing.
     */
    private void moveToImpression(int iImpressionId, boolean iFromBackstack) {
        try {
            NavigationEvent navigationEvent = MainPool.getNavEvent();
            navigationEvent.setImpressionNavEvent(iImpressionId, iFromBackstack);
            synchronized (this) {
                // When the queue is full the request is not queued, but notify still wakes the
                // navigation thread to drain the existing entries.
                if (!navQueue.isFull()) {
                    boolean enqueued = navQueue.enqueue(-1, -1,
                            navigationEvent);
                }
                this.notify();
            }
        } catch (OutOfMemoryError ex) {
            handleOutOfMemory(ex);
        } catch (Exception ex) {
            handleException(ex);
        }
    }

    /**
     * Runs only on the navigation thread, so displays happen one at a time in queue order.
     */
    private void moveToImpressionActual(int iImpressionId,
            boolean iFromBackstack) {
        try {
            // Any navigation consumes the saved reactivation action, so it is not replayed a
            // second time.
            lastNavigationEvent.setNullEvent();
            Impression impression = engine.getImpression(iImpressionId);
            if (impression != null) {
                boolean isCurrent;
                // Redisplaying the current impression still refreshes the UI, but skips the
                // post-navigation callback.
                if (iImpressionId == engine.getCurrentImpressionId()) {
                    isCurrent = true;
                } else {
                    isCurrent = false;
                }

                engine.onImpressionPreNavigation(iImpressionId, iFromBackstack);
                // Expiry is recorded before the impression is shown, which marks it as used on
                // this display.
                if (impression.iExpiresOnUse) {
                    impression.iHasExpired = true;
                }
                if (impression.iImpressionSubType == ClientEnumerations.IMPRESSION_TYPE_TEXT_ENTRY) {
                    // A text-entry impression changes the display state only if the UI engine
                    // reports that it showed the form.
                    if (uiEngine.displayTextEntry(impression)) {
                        changeOpState(OP_STATE_DISPLAYING_IMPRESSION);
                    }
                } else {
                    changeOpState(OP_STATE_DISPLAYING_IMPRESSION);
                    uiEngine.onNewImpression(impression, isCurrent);
                }
                if (!isCurrent) {
                    engine.onImpressionPostNavigation(iFromBackstack);
                }
            } else {
                // While connecting or reconnecting, the connection timers and UI already cover the
                // wait, so the loading indicator and the impression-request timer are skipped. In
                // every state the engine is still asked for the impression.
                switch (opState) {
                    case OP_STATE_CONNECTING:
                    case OP_STATE_RECONNECTING:
                        break;
                    default:
                        changeOpState(OP_STATE_LOADING_IMPRESSION);
                        uiEngine.onRequestionImpression();
                        heartbeatTimer.startImpressionRequestTimer();
                        break;
                }
                engine.requestImpression(iImpressionId, iFromBackstack);
            }
        } catch (OutOfMemoryError ex) {
            handleOutOfMemory(ex);
        } catch (BiNuException ex) {
            handleException(ex);
        } catch (Exception ex) {
            handleException(ex);
        }
    }

    /**
     * Mirrors initialiseApplication but uses the reconnecting state, so onConnectAttemptStarted
     * chooses the reconnection timer and tells the UI it is reconnecting.
     */
    private void resumeApplication() throws OutOfMemoryError,
            BiNuException {
        Statistics.resetActivityTime();
        changeClientState(ClientEnumerations.APPLICATION_INITIALISING);
        opState = OP_STATE_RECONNECTING;
        recoverySys.resume();
        heartbeatTimer.start();
        uiEngine.resume();
        engine.resume();
    }

    /**
     * iPreserveState keeps stored data, and with iIsForDRS false it also keeps the navigation
     * thread. iIsForDRS keeps the heartbeat running and skips logout, so the session can be
     * rebuilt in place. The result is true only if every step finished, because any Throwable ends
     * the sequence early.
     */
    private boolean shutDown(boolean iPreserveState, boolean iIsForDRS) {
        boolean shutDownCompleted = false;
        try {
            // The thread stops only for a full stop: preserve false and DRS false, as
            // stopApplication calls it.
            if (!iPreserveState & !iIsForDRS) {
                stopNavQueue();
            }
            if (!iIsForDRS) {
                heartbeatTimer.stop();
            }
            engine.onShutDownStarted();
            if (!iIsForDRS) {
                engine.sendLogout();
            }
            // The UI and comms shut down before storage, so nothing keeps writing to storage while
            // it closes.
            uiEngine.shutDown();
            engine.shutDownCommsSys();
            engine.shutDownStorageSys(iPreserveState);
            // The shut down state: startApplication resumes from it, and pause and stop
            // do nothing while it is set.
            changeClientState(ClientEnumerations.APPLICATION_SHUTDOWN_COMPLETED);
            engine.onShutDownCompleted();
            shutDownCompleted = true;
        } catch (Throwable e) {
            // swallow all errors during shut down, ensure it completes
        }
        return shutDownCompleted;
    }

    public static boolean shuttingDown() {
        return opState == OP_STATE_SHUTTING_DOWN;
    }

    /**
     * The flag check stops a second thread from starting while one is already draining the queue.
     */
    private void startNavQueue() {
        if (navQueueStopped) {
            navQueueStopped = false;
            navQueueThread = new Thread(this, "NavQueue");
            navQueueThread.start();
        }
    }

    private void stopNavQueue() {
        // The flag is set before the interrupt, so a thread woken from wait sees it and leaves its
        // loop without handling another event.
        navQueueStopped = true;
        if (navQueueThread != null) {
            try {
                navQueueThread.interrupt();
            } catch (Exception ex) {
                // ignore
            } finally {
                navQueueThread = null;
            }
        }
    }

    /**
     * Called when an asset the UI was waiting for arrives; the state returns to displaying, even
     * after a loading state.
     */
    private void updateDisplay() {
        changeOpState(OP_STATE_DISPLAYING_IMPRESSION);
        uiEngine.onRequiredAssetReceived();
    }

    public void addInflationRequest(int iResourceId, Img iBitmap)
            throws BiNuException {
        uiEngine.addInflationRequest(iResourceId, iBitmap);
    }

    public void captureStatistics() {
        engine.captureStatistics();
    }

    public synchronized void endSystemReset() {
    }

    public int getAppState() {
        return currentState;
    }

    public Img getImageFromModel(int iUid) {
        return engine.getImage(iUid);
    }

    public Impression getImpression(int iImpressionId) {
        return engine.getImpression(iImpressionId);
    }

    /**
     * outIds needs at least two slots: index 0 gets the current impression id and index 1 the
     * requested one.
     */
    public void getImpressionIds(int[] outIds) {
        outIds[0] = engine.getCurrentImpressionId();
        outIds[1] = engine.getRequestedImpressionId();
    }

    public int getOpState() {
        return opState;
    }

    public PUPPayloadPacket getPayloadFromModel(int iUid) {
        return engine.getPayload(iUid);
    }

    @Override
    public int getViewHeight() {
        return uiEngine.getViewHeight();
    }

    @Override
    public int getViewWidth() {
        return uiEngine.getViewWidth();
    }

    @Override
    public void handleException(Exception ex) {
        recoverySys.onException(ex);
    }

    @Override
    public void handleException(BiNuException ex) {
        recoverySys.onBiNuException(ex);
    }

    @Override
    public void handleOutOfMemory(OutOfMemoryError ex) {
        recoverySys.onOutOfMemoryError(ex);
    }

    @Override
    public void imageReceived(PUPPayloadPacket iPacket) throws BiNuException {
        if (uiEngine.onImageReceived(iPacket)) {
            updateDisplay();
        }
    }

    /**
     * Returns false while a reset is running or if the check fails; failures go to the recovery
     * system and are not thrown.
     */
    public boolean inTouchArea(int x, int y) {
        boolean inTouchArea = false;
        if (opState != OP_STATE_RESETTING) {
            try {
                Utilities.checkForOOM();
                inTouchArea = uiEngine.inTouchArea(x, y);
            } catch (OutOfMemoryError e) {
                handleOutOfMemory(e);
            } catch (Exception e) {
                handleException(e);
            }
        }
        return inTouchArea;
    }

    /**
     * The result depends only on whether the nested Debug class is present at run time; any lookup
     * failure counts as a release build.
     */
    public boolean isDebugBuild() {
        boolean isDebug = false;
        try {
            Class.forName("net.belralia.client.Controller$Debug");
            isDebug = true;
        } catch (Exception ex) {
            // ignore
        }
        return isDebug;
    }

    /**
     * Covers both local inactivity and inactivation ordered by the server.
     */
    public boolean isInactive() {
        return opState == OP_STATE_INACTIVE
                || opState == OP_STATE_SERVER_INACTIVATED;
    }

    public boolean isShowingTextEntry() {
        return uiEngine.isShowingTextEntry();
    }

    public boolean isStartingUp() {
        return opState == OP_STATE_CONNECTING;
    }

    @Override
    public void logEngineMessage(String iMessage) {
    }

    @Override
    public void loginReplyReceived(int iImpressionId, int iLoginStatus)
            throws BiNuException {
        platformController.platformStarted(iImpressionId);
        // On a continuing session, the action saved by reactivate or
        // reactivateForTextEntrySubmission is replayed instead of a plain move. The plain move
        // also runs when nothing was saved.
        if (iLoginStatus == ClientEnumerations.LOGIN_RESPONSE_CONTINUE) {
            changeOpState(OP_STATE_DISPLAYING_IMPRESSION);
            if (lastNavigationEvent.isKeyMappedEvent()) {
                uiEngine.getEventMapper().execute(
                        lastNavigationEvent.getTargetId(),
                        lastNavigationEvent.getTargetType());
            } else if (lastNavigationEvent.isTextEntrySubmissionEvent()) {
                this.submitTextEntry(
                        lastNavigationEvent.getTargetId(),
                        lastNavigationEvent.actionKeyPressed(),
                        lastNavigationEvent.getFieldTypes(),
                        lastNavigationEvent.getValues());
            } else {
                moveToImpression(iImpressionId);
            }
        } else {
            moveToImpression(iImpressionId);
        }
    }

    public void makePhoneCall(ExternalAppSegment iSegment) {
        platformController.makePhoneCall(iSegment.iParameter);
    }

    public void moveToImpression(int iImpressionId) throws BiNuException {
        moveToImpression(iImpressionId, false);
    }

    @Override
    public synchronized void onBackStackReceived(int iImpressionId,
            boolean iDisplayImpression) throws BiNuException {
        recoverySys.onBackStackReceived();
        if (iDisplayImpression) {
            moveToImpression(iImpressionId, true);
        }
    }

    public void onBackStackRequestExpired() {
        uiEngine.onBackStackRequestExpired();
        recoverySys.onBackStackRequestTimeout();
    }

    /**
     * Reactivation goes through resumeApplication, which needs a prior shut down made by
     * inactivation.
     */
    public synchronized void onClientReactivate() {
        try {
            Statistics.resetActivityTime();
            resumeApplication();
        } catch (BiNuException ex) {
            handleException(ex);
        } catch (OutOfMemoryError ex) {
            handleOutOfMemory(ex);
        } catch (Exception ex) {
            handleException(ex);
        }
    }

    @Override
    public void onConnectAttemptStarted() {
        // The initial connection and a reconnection use different timers; the UI gets true only
        // for a reconnection.
        if (opState == OP_STATE_CONNECTING) {
            heartbeatTimer.startInitialConnectionTimer();
        } else {
            heartbeatTimer.startReconnectionTimer();
        }
        uiEngine.onConnectAttemptStarted(opState != OP_STATE_CONNECTING);
    }

    @Override
    public void onConnectedToServer() {
        heartbeatTimer.clearConnectionTimer();
        // The heartbeat connection timer is cleared on every connect, but the UI is told only
        // during the first connection.
        if (opState == OP_STATE_CONNECTING) {
            uiEngine.onConnectedToServer();
        }
    }

    @Override
    public void onCurrentImpressionUpdated() throws BiNuException {
        moveToImpression(engine.getCurrentImpressionId());
    }

    @Override
    public void onDictionaryReceived(int iDictionaryId) throws BiNuException {
        if (uiEngine.onDictionaryReceived(iDictionaryId)) {
            updateDisplay();
        }
    }

    @Override
    public void onEngineInitialisationCompleted() {
        uiEngine.onEngineInitialisationCompleted();
        // Unlike the initialising state, this state is forwarded to the engine.
        changeClientState(ClientEnumerations.APPLICATION_STARTED);
    }

    public void onFailedToEstablishConnection() {
        recoverySys.onFailedToEstablishConnection();
    }

    public void onFirstRenderAchieved() {
        engine.onFirstRenderAchieved();
        heartbeatTimer.onFirstRenderAchieved();
    }

    @Override
    public void onGlyphReceived(int iGlyphId) throws BiNuException {
        if (uiEngine.onGlyphReceived(iGlyphId)) {
            updateDisplay();
        }
    }

    @Override
    public void onImpressionPush(int iImpressionId, String iData)
            throws BiNuException {
        moveToImpression(iImpressionId);
    }

    public synchronized void onImpressionRequestExpired() {
        uiEngine.onImpressionRequestExpired();
        recoverySys.onImpressionRequestTimeout();
    }

    public void onInactivatedByServer() {
        // Written directly without the monitor; isInactive then reports true, so the next text
        // submission reactivates the client.
        opState = OP_STATE_SERVER_INACTIVATED;
    }

    public void onInactivityExpired() {
        synchronized (this) {
            inactivateApplication();
        }
    }

    @Override
    public void onLoginStarted() {
        uiEngine.onLoginStarted();
    }

    public void onNavigateBack(int iImpresionId) throws BiNuException {
        moveToImpression(iImpresionId, true);
    }

    @Override
    public void onPingReplyReceived(int iSequenceId) throws BiNuException {
    }

    public void onRequestBackStack() throws BiNuException {
        // The loading state keeps user events enabled while the back stack is fetched, and the
        // timer leads to onBackStackRequestExpired if no reply comes.
        changeOpState(OP_STATE_LOADING_IMPRESSION);
        heartbeatTimer.startBackstackRequestTimer();
    }

    public synchronized void onRequestOpenBrowser(
            ExternalAppSegment iParameter)
            throws BiNuException {
        String url = Utilities.encode(iParameter.iParameter);
        platformController.openBrowser(url);
        engine.sendBrowserNavigationNotification(iParameter.iId);
    }

    @Override
    public void onRequestedImpressionReceived(boolean iFromBackstack)
            throws BiNuException {
        recoverySys.onRequestedImpressionReceived();
        moveToImpression(engine.getRequestedImpressionId(), iFromBackstack);
    }

    public void onResetAcknowledgementFailed() {
        recoverySys.onResetAcknowledgementFailed();
    }

    @Override
    public void onResetAcknowledgementReceived() {
        heartbeatTimer.completeReset();
        recoverySys.onResetAcknowledgementReceived();
        // After the server acknowledges a reset, the state moves from resetting to loading, which
        // allows touch checks and user events again.
        changeOpState(OP_STATE_LOADING_IMPRESSION);
    }

    @Override
    public void onResetCommandReceived(int iResetAction) {
        recoverySys.onResetCommandReceived(iResetAction);
    }

    public void onResetExecute() {
        recoverySys.executeResetSequence();
    }

    public void onResetFailed() {
        // Any failure while shutting down is ignored, because the reset has already failed.
        try {
            shutDownApplication();
        } catch (Throwable t) {
        }
    }

    public void onResetTripped() {
        changeOpState(OP_STATE_RESETTING);
    }

    /**
     * Keeps stored state and the navigation thread, so a later startApplication can resume from
     * the shut down state.
     */
    public void pauseApplication() {
        // A second pause or stop after a shut down does nothing, so stopping the parts twice is
        // avoided.
        if (currentState != ClientEnumerations.APPLICATION_SHUTDOWN_COMPLETED) {
            changeOpState(OP_STATE_SHUTTING_DOWN);
            changeClientState(ClientEnumerations.APPLICATION_PAUSED);
            try {
                shutDown(true, false);
                // Asks for a collection once the parts have released their resources while paused.
                System.gc();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void payloadReceived(PUPPayloadPacket iPacket) throws BiNuException {
        if (uiEngine.onPayloadReceived(iPacket)) {
            updateDisplay();
        }
    }

    public boolean platformSupportsInactivation() {
        return platformController.supportsInactivation();
    }

    /**
     * The action is saved before resuming, so the login reply can replay it.
     */
    public synchronized void reactivate(int targetId, int targetType) {
        lastNavigationEvent.setKeyMappedEvent(targetId, targetType);
        onClientReactivate();
    }

    public synchronized void reactivateForTextEntrySubmission(int targetId,
            boolean actionKeyPressed, byte[] fieldTypes, String[] values) {

        lastNavigationEvent.setTextEntrySubmissionEvent(
                targetId, actionKeyPressed, fieldTypes, values);
        onClientReactivate();
    }

    @Override
    public void run() {
        NavigationEvent event;
        // Each pass waits while the queue is empty, dequeues one event under the monitor, and then
        // navigates outside the lock, so enqueuers are not blocked during display.
        while (!navQueueStopped) {
            event = null;
            try {
                synchronized (this) {
                    if (navQueue.isEmpty()) {
                        // The queue is not checked again after waking, so a wake with nothing
                        // queued yields a null element, which is skipped.
                        this.wait();
                    }
                    Object element = navQueue.dequeueObject();
                    if (element != null) {
                        event = (NavigationEvent) element;
                    } else {
                        event = null;
                    }
                }
                // A stop requested during the wait drops the dequeued event without navigating.
                if (!navQueueStopped) {
                    if (event != null) {
                        moveToImpressionActual(event.getImpressionId(),
                                event.navigationIsBack());
                    }
                }
            } catch (OutOfMemoryError ex) {
                handleOutOfMemory(ex);
            } catch (InterruptedException ex) {
            } catch (Exception ex) {
                handleException(ex);
            } finally {
                // The event goes back to the pool even after errors; a null event is passed when
                // nothing was dequeued.
                MainPool.returnNavEvent(event);
                Thread.yield();
            }
        }
    }

    /**
     * Dynamic recovery: shut down in place, keeping stored state, the heartbeat and the navigation
     * thread, then resume and report the result to the recovery system. resumeApplication changes
     * the error-recovery state to reconnecting.
     */
    public synchronized void runDRS() {
        try {
            changeOpState(OP_STATE_IN_ERROR_RECOVERY);
            shutDown(true, true);
            resumeApplication();
            recoverySys.onDRSCompleted();
        } catch (Exception e) {
            recoverySys.onDRSFailed(e);
        } catch (Error e) {
            recoverySys.onDRSFailed(e);
        }
    }

    @Override
    public void segmentReceived(SegmentBase iSegment) throws BiNuException {
        if (uiEngine.onSegmentReceived(iSegment)) {
            updateDisplay();
        }
    }

    public void sendPingRequest(int iSequenceId) throws BiNuException {
        engine.sendPingRequest(iSequenceId);
    }

    public void sendStatusUpdate() {
        engine.sendStatusUpdate();
    }

    public boolean shouldHandleUserEvents() {
        boolean handleUserEvents = false;
        // Inactive counts as handling input, because a user action in that state triggers
        // reactivate or reactivateForTextEntrySubmission.
        switch (opState) {
            case OP_STATE_DISPLAYING_IMPRESSION:
            case OP_STATE_LOADING_IMPRESSION:
            case OP_STATE_INACTIVE:
                handleUserEvents = true;
                break;
            default:
                break;
        }
        return handleUserEvents;
    }

    /**
     * Only sets the shutting-down state and hands control to the platform; the Controller's own
     * shutDown is not called here.
     */
    public void shutDownApplication() {
        changeOpState(OP_STATE_SHUTTING_DOWN);
        platformController.platformShutDown();
    }

    /**
     * The state before any start gives a fresh initialisation and the shut down state resumes; in
     * any other state only the main canvas is shown.
     */
    public void startApplication() {
        try {
            platformController.showMainCanvas();
            if (currentState == ClientEnumerations.APPLICATION_NONE) {
                initialiseApplication();
            } else if (currentState == ClientEnumerations.APPLICATION_SHUTDOWN_COMPLETED) {
                resumeApplication();
            }
        } catch (BiNuException ex) {
            handleException(ex);
        } catch (OutOfMemoryError ex) {
            handleOutOfMemory(ex);
        } catch (Exception ex) {
            // Non-BiNu exceptions are wrapped as an initialisation failure so recovery handles them
            // as BiNu exceptions.
            handleException(new BiNuException(
                    ErrorCodes.ERROR_INITIALISATION_FAILURE,
                    ex.getMessage()));
        }
    }

    public synchronized void startSystemReset() {
    }

    /**
     * Unlike pause, this discards stored state and stops the navigation thread.
     */
    public void stopApplication() {
        if (currentState != ClientEnumerations.APPLICATION_SHUTDOWN_COMPLETED) {
            changeOpState(OP_STATE_SHUTTING_DOWN);
            changeClientState(ClientEnumerations.APPLICATION_STOPPED);
            try {
                shutDown(false, false);
            } catch (Exception e) {
            }
        }
    }

    public void submitTextEntry(int textFormId, boolean actionKeyPressed,
            byte[] fieldTypes, String[] values) {
        try {
            // Submitting while inactive resumes the session first and saves the submission for the
            // login reply to send. Otherwise it is sent at once and any saved action is cleared.
            if (isInactive()) {
                reactivateForTextEntrySubmission(textFormId, actionKeyPressed,
                        fieldTypes, values);
            } else {
                lastNavigationEvent.setNullEvent();
                engine.submitTextEntry(textFormId, actionKeyPressed, fieldTypes,
                        values);
            }
        } catch (BiNuException e) {
            handleException(e);
        }
    }

}

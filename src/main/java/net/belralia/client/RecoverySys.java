/*
 * Tracks the client's recovery state (IDLE, RESETTING, RUNNING_DRS, SHUTTING_DOWN) and turns
 * reported errors, server reset commands and request timeouts into resets, DRS runs or shutdown.
 * An error seen while IDLE records lastError and lastErrorCode, trips the controller, UI engine,
 * engine and heartbeat timer, and asks the heartbeat timer to schedule a reset.
 * executeResetSequence does the reset work, and the outcome is settled by
 * onResetAcknowledgementReceived (back to IDLE, error report sent) or onResetAcknowledgementFailed
 * (DRS). A reset that fails with an exception also starts a DRS, and only onDRSCompleted,
 * initialise or resume return the state to IDLE. Startup and connection failures, a looping reset
 * and a failed DRS all end in a UI message and a scheduled shutdown.
 */
package net.belralia.client;

import net.belralia.shared.BiNuException;
import net.belralia.shared.ClientEnumerations;
import net.belralia.shared.ErrorCodes;

public class RecoverySys implements IRecoverySys {

	// recovery sys states
	private static final int IDLE = 0;
	private static final int RESETTING = 1;
	private static final int RUNNING_DRS = 2;
	private static final int SHUTTING_DOWN = 3;

	/**
	 * Three request timeouts in a row schedule a DRS and set the count back to zero. A received
	 * impression or back stack while IDLE clears the count earlier, so timeouts must come back to
	 * back to trip it.
	 */
	private static final int MAX_REQUEST_TIMEOUTS = 3;

	private Controller controller;
	private IEngine engine;
	private HeartbeatTimer heartbeatTimer;
	private UIEngine uiEngine;

	/**
	 * Set when a reset or DRS begins. A non-BiNuException gets code -1, and a server reset command
	 * sets lastError to null, so no error notification follows it.
	 */
	private Throwable lastError;
	private int lastErrorCode = -1;

	/**
	 * Written inside synchronized methods and also by initialise, resume and onDRSCompleted, which
	 * take no lock.
	 */
	private volatile int cntRequestTimeouts;
	private int lastResetReason = -1;
	private int lastResetAction = -1;

	/**
	 * The error handlers read this without the lock as a quick IDLE check, then test it again
	 * under the lock before changing it.
	 */
	private volatile int state;

	/**
	 * -1 means no reset has been recorded, which turns off the looping check in scheduleReset.
	 * initialise and resume set it back to -1, but lastResetReason is kept.
	 */
	private long lastResetTime = -1;

	/**
	 * Two-slot scratch array reused by each onBiNuException call: [0] receives the reason and [1]
	 * the action.
	 */
	private int[] resetInfo;

	public RecoverySys(Controller aController, IEngine aEngine,
			HeartbeatTimer aHeartbeatTimer, UIEngine aUIEngine) {
		controller = aController;
		engine = aEngine;
		heartbeatTimer = aHeartbeatTimer;
		uiEngine = aUIEngine;
		cntRequestTimeouts = 0;
		resetInfo = new int[2];
		state = IDLE;
	}

	/**
	 * Maps an error code to a reset reason (aData[0]) and reset action (aData[1]).
	 */
	private void getResetDecisionInfo(int errCode, int[] aData) {
		int reason = 0;
		int action = 0;

		// Only the store-full and out-of-memory codes get a reason of their own. Session-store
		// codes reset just the session and payload-store codes reset session and payload; comms
		// errors and every other code use RESET_ACTION_ALL_EXCEPT_LTS.
		if (ErrorCodes.isCommsError(errCode)) {
			reason = ClientEnumerations.RESET_RSN_COMMS_ERROR;
			action = ClientEnumerations.RESET_ACTION_ALL_EXCEPT_LTS;
		} else {
			switch (errCode) {
				case ErrorCodes.ERROR_PAYLOAD_STORE_FULL_APP_LIMIT :
					reason = ClientEnumerations.RESET_RSN_PAYLOAD_STORE_FULL_APP_LIMIT;
					action = ClientEnumerations.RESET_ACTION_SESSION_AND_PAYLOAD;
					break;
				case ErrorCodes.ERROR_PAYLOAD_STORE_FULL :
					reason = ClientEnumerations.RESET_RSN_PAYLOAD_STORE_FULL;
					action = ClientEnumerations.RESET_ACTION_SESSION_AND_PAYLOAD;
					break;
				case ErrorCodes.ERROR_SESSION_STORE_FULL_APP_LIMIT :
					reason = ClientEnumerations.RESET_RSN_SESSION_STORE_FULL_APP_LIMIT;
					action = ClientEnumerations.RESET_ACTION_SESSION;
					break;
				case ErrorCodes.ERROR_SESSION_STORE_FULL :
					reason = ClientEnumerations.RESET_RSN_SESSION_STORE_FULL;
					action = ClientEnumerations.RESET_ACTION_SESSION;
					break;
				case ErrorCodes.ERROR_GLYPH_CACHE_FULL :
					reason = ClientEnumerations.RESET_RSN_GLYPH_CACHE_FULL;
					action = ClientEnumerations.RESET_ACTION_ALL_EXCEPT_LTS;
					break;
				case ErrorCodes.ERROR_APP_STORE_FULL_APP_LIMIT :
					reason = ClientEnumerations.RESET_RSN_GLYPH_STORE_FULL_APP_LIMIT;
					action = ClientEnumerations.RESET_ACTION_ALL_EXCEPT_LTS;
					break;
				case ErrorCodes.ERROR_APP_STORE_FULL :
					reason = ClientEnumerations.RESET_RSN_GLYPH_STORE_FULL;
					action = ClientEnumerations.RESET_ACTION_ALL_EXCEPT_LTS;
					break;
				case ErrorCodes.ERROR_OUT_OF_MEMORY :
					reason = ClientEnumerations.RESET_RSN_OUT_OF_MEMORY;
					action = ClientEnumerations.RESET_ACTION_ALL_EXCEPT_LTS;
					break;
				default :
					reason = ClientEnumerations.RESET_RSN_GENERAL_ERROR;
					action = ClientEnumerations.RESET_ACTION_ALL_EXCEPT_LTS;
					break;
			}
		}

		aData[0] = reason;
		aData[1] = action;
	}

	private void initiateDRS() {
		// RUNNING_DRS is set first so the IDLE-gated handlers ignore further errors while the DRS
		// runs. This path does not schedule a reset, so the state stays RUNNING_DRS until
		// onDRSCompleted.
		state = RUNNING_DRS;

		uiEngine.completeReset();
		engine.completeSystemReset();
		heartbeatTimer.scheduleDRS();
	}

	/**
	 * This and the next two handlers show a UI message and schedule a shutdown, leaving the state
	 * unchanged.
	 */
	private void onApplicationStartupFailed() {
		uiEngine.onApplicationStartupFailed();
		heartbeatTimer.scheduleShutdown();
	}

	private void onConnectionDenied() {
		uiEngine.onConnectionDenied();
		heartbeatTimer.scheduleShutdown();
	}

	private void onInitialConnectionFailed() {
		uiEngine.onFailedToEstablishConnection();
		heartbeatTimer.scheduleShutdown();
	}

	/**
	 * Example: the third timeout while IDLE brings the count to 3, which resets it to 0 and
	 * schedules a DRS. The state remains IDLE here.
	 */
	private synchronized void onRequestTimeout() {
		cntRequestTimeouts++;

		if (cntRequestTimeouts == MAX_REQUEST_TIMEOUTS) {
			cntRequestTimeouts = 0;
			heartbeatTimer.scheduleDRS();
		}
	}

	/**
	 * Called from executeResetSequence's general catch. Its BiNuException catch calls the overload
	 * below because of the static type.
	 */
	private void onResetException(Exception e) {
		if (e instanceof BiNuException) {
			BiNuException binuEx = (BiNuException) e;
			lastError = binuEx;
			lastErrorCode = binuEx.getCode();
		} else {
			lastErrorCode = -1;
			lastError = e;
		}

		initiateDRS();
	}

	private void onResetException(BiNuException e) {
		lastErrorCode = e.getCode();
		lastError = e;
		initiateDRS();
	}

	/**
	 * State stays RESETTING, so the IDLE-gated handlers stay silent until shutdown.
	 */
	private void onResetLoopingDetected() {
		uiEngine.onUnrecoverableSystemError();
		heartbeatTimer.scheduleShutdown();
	}

	private void onResetOutOfMemoryError(OutOfMemoryError e) {
		lastErrorCode = ErrorCodes.ERROR_OUT_OF_MEMORY;
		lastError = e;
		initiateDRS();
	}

	/**
	 * Example: the same reason at time t and again at t plus no more than MIN_RESET_INTERVAL
	 * counts as looping, while a different reason always proceeds. lastResetTime moves only when a
	 * reset goes ahead, so the window is measured from the last accepted reset.
	 */
	private void scheduleReset(int aResetReason, int aResetAction) {
		boolean okToCont = true;
		long currentTime = System.currentTimeMillis();

		// the same reset reason again within 10 seconds means the resets are looping
		if ((aResetReason == lastResetReason) && (lastResetTime != -1)
				&& ((currentTime - lastResetTime) <= AppParameters.MIN_RESET_INTERVAL)) {
			okToCont = false;
			onResetLoopingDetected();
		}

		if (okToCont) {
			lastResetAction = aResetAction;
			lastResetReason = aResetReason;
			lastResetTime = currentTime;

			Statistics.numberClientResets++;

			if (aResetReason == ClientEnumerations.RESET_RSN_OUT_OF_MEMORY) {
				Statistics.numberOOMErrors++;
			}

			heartbeatTimer.scheduleReset();
		}

	}

	/**
	 * The number sent is the absolute code, so -1 goes out as 1. The type is the simple class
	 * name, so java.lang.IllegalStateException is sent as IllegalStateException. An empty message
	 * falls back to the full class name. Any Throwable is swallowed so acknowledgement handling
	 * still finishes.
	 */
	private void sendErrorNotification() {
		try {
			int eNum = Math.abs(lastErrorCode);
			String eClass = lastError.getClass().getName();
			String eMsg = lastError.getMessage();

			if (eMsg == null || eMsg.trim().length() == 0) {
				eMsg = eClass;
			}

			int start = eClass.lastIndexOf('.');
			String eType = eClass.substring(start + 1);

			engine.sendErrorNotification(eNum, eType, eMsg);
		} catch (Throwable t) {
			// ignore
		}
	}

	/**
	 * Same as tripReset but leaves the heartbeat timer untripped; initiateDRS then schedules the
	 * DRS on it.
	 */
	private void tripCommsErrorPreDRS() {
		controller.onResetTripped();
		uiEngine.tripReset();
		engine.tripReset();
	}

	private void tripReset() {
		controller.onResetTripped();
		uiEngine.tripReset();
		engine.tripReset();
		heartbeatTimer.tripReset();
	}

	@Override
	public synchronized void executeResetSequence() {
		// Runs only while RESETTING. Components are started, statistics cleared, a GC requested
		// and the acknowledgement timer started before the components are ended. On success the
		// state stays RESETTING until the acknowledgement arrives or fails. Any failure switches
		// to DRS, and an OutOfMemoryError is recorded as ERROR_OUT_OF_MEMORY.
		try {
			if (state == RESETTING) {
				controller.startSystemReset();
				uiEngine.startReset();
				engine.startSystemReset(lastResetAction, lastResetReason);
				Statistics.reset();
				System.gc();
				heartbeatTimer.startResetACKTimer();
				controller.endSystemReset();
				uiEngine.endReset();
				engine.endSystemReset(lastResetAction, lastResetReason);
			}
		} catch (OutOfMemoryError e) {
			onResetOutOfMemoryError(e);
		} catch (BiNuException bex) {
			onResetException(bex);
		} catch (Exception ex) {
			onResetException(ex);
		}
	}

	@Override
	public int getLastErrorCode() {
		return lastErrorCode;
	}

	@Override
	public int getLastResetAction() {
		return lastResetAction;
	}

	@Override
	public int getLastResetReason() {
		return lastResetReason;
	}

	@Override
	public void initialise() {
		// Returns to IDLE with the timeout count cleared and the looping check disabled for the
		// next reset.
		cntRequestTimeouts = 0;
		state = IDLE;
		lastResetTime = -1;
	}

	/**
	 * @see net.belralia.client.IRecoverySys#onBackStackReceived()
	 */
	@Override
	public synchronized void onBackStackReceived() {
		// Outside IDLE the request timer and count are left alone.
		if (state == IDLE) {
			heartbeatTimer.clearBackStackRequestTimer();
			cntRequestTimeouts = 0;
		}
	}

	@Override
	public synchronized void onBackStackRequestTimeout() {
		if (state == IDLE) {
			onRequestTimeout();
		}
	}

	@Override
	public void onBiNuException(BiNuException e) {
		// Only acts while IDLE. The three connection and startup codes, and any code while the
		// controller is starting up, lead to a UI message and shutdown.
		if (state == IDLE) {
			int code = e.getCode();

			switch (code) {
				case ErrorCodes.ERROR_CONNECT_REQUIRED :
					onConnectionDenied();
					break;

				case ErrorCodes.ERROR_SOCKET_CONNECT :
					onInitialConnectionFailed();
					break;

				case ErrorCodes.ERROR_INITIALISATION_FAILURE :
					onApplicationStartupFailed();
					break;

				default :
					if (controller.isStartingUp())
						onApplicationStartupFailed();
					else if (ErrorCodes.isCommsError(code)) {
						boolean doDRS = true;

						// While text entry is showing, a comms error only tells the controller it
						// was inactivated: no error is recorded and no DRS starts.
						if (controller.isShowingTextEntry()) {
							controller.onInactivatedByServer();
							doDRS = false;
						}

						if (doDRS) {
							lastErrorCode = e.getCode();
							lastError = e;
							tripCommsErrorPreDRS();
							initiateDRS();
						}
					} else {
						synchronized (this) {
							// Checked again under the lock so only one thread moves IDLE to
							// RESETTING and trips the components.
							if (state != IDLE) {
								return;
							}
							state = RESETTING;
							lastErrorCode = e.getCode();
							lastError = e;
							tripReset();
						}

						// The reason and action come from the error code here, unlike onException,
						// which always reports a general error.
						getResetDecisionInfo(code, resetInfo);
						scheduleReset(resetInfo[0], resetInfo[1]);
					}
			}
		}
	}

	@Override
	public void onDRSCompleted() {
		// The only handler that takes RUNNING_DRS back to IDLE.
		heartbeatTimer.onDRSCompleted();
		cntRequestTimeouts = 0;
		state = IDLE;
	}

	@Override
	public void onDRSFailed(Throwable t) {
		uiEngine.onUnrecoverableSystemError();
		heartbeatTimer.scheduleShutdown();
	}

	@Override
	public void onException(Exception e) {
		// The IDLE check is made again under the lock, so of two threads that both pass the first
		// one only one trips and schedules the reset.
		if (state == IDLE) {
			synchronized (this) {
				if (state != IDLE) {
					return;
				}
				state = RESETTING;

				if (e instanceof BiNuException) {
					BiNuException bex = (BiNuException) e;
					lastError = bex;
					lastErrorCode = bex.getCode();
				} else {
					lastErrorCode = -1;
					lastError = e;
				}

				tripReset();
			}

			// Every exception passed here gets the general-error reason, even a BiNuException
			// whose code getResetDecisionInfo would classify.
			scheduleReset(ClientEnumerations.RESET_RSN_GENERAL_ERROR, ClientEnumerations.RESET_ACTION_ALL_EXCEPT_LTS);
		}
	}

	@Override
	public void onFailedToEstablishConnection() {
		uiEngine.onFailedToEstablishConnection();
		heartbeatTimer.scheduleShutdown();
	}

	@Override
	public synchronized void onImpressionRequestTimeout() {
		if (state == IDLE) {
			onRequestTimeout();
		}
	}

	@Override
	public void onOutOfMemoryError(OutOfMemoryError e) {
		if (state == IDLE) {
			synchronized (this) {
				if (state != IDLE) {
					return;
				}
				state = RESETTING;
				lastErrorCode = ErrorCodes.ERROR_OUT_OF_MEMORY;
				lastError = e;
				tripReset();
			}

			scheduleReset(ClientEnumerations.RESET_RSN_OUT_OF_MEMORY, ClientEnumerations.RESET_ACTION_ALL_EXCEPT_LTS);
		}
	}

	@Override
	public synchronized void onRequestedImpressionReceived() {
		if (state == IDLE) {
			heartbeatTimer.clearImpressionRequestTimer();
			cntRequestTimeouts = 0;
		}
	}

	@Override
	public synchronized void onResetAcknowledgementFailed() {
		// A failed acknowledgement turns the pending reset into a DRS.
		if (state == RESETTING) {
			initiateDRS();
		}
	}

	@Override
	public synchronized void onResetAcknowledgementReceived() {
		if (state == RESETTING) {
			// IDLE is set before completing the reset. The notification is sent only when an error
			// caused the reset, so server-commanded resets report nothing.
			state = IDLE;
			uiEngine.completeReset();
			engine.completeSystemReset();

			if (lastError != null) {
				sendErrorNotification();
			}
		}
	}

	@Override
	public void onResetCommandReceived(int resetAction) {
		if (state == IDLE) {
			synchronized (this) {
				// Server commands record no error and use the action the server sent, with reason
				// RESET_RSN_SERVER_COMMAND.
				state = RESETTING;
				lastErrorCode = -1;
				lastError = null;
				tripReset();
			}

			scheduleReset(ClientEnumerations.RESET_RSN_SERVER_COMMAND, resetAction);
		}
	}

	@Override
	public void resume() {
		cntRequestTimeouts = 0;
		state = IDLE;
		lastResetTime = -1;
	}

	public void shutDown() {
		// Handlers gated on IDLE or RESETTING do nothing from here on. initialise, resume and
		// onDRSCompleted still set IDLE.
		state = SHUTTING_DOWN;
	}
}

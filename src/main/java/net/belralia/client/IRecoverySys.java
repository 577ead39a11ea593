/*
 * Declares the recovery subsystem: it receives failures (exceptions, out-of-memory, DRS failure,
 * timeouts, failed connections) and reset messages, runs the reset sequence, and reports the last
 * error code and reset action and reason.
 */
package net.belralia.client;

import net.belralia.shared.BiNuException;

public interface IRecoverySys 
{
	void executeResetSequence();
	int getLastErrorCode();
	int getLastResetAction();
	int getLastResetReason();
	void initialise();
	void onBackStackReceived();
	void onBackStackRequestTimeout();
	void onBiNuException(BiNuException biNuException);
	void onDRSCompleted();
	void onDRSFailed(Throwable throwable);
	void onException(Exception e);
	void onFailedToEstablishConnection();
	void onImpressionRequestTimeout();
	void onOutOfMemoryError(OutOfMemoryError error);
	void onRequestedImpressionReceived();
	void onResetAcknowledgementFailed();
	void onResetAcknowledgementReceived();
	void onResetCommandReceived(int resetAction);
	void resume();
}

/*
 * Declares the callbacks through which recovery starts, ends, trips or fails a reset.
 */
package net.belralia.client;

public interface IRecoverySysObserver 
{
	void endSystemReset();
	void onResetAcknowledgementFailed();	
	void onResetAcknowledgementReceived();
	void onResetFailed();
	void onResetTripped();
	void startSystemReset();
}

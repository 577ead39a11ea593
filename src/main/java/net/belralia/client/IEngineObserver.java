/*
 * Declares the callbacks the engine makes to its observer: view size queries, error and
 * out-of-memory reporting, arrival of images, payloads, segments, glyphs and dictionaries, login
 * and connection progress, impression changes and pushes, ping replies and reset messages.
 */
package net.belralia.client;

import net.belralia.client.comms.protocol.pup.PUPPayloadPacket;
import net.belralia.shared.BiNuException;

public interface IEngineObserver 
{
	int getViewHeight();
	int getViewWidth();
	/**
	 * These overloads are chosen by the argument's compile-time type, not its runtime class.
	 */
	void handleException(final Exception e);
	void handleException(final BiNuException biNuException);
	/**
	 * OutOfMemoryError is an Error, not an Exception, so it needs its own handler.
	 */
	void handleOutOfMemory(final OutOfMemoryError error);
	void imageReceived(final PUPPayloadPacket payload) throws BiNuException;
	void logEngineMessage(final String message);
	void loginReplyReceived(final int initialImpressionId, final int loginStatus) throws BiNuException;
	void onBackStackReceived(final int impressionId, final boolean displayImpression) throws BiNuException;
	void onConnectAttemptStarted();
	void onConnectedToServer();
	void onCurrentImpressionUpdated() throws BiNuException;
	void onDictionaryReceived(final int dictionaryId) throws BiNuException;
	void onEngineInitialisationCompleted();
	void onGlyphReceived(final int glyphId) throws BiNuException;
	void onImpressionPush(final int impressionId, final String text) throws BiNuException;
	void onLoginStarted();
	void onPingReplyReceived(final int sequenceId) throws BiNuException;
	void onRequestedImpressionReceived(final boolean backstackScreen) throws BiNuException;
	void onResetAcknowledgementReceived();
	void onResetCommandReceived(final int resetAction);
	void payloadReceived(final PUPPayloadPacket payload) throws BiNuException;
	void segmentReceived(final SegmentBase segment) throws BiNuException;
}

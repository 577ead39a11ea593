/*
 * Declares the engine operations the client calls: lookups of dictionaries, images, impressions,
 * payloads and segments by integer id, batched requests for missing ids, navigation hooks before
 * and after an impression change, reset and shutdown steps, statistics, and outbound notifications
 * such as pings, status, errors and logout. Most request and lifecycle methods declare
 * BiNuException, while some, such as captureStatistics, sendStatusUpdate, sendErrorNotification
 * and tripReset, declare none, so callers of those have no checked failure to handle.
 */
package net.belralia.client;

import net.belralia.client.comms.protocol.pup.PUPDictPacket;
import net.belralia.client.comms.protocol.pup.PUPPayloadPacket;
import net.belralia.shared.BiNuException;

public interface IEngine 
{
	void captureStatistics();
	void completeSystemReset();
	void endSystemReset(int resetAction, int resetReason) throws BiNuException;
	int getCurrentImpressionId(); 
	long getDeviceId();
	PUPDictPacket getDictionary(int dictionaryId);
	Img getImage(int imageId);
	Impression getImpression(int impressionId);
	int getNextImpressionIdFromBackStack();	
	PUPPayloadPacket getPayload(int payloadId);
	int getPreviousImpressionId();
	int getRequestedImpressionId();
	SegmentBase getSegment(int segmentId);
	boolean hasTouchScreen();
	void initialise() throws BiNuException;
	void onClientStateChanged(int newState);
	void onFirstRenderAchieved();	
	void onImpressionPostNavigation(boolean fromBackstack) throws BiNuException;
    /**
     * Takes the same impression id and back-request flag as requestImpression.
     */
    void onImpressionPreNavigation(int impressionId, boolean isBackRequest);
	void onShutDownCompleted() throws BiNuException;
	void onShutDownStarted() throws BiNuException;
	void play(PUPPayloadPacket payload) throws BiNuException;
	void requestBackStack() throws BiNuException;
	/**
	 * The batch requests take the number of ids as a separate count alongside the short id array.
	 */
	void requestDictionaries(int count, short[] dictionaryIds) throws BiNuException;
	void requestGlyphs(int count, short[] glyphIds) throws BiNuException;
	void requestImpression(int impressionId, boolean isBackRequest) throws BiNuException;
	void requestPayloads(int count, short[] payloadIds) throws BiNuException;
	void requestSegments(int count, short[] segmentIds) throws BiNuException;
	void resume() throws BiNuException;
	void sendBrowserNavigationNotification(final int segmentId) throws BiNuException;
	void sendErrorNotification(final int errorCode, final String errorMessage, final String errorDetail);
	void sendLogout() throws BiNuException;
	void sendPingRequest(final int sequenceId) throws BiNuException;
	void sendPopupNavigationNotification(final int popupId) throws BiNuException;
	void sendStatusUpdate();
	void shutDownCommsSys() throws BiNuException;
	void shutDownStorageSys(boolean preserveState) throws BiNuException;
    void sizeChanged(int newViewWidth, int newViewHeight) throws BiNuException;
	/**
	 * Starts a reset with the given action and reason. endSystemReset reports them to the server
	 * once the reset is done.
	 */
	void startSystemReset(int action, int reason) throws BiNuException;
	void submitTextEntry(final int proxyId, final boolean submitted, final byte[] fieldTypes, final String[] values) throws BiNuException;
	void tripReset();
}

package net.belralia.client.comms;

import net.belralia.client.ADTQueue;
import net.belralia.client.Statistics;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ClientEnumerations;

/**
 * Handles socket communications for the client.
 */
public class Transmitter implements Runnable
{
    /**
     * Max size of the send queue.
     */
    private final static int SEND_QUEUE_SIZE = 30;

    /**
     * Starts at -1 so the first id handed out is 0.
     */
    private int localPacketId = -1;
    
    /**
     * The CommsSys instance using this class.
     */
    private CommsSys commsSys;
    
    /**
     * Socket communications.
     */
    private ICommsSocket socket;
    
    /**
     * Whether or not this class has been stopped.
     */
    private boolean stopped;
    
    /**
     * Send message queue.
     */
    private ADTQueue sendQueue;
    
    /**
     * Socket send thread.
     */
    private Thread sendThread;
    
    /**
     * {Constructor}
     * @param commsSys
     * 		The CommsSys instance using this class.
     * @param socket
     * 		Socket communications.
     */
    public Transmitter(CommsSys commsSys, ICommsSocket socket)
    {
        super();
        this.commsSys = commsSys;
        this.socket = socket;
        this.sendQueue = new ADTQueue(SEND_QUEUE_SIZE);
        this.stopped = true;
    }

    /**
     * {Helper}
     * @param data Packet to send
     */
    private synchronized boolean addToSendQueue(byte[] data) {
        boolean success = false;
        try {
            // When the queue is full the packet is dropped and false is returned; callers here
            // never check the result.
            if (this.sendQueue.isFull()) {
                // Queue full, the data is dropped.
            } else {
                // Next packet id, wrapping at Integer.MAX_VALUE.
                localPacketId = ++localPacketId % Integer.MAX_VALUE;
                
                // Enqueue the data.
                success = this.sendQueue.enqueue(localPacketId, -1, data);

                // Data added, notify the send thread.
                notify();
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }

        return success;
    }

    /**
     * {Helper}
     * Flush any data still on the socket send queue.
     */
    private synchronized void flushQueue()
    {
        try {
            // Called after stop, so packets are written on the calling thread. Any error ends the
            // flush quietly and leaves the rest for the reset that follows.
            while (!this.sendQueue.isEmpty()) {
                Object objData = this.sendQueue.dequeueObject();
                if (objData != null) {
                    sendPacket((byte[])objData);
                }
            }

        } catch (OutOfMemoryError exc) {
        } catch (Exception exc) {
        }
    }

    /**
     * {Helper}
     * @param packet The packet to send.
     * Send the specified PEP packet, updating any statistics as we're doing this.
     * This method does not put messages onto the send queue.
     */
    private synchronized void sendPacket(byte[] packet)
    {
        // Counters are bumped before the write, so a write that fails is still counted.
        Statistics.numberPacketsSent++;
        Statistics.numberBytesSent += packet.length;

        long startWrite = System.currentTimeMillis();
        
        // Write the data
        socket.transmit(packet, packet.length);

        long endWrite = System.currentTimeMillis();
        
        Statistics.numberCommsWrites++;
        // The elapsed time covers only the blocking socket write.
        Statistics.totalTimeCommsWrites += (endWrite - startWrite);
    }
    
    /**
     * Clears any remaining messages out of the send queue.
     */
    public synchronized void clearSendQueue() {
        sendQueue.reset();
        localPacketId = -1;
    }
    
    /**
     * Responsible for handing a network login request.
     */
    public void login(String serverAddress, int protocolVersion, long deviceId, long loadBalanceId, int applicationId, boolean freshLogin, int screenWidth, int screenHeight, int glyphCount, boolean supportsJPEG, boolean firstRenderMissed, int coreMajorVersion, int coreMinorVersion, int coreBuildVersion, byte ltsVersion, int ltsThresholdId, String timeZoneId, int timeZoneOffset, long clientTime, String platformIdentity, String homePageUrl, String startPageUrl, boolean supportsLocation, boolean withReset, String supportedAudioTypes, long lastLongitude, long lastLatitude, boolean hasJAD, String userAgent, String downloadSource, short initialImpressionId, int timeoutMillis, boolean hasLocalFileAccess, String supportedVideoTypes) throws BiNuException
    {        
        addToSendQueue(PEPMarshaller.marshalLogin(
        	serverAddress, protocolVersion, deviceId, loadBalanceId, applicationId, freshLogin, screenWidth, 
			screenHeight, (short)glyphCount, supportsJPEG, firstRenderMissed, coreMajorVersion, coreMinorVersion, coreBuildVersion, 
			ltsVersion, ltsThresholdId, timeZoneId, timeZoneOffset, clientTime, platformIdentity, homePageUrl,
			startPageUrl, supportsLocation, withReset, supportedAudioTypes, lastLongitude, lastLatitude, hasJAD, userAgent,
			downloadSource, initialImpressionId, timeoutMillis, hasLocalFileAccess, supportedVideoTypes));
    }
    
    /**
     * Responsible for handing a logout transition.
     */
    public void logout()
    {
    	try {
    		// Logout skips the queue and writes straight away, ahead of anything still queued.
    		sendPacket(PEPMarshaller.marshalLogoutEvent());
    	} catch (BiNuException exc) {
    	}
    }
    
    /**
     * Requests the specified back stack from the server.
     */
    public void requestBackStack(int impressionId) throws BiNuException {
        addToSendQueue(PEPMarshaller.marshalResourceRequest(
            ClientEnumerations.REQUEST_BACKSTACK, 
            1, 
            new short[] {(short)impressionId}));
    }
    
    /**
     * Requests the specified dictionaries from the server.
     */
    public void requestDictionaries(int count, short[] dictionaryIds) throws BiNuException {
        addToSendQueue(PEPMarshaller.marshalResourceRequest(
            ClientEnumerations.REQUEST_DICTIONARY, 
            count, 
            dictionaryIds));
    }
    
    /**
     * Requests the specified glyphs from the server.
     */
    public void requestGlyphs(int count, short[] glyphIds) throws BiNuException {
        addToSendQueue(PEPMarshaller.marshalResourceRequest(
            ClientEnumerations.REQUEST_GLYPH, 
            count, 
            glyphIds));
    }
    
    /**
     * Requests the impression corresponding to the specified id from the server.
     */
    public void requestImpression(int impressionId, boolean isBackRequest) throws BiNuException {
        addToSendQueue(PEPMarshaller.marshalResourceRequest(
            ClientEnumerations.REQUEST_IMPRESSION, 
            1, 
            new short[] {(short)impressionId}, 
            isBackRequest));
    }
    
    /**
     * Requests the specified payloads from the server.
     */
    public void requestPayloads(int count, short[] payloadIds) throws BiNuException {
        addToSendQueue(PEPMarshaller.marshalResourceRequest(
            ClientEnumerations.REQUEST_PAYLOAD, 
            count, 
            payloadIds));
    }
    
    /**
     * Requests the specified segments from the server.
     */
    public void requestSegments(int count, short[] segmentIds) throws BiNuException {
        addToSendQueue(PEPMarshaller.marshalResourceRequest(
            ClientEnumerations.REQUEST_SEGMENT, 
            count, 
            segmentIds));
    }
    
    /**
     * Main worker method.
     */
    public synchronized void run()
    {
        // Just keep processing packets from the send queue.
        while (!stopped) {
            try {
                // Got nothing to process.
                if (sendQueue.isEmpty()) {
                    // wait() releases the monitor so producers can enqueue; after waking the loop
                    // checks stopped before dequeuing.
                    wait();
                }

                // Bugger out if necessary.
                if (stopped) {
                    return;
                }

                // This may be null after an interrupt or a spurious wake with nothing queued, so
                // null is skipped.
                Object objData = sendQueue.dequeueObject();
                if (objData != null) {
                    sendPacket((byte[])objData);
                }

            } catch (OutOfMemoryError exc) {
            	// Errors are passed on and the loop keeps running until stopped is set.
            	commsSys.handleOutOfMemory(exc);
            } catch (InterruptedException intexc) {
                // Ignore these.
            } catch (Exception exc) {
            	commsSys.handleException(exc);
            } finally {
                // Not really necessary, but gives up a time slice to the system.
                Thread.yield();
            }
        }
    }

    /**
     * Sends the specified error.
     */
    public void sendErrorNotification(int errorCode, String sourceClass, String message) {
        try {
            // Throwable is swallowed so that reporting an error can never raise another one.
            addToSendQueue(PEPMarshaller.marshalErrorNotification(errorCode, sourceClass, message));
        } catch (Throwable thr) {
        }
    }
    
    /**
     * Sends the LTS reset notification to the server.
     */
    public void sendLTSResetNotification(int reason) throws BiNuException {
        addToSendQueue(PEPMarshaller.marshalLTSResetNotification(reason));
    }
    
    /**
     * Sends the current location information to the server.
     */
    public void sendLocationInfo(double latitude, double longitude) throws BiNuException {
        addToSendQueue(PEPMarshaller.marshalLocationInfo(latitude, longitude));
    }
    
    /**
     * Sends specifed navigation details to the server. Creates the packet and
     * places on the send queue.
     */
    public void sendNavNotification(int id, int navType, boolean isBackRequest) throws BiNuException {
        addToSendQueue(PEPMarshaller.marshalNavigationNotification(id, navType, isBackRequest));
    }
    
    /**
     * Send the specified parameter to the server.
     */
    public void sendParameter(int key, int value) throws BiNuException {
        addToSendQueue(PEPMarshaller.marshalGetParameter(key, value));
    }
    
    /**
     * Send a ping.
     */
    public void sendPingRequest(int pingId, int relativeTime, int entryCount, int[] entries, int stride) throws BiNuException {
        addToSendQueue(PEPMarshaller.marshalPingRequest(pingId, relativeTime, entryCount, entries, stride));
    }
    
    /**
     * Sends the pre-login HTTP request with the server address and load balance id.
     */
    public void sendPreLoginHTTP(String serverAddress, long loadBalanceId) throws BiNuException {
        addToSendQueue(PEPMarshaller.marshalPreLogin(serverAddress, loadBalanceId));
    }
    
    /**
     * Sends the specified UI reset event.
     */
    public void sendResetNotification(int action, int reason) throws BiNuException {
        addToSendQueue(PEPMarshaller.marshalResetCommand(action, reason));
    }
    
    /**
     * Send the size changed event to the server.
     */
    public void sendSizeChangedNotification(int pixelWidth, int pixelHeight) throws BiNuException {
        addToSendQueue(PEPMarshaller.marshalSizeChangedEvent(pixelWidth, pixelHeight));
    }
    
    /**
     * Sends the specified statistics data to the server.
     */
    public void sendStatistics(int[][] statisticsData) throws BiNuException {
        addToSendQueue(PEPMarshaller.marshalStatisticsSet(statisticsData));
    }
    
    /**
     * Sends the specifed status data to the server.
     */
    public void sendStatus(int statusCode, long[] values) throws BiNuException {
        addToSendQueue(PEPMarshaller.marshalStatus(statusCode, values));
    }
    
    /**
     * Sends form data back to the server.
     */
    public void sendTextEntrySubmission(int entryId, boolean submitted, byte[] miniCodes, String[] values) throws BiNuException {
        addToSendQueue(PEPMarshaller.marshalTextEntrySubmission(entryId, submitted, miniCodes, values));
    }
    
    /**
     * Starts this class.
     */
    public void start() {
        // Starting again after stop creates a new thread; a second start while running does
        // nothing.
        if (stopped) {
            /* Bring up the send thread. */
            this.stopped = false;
            sendThread = new Thread(this, "Transmitter");
            sendThread.start();
        }
    }
    
    /**
     * Stops this class.
     */
    public void stop()
    {
        // Set before the interrupt so that the woken thread sees it and returns rather than
        // sending.
        stopped = true;

        if (sendThread != null) {
            try {
                sendThread.interrupt();
            } catch (Exception e) {
            } finally {
            	sendThread = null;
            }
        }
        
        // Flush the queue.
        flushQueue();
        sendQueue.reset();
        // Resets the id so numbering begins at 0 on the next start.
        localPacketId = -1;
    }
}

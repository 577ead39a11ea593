package net.belralia.client.comms;

import net.belralia.shared.BiNuException;

/**
 * Client side of the comms link. Every send method except the error notification and the system
 * start/stop/reset hooks can fail with a BiNuException.
 */
public interface ICommsSys
{
    public abstract void completeSystemReset();

    public abstract void sendBackStackRequest( int count )
        throws BiNuException;

    public abstract void sendBrowserNavigationNotification( int type )
        throws BiNuException;

    /**
     * Dictionary, glyph, payload and segment requests all carry a priority plus an array of 16 bit
     * ids.
     */
    public abstract void sendDictionaryRequests( int priority, short[] aDictionaryIds )
        throws BiNuException;

    public abstract void sendErrorNotification( int category, String message, String detail );

    public abstract void sendGlyphRequests( int priority, short[] aGlyphIds )
        throws BiNuException;

    public abstract void sendImpressionNavigationNotification( int type, boolean pop )
        throws BiNuException;

    public abstract void sendImpressionRequest( int impressionId, boolean cancelOthers )
        throws BiNuException;

    public abstract void sendLTSResetNotification()
        throws BiNuException;

    public abstract void sendLocationInfo( double lat, double lon )
        throws BiNuException;

    /**
     * Login carries session, device, screen and credential details. The device id is split into
     * its most and least significant 64 bit halves.
     */
    public abstract void sendLogin( String sessionHost, long serverId, long sessionId,
                                    int jarVersion, boolean secure, int screenWidth, int screenHeight,
                                    int packetSize, boolean compress, boolean useDict, int platformType,
                                    int deviceType, int browserType, byte osType, int commsVersion,
                                    String channelId, int secureTokenMin, long secureToken,
                                    String username, String password, String language,
                                    boolean automatic, boolean newUser, String userAgent,
                                    long deviceMostSigBits, long deviceLeastSigBits, boolean proxy,
                                    String referrer, String pageName, short dpiScalingFactor,
                                    boolean trusted, String sessionConfig )
        throws BiNuException;

    public abstract void sendLogout()
        throws BiNuException;

    public abstract void sendParameter( int key, int value )
        throws BiNuException;

    public abstract void sendPayloadRequests( int priority, short[] aPayloadIds )
        throws BiNuException;

    public abstract void sendPingRequest( int lastBandwidth )
        throws BiNuException;

    public abstract void sendPopupNavigationNotification( int type )
        throws BiNuException;

    public abstract void sendResetNotification( int type, int reason )
        throws BiNuException;

    public abstract void sendSegmentRequests( int priority, short[] aSegmentIds )
        throws BiNuException;

    public abstract void sendSizeChangedNotification( int width, int height )
        throws BiNuException;

    /**
     * Each row of aScreens is read as a pair of screen id and time.
     */
    public abstract void sendStatistics( int aScreens[][] )
        throws BiNuException;

    public abstract void sendStatus( int clientTime, long params[] )
        throws BiNuException;

    /**
     * miniCodesArray and values are the raw inputs of one text entry control.
     */
    public abstract void sendTextEntrySubmission( int textEntryId, boolean submitted,
                                                  byte miniCodesArray[], String values[] )
        throws BiNuException;

    public abstract void startSystem()
        throws BiNuException;

    public abstract void startSystemReset( int type, int reason )
        throws BiNuException;

    public abstract void stopSystem();

    public abstract void tripReset();
}

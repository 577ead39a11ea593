/*
 * Declares the client's outgoing communication operations: starting, stopping and resetting the
 * comms system, and sending each kind of client message. These messages include login and logout,
 * navigation notices, resource requests, status, statistics, parameters, pings, location, errors
 * and text entry. Most methods declare BiNuException. completeSystemReset, sendErrorNotification,
 * stopSystem and tripReset declare no checked exception. The interface itself fixes no order of
 * calls.
 */
package net.belralia.client.comms;

import net.belralia.shared.BiNuException;

public interface ICommsSys
{
    public abstract void completeSystemReset();

    public abstract void sendBackStackRequest( int impressionId )
        throws BiNuException;

    public abstract void sendBrowserNavigationNotification( int segmentId )
        throws BiNuException;

    /**
     * Dictionary, glyph, payload and segment requests all carry a count plus an array of 16 bit
     * ids.
     */
    public abstract void sendDictionaryRequests( int count, short[] aDictionaryIds )
        throws BiNuException;

    public abstract void sendErrorNotification( int errorCode, String sourceClass, String message );

    public abstract void sendGlyphRequests( int count, short[] aGlyphIds )
        throws BiNuException;

    /**
     * PEPMarshaller.marshalNavigationNotification packs a back flag into 1 bit and an id into 16
     * bits, so an id plus back flag fits that layout only for ids 0 to 65535.
     */
    public abstract void sendImpressionNavigationNotification( int impressionId, boolean isBackRequest )
        throws BiNuException;

    public abstract void sendImpressionRequest( int impressionId, boolean isBackRequest )
        throws BiNuException;

    public abstract void sendLTSResetNotification()
        throws BiNuException;

    /**
     * Takes doubles, while sendLogin takes its last position as longs.
     * PEPMarshaller.marshalLocationInfo writes each double as its 64 raw IEEE 754 bits.
     */
    public abstract void sendLocationInfo( double lat, double lon )
        throws BiNuException;

    /**
     * Login carries device, screen, version, store and page details. The server address and the
     * load balance id also go in the HTTP request sent before it.
     */
    public abstract void sendLogin( String serverAddress, long deviceId, long loadBalanceId,
                                    int applicationId, boolean freshLogin, int screenWidth,
                                    int screenHeight, int glyphCount, boolean supportsJPEG,
                                    boolean firstRenderMissed, int coreMajorVersion,
                                    int coreMinorVersion, int coreBuildVersion, byte ltsVersion,
                                    int ltsThresholdId, String timeZoneId, int timeZoneOffset,
                                    long clientTime,
                                    String platformIdentity, String homePageUrl, String startPageUrl,
                                    boolean supportsLocation, boolean withReset, String supportedAudioTypes,
                                    long lastLongitude, long lastLatitude, boolean hasJAD,
                                    String userAgent, String downloadSource, short initialImpressionId,
                                    boolean hasLocalFileAccess, String supportedVideoTypes )
        throws BiNuException;

    public abstract void sendLogout()
        throws BiNuException;

    /**
     * PEPMarshaller.marshalGetParameter gives the key 7 bits and the value 17 bits, so there keys
     * range 0 to 127 and values 0 to 131071.
     */
    public abstract void sendParameter( int key, int value )
        throws BiNuException;

    public abstract void sendPayloadRequests( int count, short[] aPayloadIds )
        throws BiNuException;

    public abstract void sendPingRequest( int pingId )
        throws BiNuException;

    public abstract void sendPopupNavigationNotification( int popupId )
        throws BiNuException;

    /**
     * In PEPMarshaller.marshalResetCommand the action takes 3 bits and the reason 4, so action 0
     * to 7 and reason 0 to 15 fit.
     */
    public abstract void sendResetNotification( int action, int reason )
        throws BiNuException;

    public abstract void sendSegmentRequests( int count, short[] aSegmentIds )
        throws BiNuException;

    public abstract void sendSizeChangedNotification( int width, int height )
        throws BiNuException;

    /**
     * Each row of statistics is read as a pair of statistic id and value.
     */
    public abstract void sendStatistics( int statistics[][] )
        throws BiNuException;

    /**
     * PEPMarshaller.marshalStatus writes exactly values 0 through 7 as 64 bit longs, so an array
     * with fewer than eight entries throws ArrayIndexOutOfBoundsException there.
     */
    public abstract void sendStatus( int statusCode, long values[] )
        throws BiNuException;

    /**
     * PEPMarshaller.marshalTextEntrySubmission writes the value count in 3 bits, so at most 7
     * strings fit, and each minicode in 4 bits. A null entry in values throws BiNuException there.
     */
    public abstract void sendTextEntrySubmission( int textEntryId, boolean submitted,
                                                  byte miniCodesArray[], String values[] )
        throws BiNuException;

    public abstract void startSystem()
        throws BiNuException;

    public abstract void startSystemReset( int action, int reason )
        throws BiNuException;

    public abstract void stopSystem();

    public abstract void tripReset();
}

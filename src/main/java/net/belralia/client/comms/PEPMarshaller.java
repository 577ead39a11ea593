package net.belralia.client.comms;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBufferWriter;
import net.belralia.shared.ClientEnumerations;
import net.belralia.shared.ErrorCodes;

/**
 * Builds outbound packet payloads as bit fields. Every packet starts with a 4 bit type, so types
 * must stay within 0 to 15. Most methods are synchronized because each one fills the writer
 * returned by ByteBufferWriter.getInstance().
 */
public class PEPMarshaller
{

    private static final int ID_SIZE = 16;
    public static final int ERROR_NOTIFICATION = 0x0d;
    public static final int SCREEN_DIMENSION_SIZE = 12;
    private static final int TYPE_SIZE = 4;
    private static final int TEXT_ENTRY_SUBMISSION = 9;
    private static final int STATUS = 0;
    private static final int NAV = 1;
    private static final int LOGIN = 2;
    private static final int LOGOUT = 3;
    private static final int RESET_NOTIFICATION = 4;
    private static final int RESOURCE_REQUEST = 5;
    private static final int SIZE_CHANGED = 6;
    private static final int PARAMETER_VALUE = 7;
    private static final int STATISTICS_SET = 8;
    private static final int PING_REQUEST = 11;
    private static final int LOCATION_INFO = 12;
    private static final int LTS_RESET_NOTIFICATION = 14;

    /**
     * Adds a string to a buffer
     *
     * @param str       The string to add
     * @param packet    The output byte buffer
     * @param exception Exception code to throw if the string is absent or cannot be encoded
     * @param fixedSize Maximum number of characters to add, or -1 for the whole string
     * @return int Number of bytes added to buffer
     * @throws BiNuException
     */
    private static int addStringBytes(String str, ByteBufferWriter packet,
                                      int exception, int fixedSize)
        throws BiNuException
    {
        // A null string fails with the caller's code, so the null guards in the callers decide
        // which fields are optional.
        byte[] strData = null;
        try
        {

            // fixedSize counts characters, not bytes. The return value is the UTF-8 byte count,
            // which can exceed fixedSize for non-ASCII text.
            if (str == null)
                throw new BiNuException(exception);
            else if (fixedSize > str.length() || fixedSize == -1)
                strData = str.getBytes("UTF-8");
            else
                strData = str.substring(0, fixedSize).getBytes("UTF-8");

            packet.writeBytes(strData, strData.length);
        }
        catch (UnsupportedEncodingException ex)
        {
            throw new BiNuException(exception);
        }
        // Returns the encoded byte count, so the caller knows how much the payload actually grew.
        return strData.length;
    }

    /**
     * Cuts a string to the leading chars whose UTF-8 bytes fit an 8 bit length field (255).
     */
    private static String fitLengthField(String str)
    {
        int n = Math.min(str.length(), 255);
        while (str.substring(0, n).getBytes(StandardCharsets.UTF_8).length > 255)
            n--;
        return str.substring(0, n);
    }

    /**
     * Initialise packet to write
     *
     * @param type   packet type
     * @param packet Writer
     */
    protected static void initialiseWriter(int type,
                                           ByteBufferWriter packet)
    {
        packet.writeBits(type, TYPE_SIZE);
    }

    /**
     * Marshals an error notification into a packet payload.
     * <pre>
     *    ErrorNotification
     *      Type
     *      Category
     *      Message Length
     *      Additional info length
     *      Message
     *      Additional info
     * </pre>
     *
     * @param category   Category of error
     * @param msg        String description of error
     * @param addlDetail String with additional info
     * @return byte[] the payload
     * @throws BiNuException
     */
    public static synchronized byte[] marshalErrorNotification(int category,
                                                               String msg,
                                                               String addlDetail)
        throws BiNuException
    {
        int lenMsg = 0;
        int lenDetail = 0;
        ByteBufferWriter packet = ByteBufferWriter.getInstance();

        // Header
        initialiseWriter(ERROR_NOTIFICATION, packet);
        // Layout is 4 type bits, 10 category bits, then padding to the byte boundary: 14 bits pad
        // to 16.
        packet.writeBits(category, 10);
        // byte alignment
        packet.byteAlign();
        // The 8 bit length fields count the UTF-8 bytes written, so each text is first cut to the
        // whole chars that fit in 255 bytes. A null msg throws NullPointerException here, not
        // BiNuException.
        msg = fitLengthField(msg);
        lenMsg = msg.getBytes(StandardCharsets.UTF_8).length;
        packet.writeBits(lenMsg, 8);
        // The detail is trimmed before measuring, so the length written matches the text written
        // below.
        if (addlDetail == null)
            lenDetail = 0;
        else
        {
            addlDetail = fitLengthField(addlDetail.trim());
            lenDetail = addlDetail.getBytes(StandardCharsets.UTF_8).length;
        }
        packet.writeBits(lenDetail, 8);

        //Payload
        addStringBytes(msg,
                       packet,
                       ErrorCodes.ERROR_BAD_DATA_ENCODING,
                       -1);

        // An empty or all-blank detail adds only its zero length field and no text.
        if (lenDetail != 0)
            addStringBytes(addlDetail,
                           packet,
                           ErrorCodes.ERROR_BAD_DATA_ENCODING,
                           -1);

        // byte alignment
        packet.byteAlign();
        return packet.getBytes();
    }

    /**
     * Marshals a Get Parameter into a packet payload.
     * <pre>
     *    ParameterValue
     *      Type
     *      Current parameter key
     *      Unused
     *      Current parameter value
     * </pre>
     *
     * @param key        The key value
     * @param value      The value
     * @return byte[] the payload
     * @throws BiNuException
     */
    public static synchronized byte[] marshalGetParameter(int key,
                                                          int value)
        throws BiNuException
    {
        ByteBufferWriter packet = ByteBufferWriter.getInstance();

        // Payload
        initialiseWriter(PARAMETER_VALUE, packet);
        // Layout is 4 type bits, 7 key bits, 1 zero bit and 17 value bits, which is 29 bits padded
        // to 4 bytes.
        packet.writeBits(key, 7);
        packet.writeBits(0, 1);
        packet.writeBits(value, 17);
        // byte alignment
        packet.byteAlign();
        return packet.getBytes();
    }

    /**
     * Marshals a LTS Reset Notification into a packet payload.
     * <pre>
     *    LTSResetNotification
     *      Type
     *      Reason
     * </pre>
     *
     * @param reason     The reason
     * @return byte[] the payload
     * @throws BiNuException
     */
    public static synchronized byte[] marshalLTSResetNotification(int reason)
        throws BiNuException
    {
        ByteBufferWriter packet = ByteBufferWriter.getInstance();

        initialiseWriter(LTS_RESET_NOTIFICATION, packet);
        // 4 type bits plus 3 reason bits fit in one byte.
        packet.writeBits(reason, 3);
        // byte alignment
        packet.byteAlign();
        return packet.getBytes();
    }

    /**
     * Marshals a location information
     * <pre>
     *    LocationInfo
     *      Type
     *      FutureUse
     *      Latitude
     *      Longitude
     * </pre>
     *
     * @param latitude  latitude
     * @param longitude longitude
     * @return byte[] the payload
     * @throws BiNuException
     */
    public static synchronized byte[] marshalLocationInfo(double latitude,
                                                          double longitude)
        throws BiNuException
    {
        ByteBufferWriter packet = ByteBufferWriter.getInstance();
        // Header
        initialiseWriter(LOCATION_INFO, packet);
        // unused 3 bits.
        packet.writeBits(0, 3);
        // 4 type bits plus 3 unused bits pad to one byte, so both coordinates start byte aligned
        // as raw IEEE 754 bit patterns.
        packet.byteAlign();
        packet.writeLong(Double.doubleToLongBits(latitude));
        packet.writeLong(Double.doubleToLongBits(longitude));
        return packet.getBytes();
    }

    /**
     * Marshals a Login into a packet payload.
     * <pre>
     *    Login
     *        Type
     *        Protocol Version
     *        Core Major Version
     *        Core Minor Version
     *        Core Build Version
     *        Fresh Login
     *        Screen Width
     *        Screen Height
     *        Supports JPEG
     *        Has Local File Access
     *        Device Id
     *        First Render Missed
     *        Glyph Count
     *        Time Zone Offset
     *        Client Time
     *        Time Zone Id Length
     *        Platform Identity Length
     *        Home Page Url Length
     *        Start Page Url Length
     *        Supports Location
     *        With Reset
     *        Has JAD
     *        Last Longitude
     *        Last Latitude
     *        Load Balance Id
     *        Supported Audio Types Length
     *        Application Id
     *        User Agent Length
     *        Download Source Length
     *        LTS Version
     *        LTS Threshold Id
     *        Initial Impression Id
     *        Timeout
     *        Supported Video Types Length
     *        Time Zone Id
     *        Platform Identity
     *        Home Page Url
     *        Start Page Url
     *        Supported Audio Types
     *        User Agent
     *        Download Source
     *        Supported Video Types
     * </pre>
     *
     * @param serverAddress           Server address (not written)
     * @param protocolVersion         Protocol Version
     * @param deviceId                Device Id
     * @param loadBalanceId           Load balance id
     * @param applicationId           Application id
     * @param freshLogin              A first login rather than one after a reconnection
     * @param screenWidth             Screen Width
     * @param screenHeight            Screen Height
     * @param glyphCount              Number of glyphs the client holds
     * @param supportsJPEG            JPEG images supported
     * @param firstRenderMissed       The last session did not reach its first render
     * @param coreMajorVersion        Core major version
     * @param coreMinorVersion        Core minor version
     * @param coreBuildVersion        Core build version
     * @param ltsVersion              Long-term store version
     * @param ltsThresholdId          Long-term store threshold id
     * @param timeZoneId              Time zone id
     * @param timeZoneOffset          Time zone offset
     * @param clientTime              Client's time
     * @param platformIdentity        Platform identity
     * @param homePageUrl             Home page url
     * @param startPageUrl            Start page url
     * @param supportsLocation        Location supported
     * @param withReset               A login after a reconnection
     * @param supportedAudioTypes     Supported audio types
     * @param lastLongitude           Last known longitude
     * @param lastLatitude            Last known latitude
     * @param hasJAD                  Has a JAD
     * @param userAgent               User Agent
     * @param downloadSource          Download source
     * @param initialImpressionId     Impression to start on
     * @param timeoutMillis           Timeout in milliseconds
     * @param hasLocalFileAccess      Local file access
     * @param supportedVideoTypes     Supported video types
     * @return byte[] the payload
     * @throws BiNuException Error creating payload
     */
    public static synchronized byte[] marshalLogin(String serverAddress,
                                                   int protocolVersion, long deviceId,
                                                   long loadBalanceId, int applicationId,
                                                   boolean freshLogin, int screenWidth, int screenHeight,
                                                   short glyphCount, boolean supportsJPEG,
                                                   boolean firstRenderMissed, int coreMajorVersion,
                                                   int coreMinorVersion, int coreBuildVersion,
                                                   byte ltsVersion, int ltsThresholdId,
                                                   String timeZoneId, int timeZoneOffset, long clientTime,
                                                   String platformIdentity, String homePageUrl,
                                                   String startPageUrl, boolean supportsLocation,
                                                   boolean withReset, String supportedAudioTypes,
                                                   long lastLongitude, long lastLatitude,
                                                   boolean hasJAD, String userAgent,
                                                   String downloadSource, short initialImpressionId,
                                                   int timeoutMillis,
                                                   boolean hasLocalFileAccess,
                                                   String supportedVideoTypes)
        throws BiNuException
    {
        // Field order and widths must match the receiving parser exactly. Every length field must
        // come before its string, and the strings must follow in the same order as the lengths.
        ByteBufferWriter packet = ByteBufferWriter.getInstance();

        // Header
        initialiseWriter(LOGIN, packet);
        packet.writeBits(protocolVersion, 4);
        packet.writeBits(coreMajorVersion, 4);
        packet.writeBits(coreMinorVersion, 4);
        packet.writeBits(coreBuildVersion, 4);
        packet.writeBits(freshLogin ? 1 : 0, 1);
        packet.writeBits(screenWidth, SCREEN_DIMENSION_SIZE);
        packet.writeBits(screenHeight, SCREEN_DIMENSION_SIZE);
        packet.writeBits(supportsJPEG ? 1 : 0, 1);
        packet.writeBits(hasLocalFileAccess ? 1 : 0, 1);
        // The first block is 4+4+4+4+1+12+12+1+1 = 43 bits, which pads to 48 bits before the 64
        // bit device id.
        packet.byteAlign();
        packet.writeLong(deviceId);
        packet.writeBits(firstRenderMissed ? 1 : 0, 1);
        // The 1 first render bit and the 15 bit glyph count share 2 bytes. A glyphCount above
        // 32767 cannot fit in 15 bits.
        packet.writeBits(glyphCount, 15);

        packet.writeBits(timeZoneOffset, 8);

        packet.writeLong(clientTime);

        // Each optional string is trimmed and measured here. A null string gets length 0, and a
        // zero length means its text is skipped below.
        int lTimeZoneId = 0;
        if (timeZoneId == null)
        {
            lTimeZoneId = 0;
        }
        else
        {
            lTimeZoneId = timeZoneId.trim().length();
        }

        packet.writeBits(lTimeZoneId, 8);

        String identity;
        // A platform identity that is literally "null" in any case, ignoring surrounding spaces, is
        // sent as absent with length 0.
        if (platformIdentity != null && platformIdentity.trim().equalsIgnoreCase
            ("null"))

            identity = null;
        else
            identity = platformIdentity;

        int lPlatformIdentity = 0;
        if (identity != null)
            lPlatformIdentity = identity.trim().length();
        packet.writeBits(lPlatformIdentity, 16);
        int lHomePageUrl = 0;
        if (homePageUrl == null)
            lHomePageUrl = 0;
        else
            lHomePageUrl = homePageUrl.trim().length();

        int lStartPageUrl = 0;
        if (startPageUrl == null)
            lStartPageUrl = 0;
        else
            lStartPageUrl = startPageUrl.trim().length();

        packet.writeBits(lHomePageUrl, 16);
        packet.writeBits(lStartPageUrl, 16);

        packet.writeBits(supportsLocation ? 1 : 0, 1);
        packet.writeBits(withReset ? 1 : 0, 1);
        packet.writeBits(hasJAD ? 1 : 0, 1);
        // Pads after the three flag bits so the three longs that follow start byte aligned.
        packet.byteAlign();

        packet.writeLong(lastLongitude);
        packet.writeLong(lastLatitude);

        packet.writeLong(loadBalanceId);

        int lSupportedAudioTypes = 0;
        if (supportedAudioTypes == null)
            lSupportedAudioTypes = 0;
        else
            lSupportedAudioTypes = supportedAudioTypes.trim().length();
        packet.writeBits(lSupportedAudioTypes, 16);

        packet.writeInt(applicationId);

        int lUserAgent = 0;
        if (userAgent == null)
            lUserAgent = 0;
        else
            lUserAgent = userAgent.trim().length();

        packet.writeBits(lUserAgent, 16);

        int lDownloadSource = 0;
        if (downloadSource == null)
            lDownloadSource = 0;
        else
            lDownloadSource = downloadSource.trim().length();

        packet.writeBits(lDownloadSource, 16);
        // This 8 bit write takes a signed byte, so negative versions depend on how writeBits masks
        // them.
        packet.writeBits(ltsVersion, 8);
        packet.writeBits(ltsThresholdId, 16);
        packet.writeBits(initialImpressionId, 16);
        packet.writeInt(timeoutMillis);

        int lSupportedVideoTypes = 0;
        if (supportedVideoTypes == null)
            lSupportedVideoTypes = 0;
        else
            lSupportedVideoTypes = supportedVideoTypes.trim().length();

        packet.writeBits(lSupportedVideoTypes, 16);

        // Main Payload

        if (lTimeZoneId != 0)
            addStringBytes(timeZoneId.trim(),
                           packet,
                           ErrorCodes.ERROR_BAD_TIMEZONE_ENCODING,
                           lTimeZoneId);

        if (lPlatformIdentity != 0)
            addStringBytes(identity.trim(),
                           packet,
                           ErrorCodes.ERROR_BAD_PLATFORM_ENCODING,
                           lPlatformIdentity);

        if (lHomePageUrl != 0)
            addStringBytes(homePageUrl.trim(),
                           packet,
                           ErrorCodes.ERROR_BAD_HOMEPAGE_ENCODING,
                           lHomePageUrl);

        if (lStartPageUrl != 0)
            addStringBytes(startPageUrl.trim(),
                           packet,
                           ErrorCodes.ERROR_BAD_STARTPAGE_ENCODING,
                           lStartPageUrl);

        if (lSupportedAudioTypes != 0)
            addStringBytes(supportedAudioTypes.trim(),
                           packet,
                           ErrorCodes.ERROR_BAD_AUDIOTYPES_ENCODING,
                           lSupportedAudioTypes);

        if (lUserAgent != 0)
            addStringBytes(userAgent.trim(),
                           packet,
                           ErrorCodes.ERROR_BAD_USER_AGENT_ENCODING,
                           lUserAgent);

        if (lDownloadSource != 0)
            addStringBytes(downloadSource.trim(),
                           packet,
                           ErrorCodes.ERROR_BAD_DOWNLOAD_SOURCE_ENCODING,
                           lDownloadSource);

        if (lSupportedVideoTypes != 0)
            addStringBytes(supportedVideoTypes.trim(),
                           packet,
                           ErrorCodes.ERROR_BAD_VIDEOTYPES_ENCODING,
                           lSupportedVideoTypes);

        // There is no final byteAlign. The 8 bit timeZoneOffset leaves the stream byte aligned, and the
        // strings are whole bytes.
        return packet.getBytes();
    }

    /**
     * Marshals a Logout into a packet payload.
     * <pre>
     *    Logout
     * </pre>
     *
     * @return byte[] the payload
     * @throws BiNuException Error creating payload
     */
    public static synchronized byte[] marshalLogoutEvent()
        throws BiNuException
    {
        ByteBufferWriter packet = ByteBufferWriter.getInstance();

        // Header
        initialiseWriter(LOGOUT, packet);

        // Only the 4 type bits are sent, padded to one byte.
        packet.byteAlign();
        return packet.getBytes();
    }

    /**
     * Marshals a NavigationNotification into a packet payload.
     * <pre>
     *    NavigationNotification
     *        Type
     *        Back
     *        NavType
     *        Unused
     *        Id
     * </pre>
     *
     * @param id            Impression or segment id
     * @param navType       Navigation type
     * @param isBackRequest Reached by going back
     * @return byte[] the payload
     * @throws BiNuException
     */
    public static synchronized byte[] marshalNavigationNotification(int id,
                                                                    int navType,
                                                                    boolean isBackRequest)
        throws BiNuException
    {
        // Header
        ByteBufferWriter packet = ByteBufferWriter.getInstance();
        initialiseWriter(NAV, packet);
        // 4 type + 1 back + 2 nav type + 1 spare bits make exactly one byte before the 16 bit
        // id.
        packet.writeBits(isBackRequest ? 1 : 0, 1);
        packet.writeBits(navType, 2);
        // future use
        packet.writeBits(0, 1);
        packet.writeBits(id, 16);
        // byte alignment
        packet.byteAlign();
        return packet.getBytes();
    }

    /**
     * Marshals a PingRequest into a packet payload.
     * <pre>
     *    PingRequest
     *        Type
     *        Unused
     *        Id
     *        Time
     *        RequestSize
     *          (Value, Value)
     *          ...
     * </pre>
     *
     * @param iId         Id
     * @param iTime       Time
     * @param iReqSize    Number of entries
     * @param entries     Entry values
     * @param stride      Stride between entries in entries
     *
     * @return byte[] the payload
     * @throws BiNuException
     */
    public static synchronized byte[] marshalPingRequest(int iId,
                                                         int iTime,
                                                         int iReqSize,
                                                         int[] entries,
                                                         int stride)
        throws BiNuException
    {
        ByteBufferWriter packet = ByteBufferWriter.getInstance();
        initialiseWriter(PING_REQUEST, packet);
        // 4 type + 3 unused + 9 id bits make 2 bytes. Everything after this is whole ints, so no
        // alignment is needed.
        packet.writeBits(0, 3);
        packet.writeBits(iId, 9);
        packet.writeInt(iTime);
        packet.writeBits(iReqSize, 8);
        // Reads the pair at index i and i+1 for each of iReqSize entries, stepping by stride.
        // entries must hold at least (iReqSize-1)*stride+2 values. A null array still
        // writes the count but no entries.
        if (entries != null)
            for (int i = 0; i < (iReqSize * stride); i += stride)
            {
                packet.writeInt(entries[i]);
                packet.writeInt(entries[i + 1]);
            }
        return packet.getBytes();
    }

    /**
     * Marshals a PRE Login
     *
     * @param host       Host
     * @param loadId     Load balance id
     * @return byte[] the payload
     * @throws BiNuException
     */
    public static byte[] marshalPreLogin(String host, long loadId)
        throws BiNuException
    {

        // Plain HTTP request text sent ahead of the binary protocol. It is terminated by a blank
        // CRLF line.
        StringBuffer statement = new StringBuffer();

        statement.append("GET / HTTP/1.1").append("\r\n");
        statement.append("Host: ").append(host).append("\r\n");
        statement.append(ClientEnumerations.HTTP_LOAD_ID).append(": ").append(loadId)
            .append(
                "\r\n");
        statement.append("\r\n");
        try
        {
            return statement.toString().getBytes("US-ASCII");
        }
        catch (UnsupportedEncodingException ex)
        {
            throw new BiNuException(ErrorCodes.ERROR_ENCODING_NOT_SUPPORTED);
        }
    }

    /**
     * Marshals a Reset Command into a packet payload.
     * <pre>
     *    Reset Command
     *      Type
     *      Action
     *      Reason
     * </pre>
     *
     * @param aAction What the reset clears
     * @param aReason Reason for the reset
     * @return byte[] the payload
     * @throws BiNuException
     */
    public static synchronized byte[] marshalResetCommand(int aAction,
                                                          int aReason)
        throws BiNuException
    {
        ByteBufferWriter packet = ByteBufferWriter.getInstance();

        initialiseWriter(RESET_NOTIFICATION, packet);
        // 4 type + 3 action + 4 reason bits, which is 11 bits padded to 2 bytes.
        packet.writeBits(aAction, 3);
        packet.writeBits(aReason, 4);
        // byte alignment
        packet.byteAlign();
        return packet.getBytes();
    }

    /**
     * Marshals a ResourceRequest into a packet payload.
     * <pre>
     *    ResourceRequest
     *      Type
     *        Kind
     *        If Not Exist
     *        Count
     *    ResourceId
     *      . . .
     *      . . .
     *    ResourceId
     *    Unused
     * </pre>
     *
     * @param kind        The kind of resource
     * @param count       The resource count
     * @param resourceIds The Ids of the resource required
     * @return byte[] the payload
     * @throws BiNuException
     */
    public static synchronized byte[] marshalResourceRequest(int kind,
                                                             int count,
                                                             short[] resourceIds)
        throws BiNuException
    {
        return marshalResourceRequest(kind, count, resourceIds, false);
    }

    /**
     * count must be between 1 and resourceIds.length. Only the first count ids are sent. The 8 bit
     * count field cannot hold values above 255.
     */
    public static synchronized byte[] marshalResourceRequest(int kind,
                                                             int count,
                                                             short[]
                                                                 resourceIds,
                                                             boolean ifNotExist)
        throws BiNuException
    {
        // Validate the count
        if (count <= 0 || count > resourceIds.length)
            throw new BiNuException(ErrorCodes.ERROR_INVALID_RESOURCE_REQUEST);

        ByteBufferWriter packet = ByteBufferWriter.getInstance();
        initialiseWriter(RESOURCE_REQUEST, packet);
        packet.writeBits(kind, 3);
// if only loading new files
        packet.writeBits(ifNotExist ? 1 : 0, 1);

        packet.writeBits(count, 8);
        for (int i = 0; i < count; i++)
        {
            // Ids are written as 16 bits, so negative shorts depend on how writeBits masks them.
            packet.writeBits(resourceIds[i], ID_SIZE);
        }
        // byte alignment
        packet.byteAlign();
        return packet.getBytes();
    }

    /**
     * Marshals a SizeChangeEvent into a packet payload.
     * <pre>
     *    Size Change Event
     *      Type
     *      Width
     *      Height
     * </pre>
     *
     * @param width  The Width
     * @param height The Height
     * @return byte[] the payload
     * @throws BiNuException
     */
    public static synchronized byte[] marshalSizeChangedEvent(int width,
                                                              int height)
        throws BiNuException
    {
        ByteBufferWriter packet = ByteBufferWriter.getInstance();

        // Payload
        initialiseWriter(SIZE_CHANGED, packet);
        // 12 bits per dimension limits width and height to 0 to 4095. 4+12+12 = 28 bits pad to 4
        // bytes.
        packet.writeBits(width, SCREEN_DIMENSION_SIZE);
        packet.writeBits(height, SCREEN_DIMENSION_SIZE);

        // byte alignment
        packet.byteAlign();
        return packet.getBytes();
    }

    /**
     * Marshals a Statistics into a packet payload.
     * <pre>
     *    statistics request
     *      Type
     *      unused
     *      Count
     *      Screen Id
     *      Time in seconds
     *      ...
     *      ...
     *      Screen Id
     *      Time in seconds
     * </pre>
     *
     * @param statistics List of Screen IDs
     * @return byte[] the payload
     * @throws BiNuException
     */
    public static synchronized byte[] marshalStatisticsSet(int[][]
                                                               statistics)
        throws BiNuException
    {
        // Header
        ByteBufferWriter packet = ByteBufferWriter.getInstance();
        initialiseWriter(STATISTICS_SET, packet);
        // At most 255 rows fit in the 8 bit count. Each row must have at least 2 values: an 8 bit
        // screen id and a 24 bit time.
        int lScreenId = statistics.length;
        packet.writeBits(0, 4);
        packet.writeBits(lScreenId, 8);
        for (int i = 0; i < lScreenId; i++)
        {
            int[] iPair = statistics[i];
            packet.writeBits(iPair[0], 8);
            packet.writeBits(iPair[1], 24);
        }
        // byte alignment
        packet.byteAlign();
        return packet.getBytes();
    }

    /**
     * Marshals a Status into a packet payload.
     * <pre>
     *    Status
     *      Type
     *        Status Bit Field
     *    Unused
     *        Status Parameters
     * </pre>
     *
     * @param statusBitfield Status bitfield
     * @param params         Status Parameters
     * @return byte[] the payload
     * @throws BiNuException
     */
    public static synchronized byte[] marshalStatus(int statusBitfield,
                                                    long[] params)
        throws BiNuException
    {
        // Header
        ByteBufferWriter packet = ByteBufferWriter.getInstance();
        initialiseWriter(STATUS, packet);

        // params must hold at least 8 values, and only the first 8 are sent.
        packet.writeBits(statusBitfield, 3);
        packet.byteAlign();
        packet.writeLong(params[0]);
        packet.writeLong(params[1]);
        packet.writeLong(params[2]);
        packet.writeLong(params[3]);
        packet.writeLong(params[4]);
        packet.writeLong(params[5]);
        packet.writeLong(params[6]);
        packet.writeLong(params[7]);

        return packet.getBytes();
    }

    /**
     * Marshals a TextEntrySubmission into a packet payload.
     * <p/>
     * <pre>
     *    TextEntrySubmission
     *      Type
     *        Submitted
     *        StringCount
     *    Field
     *    MiniCodes
     *   . . .
     *    String Lengths
     *    Strings
     * </pre>
     *
     * @param control       control id
     * @param submitted     the form was submitted
     * @param miniCodesList the list of accent miniCodes
     * @param values        List of form field string
     * @return byte[] the payload
     * @throws BiNuException
     */
    public static synchronized byte[]
    marshalTextEntrySubmission(int control,
                               boolean submitted, byte[] miniCodesList,
                               String[] values)
        throws BiNuException
    {
        final int BITS_PER_MINICODE = 4;
        // Header
        ByteBufferWriter packet = ByteBufferWriter.getInstance();
        initialiseWriter(TEXT_ENTRY_SUBMISSION, packet);

        int stringCount = 0;
        int totalLength = 0;
        if (values != null)
            stringCount = values.length;

        packet.writeBits(submitted ? 1 : 0, 1);

        // Only 3 bits are used for the count, so more than 7 values would not fit, while the loops
        // below still write every value.
        packet.writeBits(stringCount, 3);
        packet.writeBits(control, 16);

        // set miniCodes if any
        int miniCodeCount = 0;
        if (miniCodesList != null)
        {
            miniCodeCount = miniCodesList.length;
            // Each miniCode is written in 4 bits. Their number is not written, so the reader must
            // work it out from elsewhere.
            for (int i = 0; i < miniCodeCount; i++)
            {
                // we just have four bits for the miniCode
                packet.writeBits(miniCodesList[i], BITS_PER_MINICODE);
            }
            int miniCodeBytes = (BITS_PER_MINICODE * miniCodeCount + 7) >> 3;
        }
        packet.byteAlign();
        // All UTF-8 byte lengths are written first, then all the strings, so a null value fails
        // before any string text is written.
        for (int stringNum = 0; stringNum < stringCount; stringNum++)
        {
            if (values[stringNum] == null)
            {
                throw new BiNuException(ErrorCodes.ERROR_INVALID_TEXT_ENTRY_VALUE);
            }
            try
            {
                // write the size of string in bytes
                packet.writeBits(values[stringNum].getBytes("UTF-8").length, 16);
            }
            catch (UnsupportedEncodingException ex)
            {
                throw new BiNuException(ErrorCodes.ERROR_BAD_DATA_ENCODING);
            }
        }

        for (int stringNum = 0; stringNum < stringCount; stringNum++)
        {
            totalLength += addStringBytes(
                values[stringNum],
                packet,
                ErrorCodes.ERROR_BAD_DATA_ENCODING,
                -1);
        }
        // byte alignment
        packet.byteAlign();
        return packet.getBytes();
    }

}

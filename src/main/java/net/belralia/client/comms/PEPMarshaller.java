package net.belralia.client.comms;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBufferWriter;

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
                       -30,
                       -1);

        // An empty or all-blank detail adds only its zero length field and no text.
        if (lenDetail != 0)
            addStringBytes(addlDetail,
                           packet,
                           -30,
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
     *        Client Platform Type
     *        Device Type
     *        Browser Type
     *        Secure
     *        Screen Width
     *        Screen Height
     *        Compress
     *        Encryption Key
     *        User Id
     *        Stream Content
     *        Max Packet Size
     *        Retries
     *        TimeStamp
     *        Login Id Length
     *        Server Password Length
     *        Language Length
     *        Country Length
     *        Auto-login
     *        Guest-login
     *        Proxy
     *        Device Id high
     *        Device Id low
     *        Connection Id
     *        User Agent Length
     *        Client Version
     *        Current Url Length
     *        Metadata Length
     *        Last Performance Rating
     *        Client Build
     *        Image resolution
     *        Cached Content Manager Version
     *        Encrypted Login Id Length
     *        Login Id
     *        Server Password
     *        Client Language
     *        Client Country
     *        User Agent
     *        Current Url
     *        Metadata
     *        Encrypted Login Id
     * </pre>
     *
     * @param loginPassword           Login Password (not written)
     * @param protocolVersion         Protocol Version
     * @param userId                  User Id
     * @param connectionId            Connection Id
     * @param clientVersion           Version of client sending data
     * @param bIsSecure               Secure
     * @param screenWidth             Screen Width
     * @param screenHeight            Screen Height
     * @param maxPacketSize           Max Packet size
     * @param bDoCompress             Compress
     * @param streamContent           Support streamed content
     * @param clientPlatformType      Client's Platform Type
     * @param clientDeviceType        Client's Device Type
     * @param clientBrowserType       Client Browser Type
     * @param lastPerformanceRating   Last performance rating
     * @param clientBuild             Client build
     * @param loginId                 Login Id
     * @param iRetries                Max number of user retries
     * @param timeStamp               TimeStamp
     * @param serverPassword          Server Password
     * @param clientLanguage          Client's language
     * @param clientCountry           Client's Country
     * @param autologin               Auto-login
     * @param guestlogin              Guest-login
     * @param userAgent               User Agent
     * @param l_iDeviceIdHigh         Unique device id high
     * @param l_iDeviceIdLow          Unique device id low
     * @param proxy                   Proxy Used
     * @param currentContentManUrl    Current Url
     * @param metadata                Metadata
     * @param clientImageResolution   Image resolution
     * @param cachedContentManVersion Cached content manager version
     * @param encryptionKey           Encryption key
     * @param encryptedLoginId        Encrypted login id
     * @return byte[] the payload
     * @throws BiNuException Error creating payload
     */
    public static synchronized byte[] marshalLogin(String loginPassword,
                                                   int protocolVersion, long userId,
                                                   long connectionId, int clientVersion,
                                                   boolean bIsSecure, int screenWidth, int screenHeight,
                                                   short maxPacketSize, boolean bDoCompress,
                                                   boolean streamContent, int clientPlatformType,
                                                   int clientDeviceType, int clientBrowserType,
                                                   byte lastPerformanceRating, int clientBuild,
                                                   String loginId, int iRetries, long timeStamp,
                                                   String serverPassword, String clientLanguage,
                                                   String clientCountry, boolean autologin,
                                                   boolean guestlogin, String userAgent,
                                                   long l_iDeviceIdHigh, long l_iDeviceIdLow,
                                                   boolean proxy, String currentContentManUrl,
                                                   String metadata, short clientImageResolution,
                                                   int cachedContentManVersion,
                                                   boolean encryptionKey,
                                                   String encryptedLoginId)
        throws BiNuException
    {
        // Field order and widths must match the receiving parser exactly. Every length field must
        // come before its string, and the strings must follow in the same order as the lengths.
        ByteBufferWriter packet = ByteBufferWriter.getInstance();

        // Header
        initialiseWriter(LOGIN, packet);
        packet.writeBits(protocolVersion, 4);
        packet.writeBits(clientPlatformType, 4);
        packet.writeBits(clientDeviceType, 4);
        packet.writeBits(clientBrowserType, 4);
        packet.writeBits(bIsSecure ? 1 : 0, 1);
        packet.writeBits(screenWidth, 12);
        packet.writeBits(screenHeight, 12);
        packet.writeBits(bDoCompress ? 1 : 0, 1);
        packet.writeBits(encryptionKey ? 1 : 0, 1);
        // The first block is 4+4+4+4+1+12+12+1+1 = 43 bits, which pads to 48 bits before the 64
        // bit user id.
        packet.byteAlign();
        packet.writeLong(userId);
        packet.writeBits(streamContent ? 1 : 0, 1);
        // The 1 stream bit and the 15 bit max packet size share 2 bytes. A maxPacketSize above
        // 32767 cannot fit in 15 bits.
        packet.writeBits(maxPacketSize, 15);

        packet.writeBits(iRetries, 8);

        packet.writeLong(timeStamp);

        // Each optional string is trimmed and measured here. A null string gets length 0, and a
        // zero length means its text is skipped below.
        int lLoginId = 0;
        if (loginId == null)
        {
            lLoginId = 0;
        }
        else
        {
            lLoginId = loginId.trim().length();
        }

        packet.writeBits(lLoginId, 8);

        // a literal "null" server password is treated as absent
        String password;
        // A server password that is literally "null" in any case, ignoring surrounding spaces, is
        // sent as absent with length 0.
        if (serverPassword != null && serverPassword.trim().equalsIgnoreCase
            ("null"))

            password = null;
        else
            password = serverPassword;

        int lServerPassword = 0;
        if (password != null)
            lServerPassword = password.trim().length();
        packet.writeBits(lServerPassword, 16);
        int lClientLanguage = 0;
        if (clientLanguage == null)
            lClientLanguage = 0;
        else
            lClientLanguage = clientLanguage.trim().length();

        int lClientCountry = 0;
        if (clientCountry == null)
            lClientCountry = 0;
        else
            lClientCountry = clientCountry.trim().length();

        packet.writeBits(lClientLanguage, 16);
        packet.writeBits(lClientCountry, 16);

        packet.writeBits(autologin ? 1 : 0, 1);
        packet.writeBits(guestlogin ? 1 : 0, 1);
        packet.writeBits(proxy ? 1 : 0, 1);
        // Pads after the three flag bits so the three longs that follow start byte aligned.
        packet.byteAlign();

        packet.writeLong(l_iDeviceIdHigh);
        packet.writeLong(l_iDeviceIdLow);

        packet.writeLong(connectionId);

        int lUserAgent = 0;
        if (userAgent == null)
            lUserAgent = 0;
        else
            lUserAgent = userAgent.trim().length();
        packet.writeBits(lUserAgent, 16);

        packet.writeInt(clientVersion);

        int lcurrentContentManUrl = 0;
        if (currentContentManUrl == null)
            lcurrentContentManUrl = 0;
        else
            lcurrentContentManUrl = currentContentManUrl.trim().length();

        packet.writeBits(lcurrentContentManUrl, 16);

        int lMetadata = 0;
        if (metadata == null)
            lMetadata = 0;
        else
            lMetadata = metadata.trim().length();

        packet.writeBits(lMetadata, 16);
        // This 8 bit write takes a signed byte, so negative ratings depend on how writeBits masks
        // them.
        packet.writeBits(lastPerformanceRating, 8);
        packet.writeBits(clientBuild, 16);
        packet.writeBits(clientImageResolution, 16);
        packet.writeInt(cachedContentManVersion);

        int lEncryptedLoginId = 0;
        if (encryptedLoginId == null)
            lEncryptedLoginId = 0;
        else
            lEncryptedLoginId = encryptedLoginId.trim().length();

        packet.writeBits(lEncryptedLoginId, 16);

        // Main Payload

        if (lLoginId != 0)
            addStringBytes(loginId.trim(),
                           packet,
                           -20,
                           lLoginId);

        if (lServerPassword != 0)
            addStringBytes(password.trim(),
                           packet,
                           -21,
                           lServerPassword);

        if (lClientLanguage != 0)
            addStringBytes(clientLanguage.trim(),
                           packet,
                           -22,
                           lClientLanguage);

        if (lClientCountry != 0)
            addStringBytes(clientCountry.trim(),
                           packet,
                           -23,
                           lClientCountry);

        if (lUserAgent != 0)
            addStringBytes(userAgent.trim(),
                           packet,
                           -29,
                           lUserAgent);

        if (lcurrentContentManUrl != 0)
            addStringBytes(currentContentManUrl.trim(),
                           packet,
                           -38,
                           lcurrentContentManUrl);

        if (lMetadata != 0)
            addStringBytes(metadata.trim(),
                           packet,
                           -39,
                           lMetadata);

        if (lEncryptedLoginId != 0)
            addStringBytes(encryptedLoginId.trim(),
                           packet,
                           -40,
                           lEncryptedLoginId);

        // There is no final byteAlign. The 8 bit iRetries leaves the stream byte aligned, and the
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
     *        Nav Direction
     *        NavType
     *        Unused
     *        PageId
     * </pre>
     *
     * @param pageId  Page id
     * @param navType Navigation type
     * @param nav     Navigation direction
     * @return byte[] the payload
     * @throws BiNuException
     */
    public static synchronized byte[] marshalNavigationNotification(int pageId,
                                                                    int navType,
                                                                    boolean nav)
        throws BiNuException
    {
        // Header
        ByteBufferWriter packet = ByteBufferWriter.getInstance();
        initialiseWriter(NAV, packet);
        // 4 type + 1 direction + 2 nav type + 1 spare bits make exactly one byte before the 16 bit
        // page id.
        packet.writeBits(nav ? 1 : 0, 1);
        packet.writeBits(navType, 2);
        // future use
        packet.writeBits(0, 1);
        packet.writeBits(pageId, 16);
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
     * @param minRequests Entry values
     * @param timeOffset  Stride between entries in minRequests
     *
     * @return byte[] the payload
     * @throws BiNuException
     */
    public static synchronized byte[] marshalPingRequest(int iId,
                                                         int iTime,
                                                         int iReqSize,
                                                         int[] minRequests,
                                                         int timeOffset)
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
        // Reads the pair at index i and i+1 for each of iReqSize entries, stepping by timeOffset.
        // minRequests must hold at least (iReqSize-1)*timeOffset+2 values. A null array still
        // writes the count but no entries.
        if (minRequests != null)
            for (int i = 0; i < (iReqSize * timeOffset); i += timeOffset)
            {
                packet.writeInt(minRequests[i]);
                packet.writeInt(minRequests[i + 1]);
            }
        return packet.getBytes();
    }

    /**
     * Marshals a PRE Login
     *
     * @param host       Host
     * @param connection Connection
     * @return byte[] the payload
     * @throws BiNuException
     */
    public static byte[] marshalPreLogin(String host, long connection)
        throws BiNuException
    {

        // Plain HTTP request text sent ahead of the binary protocol. It is terminated by a blank
        // CRLF line.
        StringBuffer statement = new StringBuffer();

        statement.append("GET / HTTP/1.1").append("\r\n");
        statement.append("Host: ").append(host).append("\r\n");
        statement.append("LoadId").append(": ").append(connection)
            .append(
                "\r\n");
        statement.append("\r\n");
        try
        {
            return statement.toString().getBytes("US-ASCII");
        }
        catch (UnsupportedEncodingException ex)
        {
            throw new BiNuException(-19);
        }
    }

    /**
     * Marshals a Reset Command into a packet payload.
     * <pre>
     *    Reset Command
     *      Type
     *      SubType
     *      Level
     * </pre>
     *
     * @param aType  Type of reset required
     * @param aLevel Leval of reset required
     * @return byte[] the payload
     * @throws BiNuException
     */
    public static synchronized byte[] marshalResetCommand(int aType,
                                                          int aLevel)
        throws BiNuException
    {
        ByteBufferWriter packet = ByteBufferWriter.getInstance();

        initialiseWriter(RESET_NOTIFICATION, packet);
        // 4 type + 3 subtype + 4 level bits, which is 11 bits padded to 2 bytes.
        packet.writeBits(aType, 3);
        packet.writeBits(aLevel, 4);
        // byte alignment
        packet.byteAlign();
        return packet.getBytes();
    }

    /**
     * Marshals a ResourceRequest into a packet payload.
     * <pre>
     *    ResourceRequest
     *      Type
     *        Priority
     *        If Not Exist
     *        Count
     *    ResourceId
     *      . . .
     *      . . .
     *    ResourceId
     *    Unused
     * </pre>
     *
     * @param priority    The priority
     * @param count       The resource count
     * @param resourceIds The Ids of the resource required
     * @return byte[] the payload
     * @throws BiNuException
     */
    public static synchronized byte[] marshalResourceRequest(int priority,
                                                             int count,
                                                             short[] resourceIds)
        throws BiNuException
    {
        return marshalResourceRequest(priority, count, resourceIds, false);
    }

    /**
     * count must be between 1 and resourceIds.length. Only the first count ids are sent. The 8 bit
     * count field cannot hold values above 255.
     */
    public static synchronized byte[] marshalResourceRequest(int priority,
                                                             int count,
                                                             short[]
                                                                 resourceIds,
                                                             boolean ifNotExist)
        throws BiNuException
    {
        // Validate the count
        if (count <= 0 || count > resourceIds.length)
            throw new BiNuException(-36);

        ByteBufferWriter packet = ByteBufferWriter.getInstance();
        initialiseWriter(RESOURCE_REQUEST, packet);
        packet.writeBits(priority, 3);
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
                throw new BiNuException(-35);
            }
            try
            {
                // write the size of string in bytes
                packet.writeBits(values[stringNum].getBytes("UTF-8").length, 16);
            }
            catch (UnsupportedEncodingException ex)
            {
                throw new BiNuException(-30);
            }
        }

        for (int stringNum = 0; stringNum < stringCount; stringNum++)
        {
            totalLength += addStringBytes(
                values[stringNum],
                packet,
                -30,
                -1);
        }
        // byte alignment
        packet.byteAlign();
        return packet.getBytes();
    }

}

/*
 * Defines the application's error codes as negative int constants grouped into numeric bands, plus
 * static predicates that report which band a code falls in. Each predicate tests that a code is at
 * or below the band's first constant and strictly above a private end-marker constant, so the
 * marker value itself is never matched. Storage bands nest: isStorageError spans -100 to -198,
 * which contains the main, session, payload and LTS payload sub-bands. The class holds only static
 * members, and its private constructor stops it from being instantiated.
 */
package net.belralia.shared;

/**
 * Error Code Singularity.
 *
 */

public class ErrorCodes
{
    // Private constructor
    private ErrorCodes() {}

    // General utility
    public static final int ERROR_GENERAL                   = -1;
    /**
     * Declaration order within a group has no effect, because the predicates compare by value
     * only; -3 appearing before -2 changes nothing.
     */
    public static final int ERROR_BUFFER_UNDERFLOW          = -3;
    public static final int ERROR_MAX_PEEK_EXCEEDED        = -2;
    public static final int ERROR_BUFFER_TOO_SMALL          = -4;
    public static final int ERROR_BUFFER_OVERFLOW           = -5;
    public static final int ERROR_LINEAR_BUFFER_TOO_SMALL   = -6;
    public static final int ERROR_OUT_OF_MEMORY             = -7;

    // System configuration / environment
    public static final int ERROR_STARTUP_TIMEOUT           = -8;
    public static final int ERROR_INITIALISATION_FAILURE    = -9;
    public static final int ERROR_APP_PARAMETER_LOAD_FAILURE    = -10;
    public static final int ERROR_APP_PARAMETER_SAVE_FAILURE    = -11;

    // Basic data model(or framework)
    public static final int ERROR_INVALID_CONTROL_PACKET           = -12;
    public static final int ERROR_INVALID_DEFINITION               = -13;
    public static final int ERROR_META_STORE_INITIALISATION_FAILURE = -14;

    // platform specifics
    public static final int ERROR_STORAGE_IMPL_NOT_FOUND    = -15;
    public static final int ERROR_STORAGE_IMPL_CREATION_FAILED = -16;
    public static final int ERROR_SOCKET_IMPL_NOT_FOUND     = -17;
    public static final int ERROR_SOCKET_IMPL_CREATION_FAILED = -18;

    // Globalisation - i18N (perhaps this should go under some higher category?)
    public static final int ERROR_ENCODING_NOT_SUPPORTED       = -19;
    public static final int ERROR_BAD_TIMEZONE_ENCODING        = -20;
    public static final int ERROR_BAD_PLATFORM_ENCODING        = -21;
    public static final int ERROR_BAD_HOMEPAGE_ENCODING        = -22;
    public static final int ERROR_BAD_STARTPAGE_ENCODING       = -23;
    public static final int ERROR_BAD_GLYPH_PIXEL_BIT_VALUE    = -24;

    // Data types(encoded format and internal representation)
    public static final int ERROR_POOLED_INSTANCE_CREATION_FAILED   = -25;
    public static final int ERROR_UNZIP_FAILED = -26;
    public static final int ERROR_RESET_OOM_FAILED = -27;
    public static final int ERROR_RESET_FAILED = -28;
    public static final int ERROR_BAD_AUDIOTYPES_ENCODING = -29;
    public static final int ERROR_BAD_DATA_ENCODING = -30;
    public static final int ERROR_INVALID_ENUMERATION_VALUE = -31;
    public static final int ERROR_INVALID_DATE_TIME_VALUE   = -32;
    public static final int ERROR_INVALID_DATE_VALUE        = -33;
    public static final int ERROR_INVALID_TIME_VALUE        = -34;
    public static final int ERROR_INVALID_TEXT_ENTRY_VALUE  = -35;

    /**
     * These codes carry on the general band without their own heading; -36 to -40 all satisfy
     * isGeneralError, which accepts -1 down to -98.
     */
    public static final int ERROR_INVALID_RESOURCE_REQUEST  = -36;
    public static final int ERROR_STATISTICS_COUNT_MISMATCH = -37;
    public static final int ERROR_BAD_USER_AGENT_ENCODING = -38;
    public static final int ERROR_BAD_DOWNLOAD_SOURCE_ENCODING = -39;
    public static final int ERROR_BAD_VIDEOTYPES_ENCODING = -40;

    // Core Storage range reserved (100-119)
    public static final int ERROR_INDEX_PERSIST_FAILED       = -100;
    /**
     * -100 and -101 fall inside the storage band (-100 to -198) but above the main store band,
     * which starts at -102, so isStorageError returns true for them and isMainStorageError returns
     * false.
     */
    public static final int ERROR_INDEX_LOAD_FAILED          = -101;

    //! Marks the end of the range of general error codes (  RESERVED -99 )
    private static final int ERROR_GENERAL_MARKER             = -99;
    //! Marks the end of the range of storage error codes (  RESERVED -199 )
    private static final int ERROR_STORE_END_MARKER           = -199;

    // Generic Binu Storage definitions
    public static final int ERROR_APP_STORE_GENERAL          = -102;
    public static final int ERROR_APP_STORE_NOT_OPEN         = -103;
    public static final int ERROR_APP_STORE_INVALID_ID       = -104;
    public static final int ERROR_APP_STORE_FULL             = -105;
    public static final int ERROR_APP_STORE_FULL_APP_LIMIT   = -106;
    public static final int ERROR_APP_STORE_INDEX_PERSIST_FAILED  = -107;
    public static final int ERROR_APP_STORE_INDEX_LOAD_FAILED     = -108;

    public static final int ERROR_APP_STORE_INFO_RESERVE_FAILED   = -109;
    public static final int ERROR_APP_STORE_GLYPH_INDEX_RESERVE_FAILED = -110;
    public static final int ERROR_APP_STORE_GLYPHS_REC_RESERVE_FAILED  = -111;

    /**
     * -117 and -118 still lie above the main store marker of -119, so isMainStorageError returns
     * true for both; any further code added here must stay above -119 to keep that.
     */
    public static final int ERROR_DICTIONARY_REQUEST_QUEUE_FULL = -117;
    public static final int ERROR_INVALID_PARAMETER = -118;

    //! Marks the end of the range of main storage error codes (  RESERVED -119 )
    private static final int ERROR_APP_STORE_END_MARKER    = -119;

    // Session Storage range reserved (120-139)
    public static final int ERROR_SESSION_STORE_GENERAL          = -120;
    /**
     * The session band runs from -120 to -138; for example -135 passes isSessionStorageError,
     * while -139 is the reserved marker and fails.
     */
    public static final int ERROR_SESSION_STORE_NOT_OPEN         = -121;
    public static final int ERROR_SESSION_STORE_INVALID_ID       = -122;
    public static final int ERROR_SESSION_STORE_FULL             = -123;
    public static final int ERROR_SESSION_STORE_FULL_APP_LIMIT   = -124;
    public static final int ERROR_SESSION_STORE_INDEX_PERSIST_FAILED  = -125;
    public static final int ERROR_SESSION_STORE_INDEX_LOAD_FAILED     = -126;
    public static final int ERROR_SESSION_STORE_DICTIONARY_INDEX_RESERVE_FAILED  = -127;
    public static final int ERROR_SESSION_STORE_PAGE_INDEX_RESERVE_FAILED        = -128;
    public static final int ERROR_SESSION_STORE_SEGMENT_INDEX_RESERVE_FAILED     = -129;
    public static final int ERROR_SESSION_STORE_PAGE_LOAD_FAILED                 = -130;
    public static final int ERROR_SESSION_STORE_PAGE_PERSIST_FAILED                 = -131;
    public static final int ERROR_SESSION_STORE_SEGMENT_LOAD_FAILED                 = -132;
    public static final int ERROR_SESSION_STORE_SEGMENT_PERSIST_FAILED                 = -133;
    public static final int ERROR_SESSION_STORE_DICT_LOAD_FAILED                 = -134;
    public static final int ERROR_SESSION_STORE_DICT_PERSIST_FAILED                 = -135;

    //! Marks the end of the range of session storage error codes (  RESERVED -139 )
    private static final int ERROR_SESSION_STORE_END_MARKER    = -139;

    // Payload Storage range reserved (140-159)
    public static final int ERROR_PAYLOAD_STORE_GENERAL          = -140;
    /**
     * The payload band runs from -140 to -158, so -150 passes isPayloadStorageError and -159, the
     * marker, does not.
     */
    public static final int ERROR_PAYLOAD_STORE_NOT_OPEN         = -141;
    public static final int ERROR_PAYLOAD_STORE_INVALID_ID       = -142;
    public static final int ERROR_PAYLOAD_STORE_FULL             = -143;
    public static final int ERROR_PAYLOAD_STORE_FULL_APP_LIMIT   = -144;
    public static final int ERROR_PAYLOAD_STORE_INDEX_RESERVE_FAILED  = -145;
    public static final int ERROR_PAYLOAD_STORE_INDEX_PERSIST_FAILED  = -146;
    public static final int ERROR_PAYLOAD_STORE_INDEX_LOAD_FAILED     = -147;
    public static final int ERROR_PAYLOAD_STORE_PAYLOAD_LOAD_FAILED                 = -149;
    public static final int ERROR_PAYLOAD_STORE_PAYLOAD_PERSIST_FAILED                 = -150;

    //! Marks the end of the range of payload storage error codes (  RESERVED -159 )
    private static final int ERROR_PAYLOAD_STORE_END_MARKER    = -159;

    // LTS Payload Storage range reserved (160-169)
    public static final int ERROR_LTS_PAYLOAD_STORE_GENERAL          = -160;
    /**
     * The LTS payload band runs from -160 to -168; new codes here must stay above -169 or
     * isLTSPayloadStorageError will not match them.
     */
    public static final int ERROR_LTS_PAYLOAD_STORE_NOT_OPEN         = -161;
    public static final int ERROR_LTS_PAYLOAD_STORE_INVALID_ID       = -162;
    public static final int ERROR_LTS_PAYLOAD_STORE_FULL             = -163;
    public static final int ERROR_LTS_PAYLOAD_STORE_INDEX_RESERVE_FAILED  = -164;

    //! Marks the end of the range of LTS payload storage error codes (  RESERVED -169 )
    private static final int ERROR_LTS_PAYLOAD_STORE_END_MARKER    = -169;

    // Resource Management
    public static final int ERROR_GLYPH_CACHE_FULL             = -112;
    /**
     * Although declared after the storage bands, -112 to -116 lie between -102 and -119, so
     * isMainStorageError and isStorageError both return true for these resource codes.
     */
    public static final int ERROR_INFLATION_REQUEST_QUEUE_FULL = -113;
    public static final int ERROR_PAYLOAD_REQUEST_QUEUE_FULL   = -114;
    public static final int ERROR_SEGMENT_REQUEST_QUEUE_FULL   = -115;
    public static final int ERROR_GLYPH_REQUEST_QUEUE_FULL     = -116;

    // socket / connection / comms managment
    public static final int ERROR_COMMS_GENERAL             = -200;
    /**
     * The comms band runs from -200 to -298. The order of declaration is irrelevant, so -207
     * listed before -206 makes no difference to the checks.
     */
    public static final int ERROR_SOCKET_CONNECT            = -201;
    public static final int ERROR_SOCKET_TX                 = -202;
    public static final int ERROR_SOCKET_RX                 = -203;
    public static final int ERROR_REQUEST_TIMEOUT           = -207;
    public static final int ERROR_SOCKET_INTERRUPTED         = -206;
    public static final int ERROR_SOCKET_END_OF_STREAM_DETECTED = -205;
    public static final int ERROR_CONNECT_REQUIRED          = -208;
    public static final int ERROR_INVALID_HTTP_LOGIN_RESPONSE = -209;

    //! Marks the end of the range of comms error codes (  RESERVED -299 )
    private static final int ERROR_COMMS_END_MARKER           = -299;

    // protocol handling
    public static final int ERROR_PROTOCOL_MARSHALLED_BAD_PACKET   = -300;

    // Higher level protocol issue (parsing, handling etc)
    public static final int ERROR_INVALID_PACKET_TYPE               = -220;
    /**
     * -220 to -228 lie inside the comms band (-200 to -298) rather than the -300 to -398 band
     * tested by isProtocolError, so isCommsError returns true for these codes and isProtocolError
     * returns false.
     */
    public static final int ERROR_INVALID_COMPONENT_START_SUB_TYPE  = -221;
    public static final int ERROR_INVALID_COMPONENT_END_SUB_TYPE    = -222;
    public static final int ERROR_INVALID_SEGMENT_SUB_TYPE          = -223;
    public static final int ERROR_INVALID_CONTROL_COMMAND_TYPE      = -224;
    public static final int ERROR_INVALID_PARAMETER_COMMAND_TYPE    = -225;

    // Protocol payload related
    public static final int ERROR_INVALID_PAYLOAD_TYPE     = -226;
    public static final int ERROR_UNSUPPORTED_PAYLOAD_TYPE     = -227;
    public static final int ERROR_INVALID_IMPRESSION_PUSH     = -228;

    //! Marks the end of the range of protocol error codes (  RESERVED -399 )
    private static final int ERROR_PROTOCOL_END_MARKER           = -399;

    // Location services
    public static final int ERROR_LOCATION_GENERAL               = -400;
    /**
     * No predicate in this class matches -400, -401 or -450, so callers must compare against these
     * constants directly.
     */
    public static final int ERROR_LOCATION_RETRIEVAL_FAILED      = -401;

    // Audio services
    public static final int ERROR_AUDIO_GENERAL                  = -450;


    // Utility Functions for general area
    public static boolean isGeneralError(int nErrorCode)
    {
        // Accepts -1 down to -98 inclusive. For example, -40 passes, while -99 fails the second
        // test; zero and positive values fail the first test.
        return (nErrorCode <= ERROR_GENERAL && nErrorCode > ERROR_GENERAL_MARKER);
    }

    // Utility Functions for protocol
    public static boolean isProtocolError(int nErrorCode)
    {
        // Accepts -300 to -398; ERROR_PROTOCOL_MARSHALLED_BAD_PACKET is the only public constant
        // declared in that range.
        return (nErrorCode <= ERROR_PROTOCOL_MARSHALLED_BAD_PACKET && nErrorCode > ERROR_PROTOCOL_END_MARKER);
    }

    // Utility Functions for storage
    public static boolean isStorageError(int nErrorCode)
    {
        // Accepts -100 down to -198. That covers -100, -101, the resource codes -112 to -116 and
        // every storage sub-band, so use the narrower predicates to tell the sub-bands apart.
        return (nErrorCode <= ERROR_INDEX_PERSIST_FAILED && nErrorCode > ERROR_STORE_END_MARKER);
    }

    // Utility Functions for Main storage
    public static boolean isMainStorageError(int nErrorCode)
    {
        // Accepts -102 to -118; for example -105 passes, -101 fails the first test and -119 fails
        // the second.
        return (nErrorCode <= ERROR_APP_STORE_GENERAL && nErrorCode > ERROR_APP_STORE_END_MARKER);
    }

    // Utility Functions for Session storage
    public static boolean isSessionStorageError(int nErrorCode)
    {
        // Accepts -120 to -138, with -139 excluded as the marker.
        return (nErrorCode <= ERROR_SESSION_STORE_GENERAL && nErrorCode > ERROR_SESSION_STORE_END_MARKER);
    }

    // Utility Functions for Payload storage
    public static boolean isPayloadStorageError(int nErrorCode)
    {
        // Accepts -140 to -158, with -159 excluded as the marker.
        return (nErrorCode <= ERROR_PAYLOAD_STORE_GENERAL && nErrorCode > ERROR_PAYLOAD_STORE_END_MARKER);
    }

    // Utility Functions for LTS Payload storage
    public static boolean isLTSPayloadStorageError(int nErrorCode)
    {
        // Accepts -160 to -168, with -169 excluded as the marker.
        return (nErrorCode <= ERROR_LTS_PAYLOAD_STORE_GENERAL && nErrorCode > ERROR_LTS_PAYLOAD_STORE_END_MARKER);
    }

    // Utility Functions for COMMS
    public static boolean isCommsError(int nErrorCode)
    {
        // Accepts -200 to -298, with -299 excluded; as traced above, this also covers the -220 to
        // -228 packet and payload codes.
        return (nErrorCode <= ERROR_COMMS_GENERAL && nErrorCode > ERROR_COMMS_END_MARKER);
    }

}

package net.belralia.shared;

public class ClientEnumerations {
	// Applications
	// +++++++++++++
	// Application state - global
	// This is the state for the whole of the BiNu application
	public static final int			APPLICATION_NONE						= 0;
	public static final int			APPLICATION_INITIALISING				= 1;
	public static final int			APPLICATION_STARTED						= 2;
	public static final int			APPLICATION_PAUSED						= 3;
	public static final int			APPLICATION_INACTIVE					= 4;
	public static final int			APPLICATION_STOPPED						= 5;
	public static final int			APPLICATION_STOP_ERROR					= 6;
	public static final int			APPLICATION_SHUTDOWN_COMPLETED			= 7;

	// Shutdown codes returned when exiting
	public static final int			SHUTDOWN_CODE_CONNECT_REQUIRED			= 600;
	public static final int			SHUTDOWN_CODE_NETWORK_PROBLEM			= 601;
	public static final int			SHUTDOWN_CODE_FAILED_TO_START			= 602;
	public static final int			SHUTDOWN_CODE_FATAL_SYSTEM_ERROR		= 603;

	// Enumeration for key events
	public static final int			KEY_STAR								= 10;
	public static final int			KEY_POUND								= 11;
	public static final int			KEY_LEFT_SOFT_KEY						= 12;
	public static final int			KEY_RIGHT_SOFT_KEY						= 13;
	public static final int			KEY_LEFT								= 14;
	public static final int			KEY_RIGHT								= 15;
	public static final int			KEY_UP									= 16;
	public static final int			KEY_DOWN								= 17;
	/**
	 * This aliases KEY_RIGHT_SOFT_KEY (13), so a key event carrying 13 matches both names. Both
	 * cannot appear as case labels in the same switch, because Java rejects duplicate case
	 * constants.
	 */
	public static final int			KEY_NAVIGATE							= 13;
	/**
	 * This aliases KEY_LEFT_SOFT_KEY (12). The switch rule above applies here too. Giving it its
	 * own value would split one physical key into two codes.
	 */
	public static final int			KEY_ACTION								= 12;
	public static final int			KEY_SELECT								= 18;
	public static final int			KEY_INVALID								= 99;

	// Enumerations for Key Mapping
	public static final int			KEYMAP_TARGET_IMPRESSION				= 0;
	public static final int			KEYMAP_TARGET_SEGMENT					= 1;
	public static final int			KEYMAP_TARGET_ACTION					= 2;

	// Enumerations for Key Mapping action event
	public static final int			ACTION_TARGET_CLOSE_POPUP				= 0;
	public static final int			ACTION_TARGET_EXIT_BINU					= 1;
	public static final int			ACTION_TARGET_BACK						= 2;

	// Enumeration for backstack navigation
	public static final int			NAV_NOTIFY_IMPRESSION					= 0;
	public static final int			NAV_NOTIFY_BROWSER						= 1;
	public static final int			NAV_NOTIFY_POPUP						= 2;

	// Enumeration to control external actions
	public static final int			APP_EXT_OPEN_BROWSER					= 0;
	public static final int			APP_EXT_EXIT_BINU						= 1;
	public static final int			APP_EXT_CLOSE_POPUP						= 2;
	public static final int			APP_EXT_PHONE_CALL						= 3;
	public static final int			APP_EXT_SEND_SMS						= 4;
	public static final int			APP_EXT_PLAY_AUDIO						= 5;

	// Enumeration for reset actions
	public static final int			RESET_ACTION_NONE						= 0;
	public static final int			RESET_ACTION_ALL						= 1;
	public static final int			RESET_ACTION_ALL_EXCEPT_LTS				= 2;
	public static final int			RESET_ACTION_SESSION					= 3;
	public static final int			RESET_ACTION_SESSION_AND_PAYLOAD		= 4;
	public static final int			RESET_ACTION_SESSION_AND_GLYPH			= 5;

	// Enumeration to control server resets 
	public static final int			RESET_RSN_SERVER_COMMAND				= 0;
	public static final int			RESET_RSN_GLYPH_CACHE_FULL				= 1;
	public static final int			RESET_RSN_OUT_OF_MEMORY					= 2;
	public static final int			RESET_RSN_GLYPH_STORE_FULL				= 3;
	public static final int			RESET_RSN_GLYPH_STORE_FULL_APP_LIMIT	= 4;
	public static final int			RESET_RSN_SESSION_STORE_FULL			= 5;
	public static final int			RESET_RSN_SESSION_STORE_FULL_APP_LIMIT	= 6;
	public static final int			RESET_RSN_PAYLOAD_STORE_FULL			= 7;
	public static final int			RESET_RSN_PAYLOAD_STORE_FULL_APP_LIMIT	= 8;
	public static final int			RESET_RSN_COMMS_ERROR					= 9;
	public static final int			RESET_RSN_GENERAL_ERROR					= 10;
	public static final int			RESET_RSN_LTS_STORE_FULL				= 11;

	/**
	 * This is a separate code space from RESET_RSN_. The value 0 here shares its number with
	 * RESET_RSN_SERVER_COMMAND, so the two must not be compared or mixed.
	 */
	public static final int			LTS_RESET_RSN_STORE_FULL				= 0;

	// Enumeration for values returned within a status event
	// Summary Statistics
	public static final int			STAT_NUM_PACKETS_RECEIVED				= 0;			// Packets received
	public static final int			STAT_NUM_BYTES_RECEIVED					= 1;			// Bytes received
	public static final int			STAT_NUM_PACKETS_SENT					= 2;			// Packets sent
	public static final int			STAT_NUM_BYTES_SENT						= 3;			// Bytes sent
	public static final int			STAT_NUM_COMMS_WRITES					= 4;			// Comms writes
	public static final int			STAT_TOTAL_TIME_COMMS_WRITES			= 5;			// Total time for comms writing (mS)
	public static final int			STAT_NUM_COMMS_READS					= 6;			// Comms reads
	public static final int			STAT_TOTAL_TIME_COMMS_READS				= 7;			// Total time for comms reading (mS)

	// Tasks
	public static final int			STAT_NUM_GLYPH_PERSIST_TASKS			= 44;			// Number glyph persistence requests
	public static final int			STAT_TOTAL_TIME_GLYPH_PERSIST_TASKS		= 45;			// Total time for persisting glyphs
	public static final int			STAT_NUM_PAYLOAD_PERSIST_TASKS			= 46;			// Number payload persistance requests
	public static final int			STAT_TOTAL_TIME_PAYLOAD_PERSIST_TASKS	= 47;			// Total time for persisting payload
	public static final int			STAT_NUM_SESSION_PERSIST_TASKS			= 48;			// Number session persistence requests
	public static final int			STAT_TOTAL_TIME_SESSION_PERSIST_TASKS	= 49;			// Total time for persisting session

	// Session info
	public static final int			STAT_SESSION_DURATION					= 20;			// Current session state duration
	public static final int			STAT_NUM_CLIENT_RESETS					= 22;			// Number of client reset requests received
	public static final int			STAT_LAST_SHUTDOWN_STATE				= 23;			// Last server assigned shutdown reason code

	// Session Statistics
	public static final int			STAT_NUM_SERVER_RESETS					= 21;			// Number of server resets received

	// Glyph Statistics
	public static final int			STAT_NUM_GLYPHS_RECEIVED				= 24;			// Number glyphs received by client
	public static final int			STAT_NUM_GLYPHS_FROM_FLASH				= 25;			// Number glyphs de-serialised from flash
	public static final int			STAT_NUM_GLYPHS_INFLATED				= 26;			// Number glyphs inflated
	public static final int			STAT_NUM_GLYPHS_RAW						= 27;			// Number raw glyphs

	// Page Statistics	
	public static final int			STAT_NUM_PAGES_RECEIVED					= 28;			// Number pages received
	public static final int			STAT_NUM_IMAGES_RECEIVED				= 29;			// Number images received

	// Storage - memory
	public static final int			STAT_MAIN_STORE_SIZE					= 40;			// Total store size
	public static final int			STAT_MAIN_STORE_FREE					= 41;			// Free main segment/glyph/font store

	public static final int			STAT_SESSION_STORE_SIZE					= 42;			// Total store size
	public static final int			STAT_SESSION_STORE_FREE					= 43;			// Free store size

	// Phone memory
	public static final int			STAT_TOTAL_MEMORY						= 60;			// Total memory (bytes)
	public static final int			STAT_AVAILABLE_MEMORY					= 61;			// Total memory available (bytes)
	public static final int			STAT_MIN_MEMORY							= 62;			// Minimum memory free during lifecycle (bytes)
	public static final int			STAT_MAX_MEMORY							= 63;			// Maximum memory free during lifecycle (bytes)

	/**
	 * Declared before STAT_NUM_OUT_OF_MEMORY_ERRORS but numbered after it (65 vs 64). The value
	 * decides identity, not the declaration order.
	 */
	public static final int			STAT_NUM_GLYPH_CACHE_RESIZES			= 65;			// Number of glyph cache resizings
	public static final int			STAT_NUM_OUT_OF_MEMORY_ERRORS			= 64;			// Number of out of memory errors

	public static final int			STAT_TOTAL_SIZE_MAIN_IMAGE_CACHE		= 66;			// Size of main image pool
	public static final int			STAT_TOTAL_SIZE_LOCAL_LARGE_IMAGE_CACHE	= 67;			// Size of large local image pool
	public static final int			STAT_TOTAL_SIZE_LOCAL_SMALL_IMAGE_CACHE	= 68;			// Size of small local image pool

	public static final int			STAT_NUM_PAGES_NAVIGATED				= 82;			// Number of cached pages navigated

	public static final int			STAT_NUM_IMAGE_INFLATIONS				= 85;			// Number of image inflations
	public static final int			STAT_TOTAL_TIME_IMAGE_INFLATIONS		= 86;			// Total image inflation time
	public static final int			STAT_NUM_IMAGE_INFLATIONS_FAILED		= 87;			// Number of image inflation operations failed

	// Rendering
	public static final int			STAT_NUM_PAGE_RENDERS					= 80;			// Number of page renders
	public static final int			STAT_TOTAL_TIME_PAGE_RENDERS			= 81;			// Total time for rendering pages

	// Resources and callbacks
	public static final int			STAT_NUM_PAGES_REQUESTED				= 83;			// Number of pages requested
	public static final int			STAT_NUM_RESOURCE_REQUESTS				= 84;			// Number of resource requests

	// Response times
	public static final int			STAT_PAGES_FROM_KEYSTROKES				= 100;			// Number of rendering draw cycles following keystroke
	public static final int			STAT_TOTAL_TIME_PAGES_FROM_KEYSTROKES	= 101;			// Total time for render draw cycles following keystroke
	public static final int			STAT_MIN_PAGE_KEYSTROKE_RESPONSE_TIME	= 102;			// Minimum key response time (mS)
	public static final int			STAT_MAX_PAGE_KEYSTROKE_RESPONSE_TIME	= 103;			// Maximum key response time (mS)

	// Resource error messages - 600 is valid shutdown 
	public static final int			RESOURCE_ERROR_MESSAGE_600				= 0;
	public static final int			RESOURCE_ERROR_MESSAGE_601				= 1;
	public static final int			RESOURCE_ERROR_MESSAGE_602				= 2;
	public static final int			RESOURCE_ERROR_MESSAGE_603				= 3;
	public static final int			RESOURCE_ERROR_MESSAGE_TOUCH_4_HELP		= 4;
	public static final int			RESOURCE_ERROR_MESSAGE_KEY_4_HELP		= 5;

	// Server and Configuration Parameters
	public static final int			PARAM_TYPE_LOW_MEMORY_THRESHOLD			= 0;
	public static final int			PARAM_TYPE_GLYPH_CACHE_MAX_SIZE			= 2;
	public static final int			PARAM_TYPE_RAW_GLYPH_MAX_SUBCACHES		= 3;
	public static final int			PARAM_TYPE_DICTIONARY_CACHE_MAX_SIZE	= 6;
	public static final int			PARAM_TYPE_PAGE_CACHE_MAX_SIZE			= 7;
	public static final int			PARAM_TYPE_SEGMENT_CACHE_MAX_SIZE		= 8;
	public static final int			PARAM_TYPE_IMAGE_CACHE_MAX_SIZE			= 9;
	public static final int			PARAM_TYPE_LOCAL_IMAGE_CACHE_MAX_SIZE	= 11;

	public static final int			PARAM_TYPE_L2_IMAGE_QUEUE_MAX_SIZE		= 13;
	public static final int			PARAM_TYPE_L2_SESSION_QUEUE_MAX_SIZE	= 14;

	public static final int			PARAM_TYPE_RESOURCE_QUEUE_MAX_PAYLOAD_REQUESTS	= 15;
	public static final int			PARAM_TYPE_RESOURCE_QUEUE_MAX_SEGMENT_REQUESTS	= 16;
	public static final int			PARAM_TYPE_RESOURCE_QUEUE_MAX_GLYPH_REQUESTS	= 17;
	public static final int			PARAM_TYPE_RESOURCE_QUEUE_MAX_DICTIONARY_REQUESTS	= 18;

	// Enumerations for status request and response
	public static final int			STATUS_RSN_START_OF_SESSION				= 0;
	public static final int			STATUS_RSN_PRE_RESET					= 1;
	public static final int			STATUS_RSN_POST_RESET					= 2;
	public static final int			STATUS_RSN_UPDATE						= 3;
	public static final int			STATUS_RSN_SERVER_COMMAND				= 4;

	// Enumerations used to request resources
	public static final int			REQUEST_PAYLOAD							= 0;
	public static final int			REQUEST_GLYPH							= 1;
	public static final int			REQUEST_DICTIONARY						= 2;
	public static final int			REQUEST_IMPRESSION						= 3;
	public static final int			REQUEST_SEGMENT							= 4;
	public static final int			REQUEST_BACKSTACK						= 5;

	// Enumeration to specify text entry keypad
	public static final int			TEXT_ENTRY_DATE							= 6;
	public static final int			TEXT_ENTRY_TIME							= 7;
	public static final int			TEXT_ENTRY_DATE_TIME					= 8;
	public static final int			TEXT_ENTRY_DECIMAL						= 2;
	public static final int			TEXT_ENTRY_NONE							= 0;
	public static final int			TEXT_ENTRY_NUMERIC						= 1;
	public static final int			TEXT_ENTRY_PHONE_NUMBER					= 3;
	public static final int			TEXT_ENTRY_EMAIL_ADDRESS				= 4;
	public static final int			TEXT_ENTRY_URL							= 5;

	// Payload encoding
	public static final int			PAYLOAD_TYPE_IMAGE_BINU					= 0;		// BiRF encoding
	public static final int			PAYLOAD_TYPE_IMAGE_JPEG					= 1;		// Jpeg encoding
	public static final int			PAYLOAD_TYPE_IMAGE_PNG					= 2;		// Png encoding
	public static final int			PAYLOAD_TYPE_TEXT_PLAIN					= 3;		// Plain text (UTF-8) encoding
	public static final int			PAYLOAD_TYPE_TEXT_COMPRESSED			= 4;		// Compressed text (Deflate) encoding
	public static final int			PAYLOAD_TYPE_AUDIO_MIDI					= 5;		// Compressed MIDI
	public static final int			PAYLOAD_TYPE_AUDIO_WAV					= 6;		// Compressed WAV
	public static final int			PAYLOAD_TYPE_AUDIO_MP3					= 7;		// Compressed MP3
	public static final int			PAYLOAD_TYPE_AUDIO_TONE_SEQ				= 8;		// Tone sequence
	public static final int			PAYLOAD_TYPE_COMPRESSED_PACKETS			= 9;		// Multi constituent payload

	// Payload image format for inflation - used in any context where the payload type is an image
	public static final int			IMAGE_FORMAT_BINU						= 0;		// BiRF encoding
	public static final int			IMAGE_FORMAT_JPEG						= 1;		// Jpeg/Jfif
	public static final int			IMAGE_FORMAT_PNG						= 2;		// PNG

	// Document segment types
	public static final int			SEGMENT_DISPLAY							= 0;		// Display segment
	public static final int			SEGMENT_DISPLAY_POPUP					= 1;		// Popup display segment
	public static final int			SEGMENT_REPLACEABLE						= 2;
	public static final int			SEGMENT_APPLICATION_DEFFERRED			= 3;

	// General Components types - used in many applications of styling and behaviour
	public static final int			COMPONENT_IMPRESSION					= 0;
	/**
	 * The comment on each type states its scope. MENU_SEG and TXTENTRY_SEG apply only to their own
	 * segment kind.
	 */
	public static final int			COMPONENT_DISPLAY_SEG					= 1;		// Display segment component - bounds, spacing, alignment etc
	public static final int			COMPONENT_MENU_SEG						= 2;		// Menu segment only
	public static final int			COMPONENT_TXTENTRY_SEG					= 3;		// Text entry segment only
	public static final int			COMPONENT_SCROLL_AREA					= 4;		// Scroll container display segment
	public static final int			COMPONENT_SCROLL_BAR					= 5;		// Scroll container scroll bar
	public static final int			COMPONENT_EXTERNAL						= 6;		// Photos etc added to any layout by a media provider
	public static final int			COMPONENT_REPLACEMENT					= 7;		// Loaded replacements on targets such as text entry fields, images, animated gifs etc

	/**
	 * IMPRESSION (0) is the default for replacements. TTL values are in milliseconds.
	 */
	public static final int			DURATION_TYPE_IMPRESSION				= 0;		// Default when using replacements. Replacements removed on page render.
	public static final int			DURATION_TYPE_TTL						= 1;		// Expires on TTL (Milliseconds)
	public static final int			DURATION_TYPE_SESSION					= 2;		// Persistant for entire binu session

	// Parameter sub types
	public static final int			PARAM_SUB_TYPE_SET						= 0;
	public static final int			PARAM_SUB_TYPE_GET						= 1;

	// Used to interpret parameter value type
	public static final int			PARAM_VALUE_TYPE_INTEGER				= 0;		// Integer parameter
	public static final int			PARAM_VALUE_TYPE_FLOAT					= 1;		// Float parameter

	// Styling and text options
	// Enumeration for font styling
	public static final int			FONT_EFFECT_BOLD						= 0;
	public static final int			FONT_EFFECT_ITALIC						= 1;
	public static final int			FONT_EFFECT_UNDERLINED					= 2;

	// Enumeration for font size
	public static final int			FONT_SIZE_MEDIUM						= 0;
	public static final int			FONT_SIZE_SMALL							= 1;
	public static final int			FONT_SIZE_LARGE							= 2;

	// Enumeration for font spacing
	public static final int			FONT_SPACING_SYSTEM						= 0;
	public static final int			FONT_SPACING_MONOSPACED					= 1;
	public static final int			FONT_SPACING_PROPORTIONAL				= 2;

	// Impression Types
	public static final int			IMPRESSION_TYPE_STANDARD				= 0;
	public static final int			IMPRESSION_TYPE_TEXT_ENTRY				= 1;

	// Http parameters
	public static final String		HTTP_LOAD_ID							= "LoadId";
	/**
	 * This is sent as a complete raw HTTP reply. CRLF line endings and the trailing empty line end
	 * the header block, and Content-Length 0 says no body follows. Dropping the final CRLF leaves
	 * the response unterminated.
	 */
	public static final String		HTTP_LOGIN_RESPONSE						= "HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n";

	// Http(s) login response
	public static final int			LOGIN_RESPONSE_FAIL						= 0;
	public static final int			LOGIN_RESPONSE_SUCCESS					= 1;
	public static final int			LOGIN_RESPONSE_CONTINUE					= 2;

	/**
	 * A private constructor stops instantiation. The class only holds constants.
	 */
	private ClientEnumerations() {}
}

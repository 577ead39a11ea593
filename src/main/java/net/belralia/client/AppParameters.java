package net.belralia.client;

import net.belralia.shared.ClientEnumerations;

/**
 * Fixed client settings plus static values that can be changed at run time; all times are in
 * milliseconds.
 */
public class AppParameters
{
  public final static String SERVER_ADDRESS = "server.example";
  public final static int SERVER_PORT = 2096;
  
  public final static String DEFAULT_PROXY_URL = "http://gateway.example/home";
  
  public final static String SUPPORT_URL = "http://support.example/c";
  
  public final static int FALLBACK_PORT = 2468;
  
  //Network reconnection timeout (120 seconds)
  public final static int RECONNECTION_TIMEOUT = 120000;
  
  //Initial network connection timeout (120 seconds)
  public final static int INITIAL_CONNECTION_TIMEOUT = 120000;
  
  //TCP read buffer size - 2048 + block header size (32 + 64 = 96)
  public final static int TCP_READ_BUFF_SIZE = 2144;
  
  //Maximum un-fragmentable data record size (2^11)
  public final static int MAX_DATA_RECORD_SIZE = 2048;
  
  //Maximum un-fragmentable payload record size
  public final static int MAX_PAYLOAD_RECORD_SIZE = 25600;
  
  //Ideal record size for malloc
  public final static int IDEAL_GLYPH_RECORD_SIZE = 1024;
  
  public final static int MAX_IMAGE_INFLATION_REQUESTS = 2;
  public final static int MAX_NAVIGATION_REQUESTS = 2;
  
  public final static int INACTIVE_TIMEOUT_PERIOD = 120000;
  
  //Size of the arrays used to hold glyph buffers 
  public final static int GLYPH_BUFF_REALLOC_SIZE = 256;
  
  //Initial delay before running garbage collector
  public final static int GC_RUN_INITIAL_DELAY = 10000;
  /**
   * The collector runs every 10 seconds after the first 10 second delay.
   */
  public final static int GC_RUN_PERIOD = GC_RUN_INITIAL_DELAY;
  
  //Initial delay before sending ping packet
  public static int PING_SEND_INITIAL_DELAY = 15000;
  //Ping packet send period
  public static int PING_SEND_PERIOD = PING_SEND_INITIAL_DELAY;
  
  /**
   * 72000000 ms is 20 hours.
   */
  public static int STATUS_SEND_INITIAL_DELAY = 72000000;
  public static int STATUS_SEND_PERIOD = STATUS_SEND_INITIAL_DELAY;
  public static int STATISTICS_SEND_INITIAL_DELAY = 72000000;
  /**
   * Three times the statistics delay: 216000000 ms, or 60 hours.
   */
  public static int STATISTICS_SAVE_PERIOD = 3 * STATISTICS_SEND_INITIAL_DELAY;
  
  //Issue out of memory warning when count of bytes remaining in memory is lower than this
  public static int OOM_THRESHOLD = 5120;
  
  //Maximum size of raw glyph store
  public static int MAX_GLYPH_STORE_SIZE = 1048576;
  
  //Maximum number of ping packets client is willing to send when queue is over loaded
  public static int MAX_SERVER_PING_PACKETS = 10;
  
  //Maximum size of long term store payload store
  public static int LTS_MAX_PAYLOAD_STORE_SIZE = 1048576;
  
  //Maximum number of long term store payloads that can be written at any one time
  public static int LTS_MAX_PAYLOAD_WRITE_COUNT = 5;
  
  //Maximum total size of payloads that can be written at any one time
  public static int LTS_MAX_PAYLOAD_WRITE_SIZE = 12288;
  
  //Maximum size of payload store
  public static int MAX_PAYLOAD_STORE_SIZE = 1048576;
  
  //Maximum number of payloads thread can write at any one time
  public static int MAX_PAYLOAD_WRITE_COUNT = 5;
  
  //Maximum total size of payloads that can be written at any one time
  public static int MAX_PAYLOAD_WRITE_SIZE = 12288;
  
  //Maximum cummulative size of items in memory model when using memory model (5242880 = 5Mb) 
  public static int MAX_SESSION_STORE_SIZE_MEMORY_MODEL =  5242880;
  
  //Maximum cummulative size of items in page store 
  public static int MAX_SESSION_STORE_SIZE =  1048576;
  
  //Minimum number of session items to write per thread
  public static int MIN_SESSION_WRITE_COUNT = 5;
  
  //Maximum number of session items to write per thread
  public static int MAX_SESSION_WRITE_COUNT = 10;
  
  //Size of glyph pool
  public static int GLYPH_POOL_SIZE = 2;
  
  //Size of integer buffer pool
  public static int UBER_INT_ARRAY_POOL_SIZE = 2;
  
  //Size of byte buffer pool
  public static int BYTE_BUF_POOL_SIZE = 2;
  
  //Size of byte array pool
  public static int BYTE_ARRAY_POOL_SIZE = 2;
  
  //size of byte buffers in byte array pool
  public static int BYTE_ARRAY_DEFAULT_SIZE = 100;
  
  //Size of integer array pool
  public static int INT_ARRAY_POOL_SIZE = 2;
  
  //size of int buffers in int array pool
  public static int INT_ARRAY_DEFAULT_SIZE = 100;
  
  //Size of impression text image packet pool
  public static int TXT_IMG_PKT_POOL_SIZE = 1;
  
  //Size of impression text sequence packet pool
  public static int TXT_SEQ_PKT_POOL_SIZE = 1;
  
  //Size of int array pool
  public static int INT_ARRAY2_POOL_SIZE = 10;
  
  //Colours
  public static int ACTIVE_SEGMENT_COLOUR = 126;
  
  /**
   * Colours are packed as 0xRRGGBB: black background, white text.
   */
  public static int SPLASH_BACKGROUND = 0x000000;
  public static int SPLASH_TEXT = 0xFFFFFF;
  
  public static int GLYPH_CACHE_MAX_SIZE = 100;
  
  public static int MAX_RAW_GLYPH_SUB_CACHES = 10;
  
  //memory management
  
  public static int DICTIONARY_MAX_CACHE_SIZE = 5;
  public static int PAGE_MAX_CACHE_SIZE = 5;
  public static int SEGMENT_MAX_CACHE_SIZE = 10;
  public static int IMAGE_MAX_CACHE_SIZE = 4;
  public static int LOCAL_IMAGE_CACHE_SIZE = 10;
  
  //queue sizes
  public static int MAX_L2_IMAGE_QUEUE_SIZE = 10;
  public static int MAX_L2_SESSION_QUEUE_SIZE = 60;
  public static int PAYLOAD_REQUESTS_QUEUE_SIZE = 10;
  public static int SEGMENT_REQUESTS_QUEUE_SIZE = 20;
  public static int GLYPH_REQUESTS_QUEUE_SIZE = 50;
  public static int DICTIONARY_REQUESTS_QUEUE_SIZE = 10;
  
  public static final int MAX_MODEL_GEOMETRY = 30;
  public static final int MAX_MODEL_GEOMETRY_MENU = 10;
  public static final int MAX_MODEL_KEYMAPS = 10;
  public static final int MAX_MODEL_KEYMAPS_MENU = 1;
  
  public static final int PAGE_CONSTRUCTION_STACK_MAX_SIZE = 2;
  public static final int SEGMENT_CONSTRUCTION_STACK_MAX_SIZE = 2;
  
  public static int LOW_MEMORY_WARNING_THRESHOLD = 75;
  
  public static final int KEY_QUEUE_SIZE = 5;
  
  public final static String WORKER_THREAD_NAME = "WorkerThread";
  public final static String COMMS_THREAD_NAME = "CommsThread";
  
  public final static int RESET_ACK_TIMEOUT = 20000;
  
  public static final int MIN_RESET_INTERVAL = 10000;
  
  public static final int LAST_SESSION_STAT_UPLOAD_MIN_WAIT_TIME = 10000;
  
  public static final int STAT_PERSIST_MIN_WAIT_TIME = 30000;
  
  public static final int IMPRESSION_MGR_MAX_DICTIONARIES = 25;
  public static final int IMPRESSION_MGR_MAX_PAYLOADS = 20;
  public static final int IMPRESSION_MGR_MAX_SEGMENTS = 25;
  public static final int IMPRESSION_MGR_MAX_MISSING_GLYPHS = 50;
  
  public static final int IMPRESSION_REQUEST_TIMEOUT = 20000;
  /**
   * Back-stack requests share the 20 second impression request timeout.
   */
  public static final int BACKSTACK_TIMEOUT = IMPRESSION_REQUEST_TIMEOUT;
  
  public static final int MIN_GLYPHS_FOR_PERSIST = 25;
  
  public static final int MIN_SESSION_ITEMS_FOR_PERSIST = 1;
  
  public static final int RAW_GLYPH_SUB_CACHE_SIZE = 100;
  public static final int APPLICATION_SHUT_DOWN_DELAY = 5000;
  
  public static final int APPLICATION_GAUGE_UPDATE_RATE = 250;


  private AppParameters()
  {
  }
  
  /**
   * Looks up a tunable by numeric key and returns -1 for an unknown key. Keys 1, 4, 5, 10 and 12
   * have no mapping, and the key set must match setParameter.
   */
  public static int getParameter(int paramKey)
  {
    int ret = -1;
    switch (paramKey)
    {
      case ClientEnumerations.PARAM_TYPE_GLYPH_CACHE_MAX_SIZE:
        ret = AppParameters.GLYPH_CACHE_MAX_SIZE;
        break;
        
      case ClientEnumerations.PARAM_TYPE_RAW_GLYPH_MAX_SUBCACHES:
        ret = AppParameters.MAX_RAW_GLYPH_SUB_CACHES;
        break;
        
      case ClientEnumerations.PARAM_TYPE_DICTIONARY_CACHE_MAX_SIZE:
        ret = AppParameters.DICTIONARY_MAX_CACHE_SIZE;
        break;
        
      case ClientEnumerations.PARAM_TYPE_PAGE_CACHE_MAX_SIZE:
        ret = AppParameters.PAGE_MAX_CACHE_SIZE;
        break;
        
      case ClientEnumerations.PARAM_TYPE_SEGMENT_CACHE_MAX_SIZE:
        ret = AppParameters.SEGMENT_MAX_CACHE_SIZE;
        break;
        
      case ClientEnumerations.PARAM_TYPE_IMAGE_CACHE_MAX_SIZE:
        ret = AppParameters.IMAGE_MAX_CACHE_SIZE;
        break;
        
      case ClientEnumerations.PARAM_TYPE_LOCAL_IMAGE_CACHE_MAX_SIZE:
        ret = AppParameters.LOCAL_IMAGE_CACHE_SIZE;
        break;
        
      case ClientEnumerations.PARAM_TYPE_L2_IMAGE_QUEUE_MAX_SIZE:
        ret = AppParameters.MAX_L2_IMAGE_QUEUE_SIZE;
        break;
        
      case ClientEnumerations.PARAM_TYPE_L2_SESSION_QUEUE_MAX_SIZE:
        ret = AppParameters.MAX_L2_SESSION_QUEUE_SIZE;
        break;
        
      case ClientEnumerations.PARAM_TYPE_RESOURCE_QUEUE_MAX_PAYLOAD_REQUESTS:
        ret = AppParameters.PAYLOAD_REQUESTS_QUEUE_SIZE;
        break;
        
      case ClientEnumerations.PARAM_TYPE_RESOURCE_QUEUE_MAX_SEGMENT_REQUESTS:
        ret = AppParameters.SEGMENT_REQUESTS_QUEUE_SIZE;
        break;
        
      case ClientEnumerations.PARAM_TYPE_RESOURCE_QUEUE_MAX_GLYPH_REQUESTS:
        ret = AppParameters.GLYPH_REQUESTS_QUEUE_SIZE;
        break;
        
      case ClientEnumerations.PARAM_TYPE_RESOURCE_QUEUE_MAX_DICTIONARY_REQUESTS:
        ret = AppParameters.DICTIONARY_REQUESTS_QUEUE_SIZE;
        break;
        
      case ClientEnumerations.PARAM_TYPE_LOW_MEMORY_THRESHOLD:
        ret = AppParameters.LOW_MEMORY_WARNING_THRESHOLD;
        break;
        
      default: break;
    }
    
    return ret;
  }
  
  /**
   * Overwrites the tunable for a key with no range check and returns false only for an unknown
   * key. Structures already sized from the old value are not rebuilt by this method.
   */
  public static boolean setParameter(int paramKey, int value)
  {
    boolean success = true;
    switch (paramKey)
    {
      case ClientEnumerations.PARAM_TYPE_GLYPH_CACHE_MAX_SIZE:
        AppParameters.GLYPH_CACHE_MAX_SIZE = value;
        break;
        
      case ClientEnumerations.PARAM_TYPE_RAW_GLYPH_MAX_SUBCACHES:
        AppParameters.MAX_RAW_GLYPH_SUB_CACHES = value;
        break;
        
      case ClientEnumerations.PARAM_TYPE_DICTIONARY_CACHE_MAX_SIZE:
        AppParameters.DICTIONARY_MAX_CACHE_SIZE = value;
        break;
        
      case ClientEnumerations.PARAM_TYPE_PAGE_CACHE_MAX_SIZE:
        AppParameters.PAGE_MAX_CACHE_SIZE = value;
        break;
        
      case ClientEnumerations.PARAM_TYPE_SEGMENT_CACHE_MAX_SIZE:
        AppParameters.SEGMENT_MAX_CACHE_SIZE = value;
        break;
        
      case ClientEnumerations.PARAM_TYPE_IMAGE_CACHE_MAX_SIZE:
        AppParameters.IMAGE_MAX_CACHE_SIZE = value;
        break;
        
      case ClientEnumerations.PARAM_TYPE_LOCAL_IMAGE_CACHE_MAX_SIZE:
        AppParameters.LOCAL_IMAGE_CACHE_SIZE = value;
        break;
        
      case ClientEnumerations.PARAM_TYPE_L2_IMAGE_QUEUE_MAX_SIZE:
        AppParameters.MAX_L2_IMAGE_QUEUE_SIZE = value;
        break;
        
      case ClientEnumerations.PARAM_TYPE_L2_SESSION_QUEUE_MAX_SIZE:
        AppParameters.MAX_L2_SESSION_QUEUE_SIZE = value;
        break;
        
      case ClientEnumerations.PARAM_TYPE_RESOURCE_QUEUE_MAX_PAYLOAD_REQUESTS:
        AppParameters.PAYLOAD_REQUESTS_QUEUE_SIZE = value;
        break;
        
      case ClientEnumerations.PARAM_TYPE_RESOURCE_QUEUE_MAX_SEGMENT_REQUESTS:
        AppParameters.SEGMENT_REQUESTS_QUEUE_SIZE = value;
        break;
        
      case ClientEnumerations.PARAM_TYPE_RESOURCE_QUEUE_MAX_GLYPH_REQUESTS:
        AppParameters.GLYPH_REQUESTS_QUEUE_SIZE = value;
        break;
        
      case ClientEnumerations.PARAM_TYPE_RESOURCE_QUEUE_MAX_DICTIONARY_REQUESTS:
        AppParameters.DICTIONARY_REQUESTS_QUEUE_SIZE = value;
        break;
        
      case ClientEnumerations.PARAM_TYPE_LOW_MEMORY_THRESHOLD:
        AppParameters.LOW_MEMORY_WARNING_THRESHOLD = value;
        break;
        
      default: success = false;
    }
    
    return success;
  }
}

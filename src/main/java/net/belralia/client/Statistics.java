/*
 * Gathers client-wide counters, timings and memory readings in public static fields that other
 * code updates directly. On request it copies them into one fixed table of 49 rows, each a pair of
 * statistic id and value. initStatisticsArray builds that table once when the class loads and
 * fixes which id each row holds. getStatisticsSnapshot then overwrites the value column in place,
 * narrowing long totals to int and taking the store sizes and raw glyph image count from its
 * caller. The snapshot and getRawSet both return that same array object, so every caller shares it
 * and each new snapshot overwrites the values seen by earlier callers.
 */
package net.belralia.client;

import net.belralia.shared.ClientEnumerations;

public class Statistics
{
    /**
     * The row index written here must match the row given that statistic's id in
     * initStatisticsArray, or values are reported under the wrong id. Each (int) cast keeps only
     * the low 32 bits of a long total, so a total above 2147483647 comes out negative.
     */
    public static int[][] getStatisticsSnapshot(int iMainStoreSize, int iMainStoreFree, int iSessionStoreSize, int iSessionStoreFree, int iNumberRawGlyphImages)
    {
        // If any step throws, the exception is swallowed and the rows not yet reached keep their
        // values from the previous snapshot.
        try
        {
            statisticsSet[0][1] = numberPacketsReceived;
            statisticsSet[1][1] = numberBytesReceived;
            statisticsSet[2][1] = numberPacketsSent;
            statisticsSet[3][1] = numberBytesSent;
            statisticsSet[4][1] = numberCommsWrites;
            statisticsSet[5][1] = (int)totalTimeCommsWrites;
            statisticsSet[6][1] = numberCommsReads;
            statisticsSet[7][1] = (int)totalTimeCommsReads;
            // Computed at call time, so each snapshot shows the session length at that moment.
            statisticsSet[8][1] = sessionDuration();
            statisticsSet[9][1] = numberServerResets;
            statisticsSet[10][1] = numberClientResets;
            statisticsSet[11][1] = lastShutdownState;
            statisticsSet[12][1] = numberGlyphsReceived;
            statisticsSet[13][1] = numberGlyphsLoadedFromFlash;
            statisticsSet[14][1] = numberInflatedGlyphs;
            statisticsSet[15][1] = iNumberRawGlyphImages;
            statisticsSet[16][1] = numberPagesReceived;
            statisticsSet[17][1] = numberImagesReceived;
            // Rows 18 to 21, the store sizes, come from the caller.
            statisticsSet[18][1] = iMainStoreSize;
            statisticsSet[19][1] = iMainStoreFree;
            statisticsSet[20][1] = iSessionStoreSize;
            statisticsSet[21][1] = iSessionStoreFree;
            statisticsSet[22][1] = numberGlyphPersistTasks;
            statisticsSet[23][1] = (int)totalTimeGlyphPersistTasks;
            statisticsSet[24][1] = numberPayloadPersistTasks;
            statisticsSet[25][1] = (int)totalTimePayloadPersistTasks;
            statisticsSet[26][1] = numberSessionPersistTasks;
            statisticsSet[27][1] = (int)totalTimeSessionPersistTasks;
            statisticsSet[28][1] = totalMemory();
            statisticsSet[29][1] = availableMemory();
            // Stays -1 until sampleMemory has run at least once; row 31 behaves the same way.
            statisticsSet[30][1] = (int)minMemory;
            statisticsSet[31][1] = (int)maxMemory;
            statisticsSet[32][1] = numberOOMErrors;
            statisticsSet[33][1] = numberRawGlyphCacheResizes;
            // Rows 47 and 48 report -1 until other code records a keystroke response time.
            statisticsSet[34][1] = (int)totalSizeMainImageCache;
            statisticsSet[35][1] = (int)totalSizePageLocalLargeImageCache;
            statisticsSet[36][1] = (int)totalSizePageLocalSmallImageCache;
            statisticsSet[37][1] = numberPageRenders;
            statisticsSet[38][1] = (int)totalTimePageRenders;
            statisticsSet[39][1] = numberPagesNavigatedTo;
            statisticsSet[40][1] = numberPagesRequested;
            statisticsSet[41][1] = numberResourceRequests;
            statisticsSet[42][1] = numberImageInflations;
            statisticsSet[43][1] = (int) totalTimeImageInflations;
            statisticsSet[44][1] = numberImageInflationsFailed;
            statisticsSet[45][1] = totalKeyStrokesForPages;
            statisticsSet[46][1] = (int)totalKeyStrokeResponseTimePages;
            statisticsSet[47][1] = (int)minKeyStrokeResponseTimePages;
            statisticsSet[48][1] = (int)maxKeyStrokeResponseTimePages;
        }
        catch (Exception e)
        {
        }
        // This is not a copy: it is the same array that getRawSet returns.
        return statisticsSet;
    }
    
    /**
     * Does not refresh any values, so it returns the last snapshot's values, or zeros before the
     * first snapshot.
     */
    public static int[][] getRawSet()
    {
        return statisticsSet;
    }

    // Each row holds a statistic id followed by its current value
    private static int[][] initStatisticsArray()
    {
        // Each inner two-slot array allocated here is replaced by the row arrays below, and the
        // rows run from 0 to 48, matching NUMBER_OF_STATISTICS.
        int[][] interim = new int[NUMBER_OF_STATISTICS][2];

        // On OutOfMemoryError the partly filled table is still returned, and rows not yet replaced
        // stay as id 0 and value 0.
        try
        {
	        interim[0] = new int[]{ClientEnumerations.STAT_NUM_PACKETS_RECEIVED, 0};
	        interim[1] = new int[]{ClientEnumerations.STAT_NUM_BYTES_RECEIVED, 0};
	        interim[2] = new int[]{ClientEnumerations.STAT_NUM_PACKETS_SENT, 0};
	        interim[3] = new int[]{ClientEnumerations.STAT_NUM_BYTES_SENT, 0};
	        interim[4] = new int[]{ClientEnumerations.STAT_NUM_COMMS_WRITES, 0};
	        interim[5] = new int[]{ClientEnumerations.STAT_TOTAL_TIME_COMMS_WRITES, 0};
	        interim[6] = new int[]{ClientEnumerations.STAT_NUM_COMMS_READS, 0};
	        interim[7] = new int[]{ClientEnumerations.STAT_TOTAL_TIME_COMMS_READS, 0};
	        interim[8] = new int[]{ClientEnumerations.STAT_SESSION_DURATION, 0};
	        interim[9] = new int[]{ClientEnumerations.STAT_NUM_SERVER_RESETS, 0};
	        interim[10] = new int[]{ClientEnumerations.STAT_NUM_CLIENT_RESETS, 0};
	        interim[11] = new int[]{ClientEnumerations.STAT_LAST_SHUTDOWN_STATE, 0};

	        interim[12] = new int[]{ClientEnumerations.STAT_NUM_GLYPHS_RECEIVED, 0};
	        interim[13] = new int[]{ClientEnumerations.STAT_NUM_GLYPHS_FROM_FLASH, 0};
	        interim[14] = new int[]{ClientEnumerations.STAT_NUM_GLYPHS_INFLATED, 0};
	        interim[15] = new int[]{ClientEnumerations.STAT_NUM_GLYPHS_RAW, 0};

	        interim[16] = new int[]{ClientEnumerations.STAT_NUM_PAGES_RECEIVED, 0};
	        interim[17] = new int[]{ClientEnumerations.STAT_NUM_IMAGES_RECEIVED, 0};
	        interim[18] = new int[]{ClientEnumerations.STAT_MAIN_STORE_SIZE, 0};
	        interim[19] = new int[]{ClientEnumerations.STAT_MAIN_STORE_FREE, 0};
	        interim[20] = new int[]{ClientEnumerations.STAT_SESSION_STORE_SIZE, 0};
	        interim[21] = new int[]{ClientEnumerations.STAT_SESSION_STORE_FREE, 0};

	        interim[22] = new int[]{ClientEnumerations.STAT_NUM_GLYPH_PERSIST_TASKS, 0};
	        interim[23] = new int[]{ClientEnumerations.STAT_TOTAL_TIME_GLYPH_PERSIST_TASKS, 0};
	        interim[24] = new int[]{ClientEnumerations.STAT_NUM_PAYLOAD_PERSIST_TASKS, 0};
	        interim[25] = new int[]{ClientEnumerations.STAT_TOTAL_TIME_PAYLOAD_PERSIST_TASKS, 0};
	        interim[26] = new int[]{ClientEnumerations.STAT_NUM_SESSION_PERSIST_TASKS, 0};
	        interim[27] = new int[]{ClientEnumerations.STAT_TOTAL_TIME_SESSION_PERSIST_TASKS, 0};

	        interim[28] = new int[]{ClientEnumerations.STAT_TOTAL_MEMORY, 0};
	        interim[29] = new int[]{ClientEnumerations.STAT_AVAILABLE_MEMORY, 0};
	        interim[30] = new int[]{ClientEnumerations.STAT_MIN_MEMORY, 0};
	        interim[31] = new int[]{ClientEnumerations.STAT_MAX_MEMORY, 0};
	        interim[32] = new int[]{ClientEnumerations.STAT_NUM_OUT_OF_MEMORY_ERRORS, 0};
	        interim[33] = new int[]{ClientEnumerations.STAT_NUM_GLYPH_CACHE_RESIZES, 0};
	        interim[34] = new int[]{ClientEnumerations.STAT_TOTAL_SIZE_MAIN_IMAGE_CACHE, 0};
	        interim[35] = new int[]{ClientEnumerations.STAT_TOTAL_SIZE_LOCAL_LARGE_IMAGE_CACHE, 0};
	        interim[36] = new int[]{ClientEnumerations.STAT_TOTAL_SIZE_LOCAL_SMALL_IMAGE_CACHE, 0};

	        interim[37] = new int[]{ClientEnumerations.STAT_NUM_PAGE_RENDERS, 0};
	        interim[38] = new int[]{ClientEnumerations.STAT_TOTAL_TIME_PAGE_RENDERS, 0};
	        interim[39] = new int[]{ClientEnumerations.STAT_NUM_PAGES_NAVIGATED, 0};
	        interim[40] = new int[]{ClientEnumerations.STAT_NUM_PAGES_REQUESTED, 0};
	        interim[41] = new int[]{ClientEnumerations.STAT_NUM_RESOURCE_REQUESTS, 0};
	        interim[42] = new int[]{ClientEnumerations.STAT_NUM_IMAGE_INFLATIONS, 0};
	        interim[43] = new int[]{ClientEnumerations.STAT_TOTAL_TIME_IMAGE_INFLATIONS, 0};
	        interim[44] = new int[]{ClientEnumerations.STAT_NUM_IMAGE_INFLATIONS_FAILED, 0};

            interim[45] = new int[]{ClientEnumerations.STAT_PAGES_FROM_KEYSTROKES, 0};
            interim[46] = new int[]{ClientEnumerations.STAT_TOTAL_TIME_PAGES_FROM_KEYSTROKES, 0};
            interim[47] = new int[]{ClientEnumerations.STAT_MIN_PAGE_KEYSTROKE_RESPONSE_TIME, 0};
            interim[48] = new int[]{ClientEnumerations.STAT_MAX_PAGE_KEYSTROKE_RESPONSE_TIME, 0};
        }
        catch (OutOfMemoryError e)
        {
        }
        return interim;
    }

    /**
     * All members are static, so the class cannot be created from outside.
     */
    private Statistics()
    {
    }

    /**
     * Clears only the three image cache size totals; every other counter and the min/max memory
     * readings keep their values.
     */
    public static void reset()
    {
        totalSizeMainImageCache = 0;
        totalSizePageLocalLargeImageCache = 0;
        totalSizePageLocalSmallImageCache = 0;
    }

    public static void resetActivityTime()
    {
        // Wall-clock milliseconds; -1 until this has been called.
        lastActivityTime = System.currentTimeMillis();
    }

    /**
     * @return free memory at time of sample in bytes
     */
    public static long sampleMemory()
    {
        // -1 in minMemory or maxMemory means no sample has been taken yet. For example, a first
        // sample of 500 sets both to 500, and a later sample of 300 lowers minMemory to 300 while
        // maxMemory stays 500.
        long currentFree = Runtime.getRuntime().freeMemory();

        if(minMemory == -1)
        {
            minMemory = currentFree;
        }
        else
        {
            if(currentFree < minMemory)
            {
                minMemory = currentFree;
            }
        }

        if(maxMemory == -1)
        {
            maxMemory = currentFree;
        }
        else
        {
            if(currentFree > maxMemory)
            {
                maxMemory = currentFree;
            }
        }

        return currentFree;
    }
    
    public static int sessionDuration()
    {
        // Milliseconds since the class loaded, narrowed to int, so it wraps to a negative value
        // after about 24.8 days (2^31 ms).
        return (int)(System.currentTimeMillis() - sessionStart);
    }

    private static float intDiv(int numerator, long denominator)
    {
        // Returns the float quotient, or the numerator unchanged when the denominator is zero; for
        // example, 7 and 2 give 3.5, while 7 and 0 give 7.0.
        return denominator != 0 ? (float)numerator / denominator : numerator;
    }

    public static int availableMemory()
    {
        // Free heap in bytes, narrowed to int.
        return (int)Runtime.getRuntime().freeMemory();
    }

    public static int totalMemory()
    {
        return (int)Runtime.getRuntime().totalMemory();
    }

    /**
     * Plain static fields with no synchronisation; other code increments them and
     * getStatisticsSnapshot reads them.
     */
    public static int numberPacketsReceived;
    public static int numberBytesReceived;
    public static int numberPacketsSent;
    public static int numberBytesSent;
    public static int numberCommsWrites;
    public static long totalTimeCommsWrites;
    public static int numberCommsReads;
    public static long totalTimeCommsReads;

    public static int numberClientResets;
    public static int numberServerResets;
    public static int lastShutdownState;

    public static int numberGlyphsReceived;
    public static int numberGlyphsLoadedFromFlash;
    public static int numberInflatedGlyphs;
    public static long totalSizeMainImageCache;
    public static long totalSizePageLocalLargeImageCache;
    public static long totalSizePageLocalSmallImageCache;

    public static int numberPagesReceived;
    public static int numberImagesReceived;

    public static int numberGlyphPersistTasks;
    public static long totalTimeGlyphPersistTasks;
    public static int numberPayloadPersistTasks;
    public static long totalTimePayloadPersistTasks;
    public static int numberSessionPersistTasks;
    public static long totalTimeSessionPersistTasks;

    public static int numberOOMErrors;
    public static int numberRawGlyphCacheResizes;

    public static int numberPageRenders;
    public static long totalTimePageRenders;
    public static int numberPagesNavigatedTo;
    public static int numberResourceRequests;
    public static int numberPagesRequested;
    public static int numberImageInflations;
    public static long totalTimeImageInflations;
    public static int numberImageInflationsFailed;
    
    public static int totalKeyStrokesForPages;
    public static long totalKeyStrokeResponseTimePages;
    /**
     * -1 marks that no keystroke response time has been recorded; the snapshot passes it through
     * as is.
     */
    public static long minKeyStrokeResponseTimePages = -1;
    public static long maxKeyStrokeResponseTimePages = -1;

    public static long lastActivityTime = -1;
    /**
     * Both -1 until the first sampleMemory call; after that they hold the lowest and highest free
     * heap seen.
     */
    public static long minMemory = -1;
    public static long maxMemory = -1;

    /**
     * Fixed when the class initialises, and nothing shown here resets it.
     */
    private static long sessionStart = System.currentTimeMillis();

    /**
     * Must equal the number of rows filled in initStatisticsArray and getStatisticsSnapshot.
     */
    public static final int NUMBER_OF_STATISTICS = 49;

    /**
     * Built once during class initialisation; every snapshot then writes into this single array.
     */
    private static int[][] statisticsSet = initStatisticsArray();

}

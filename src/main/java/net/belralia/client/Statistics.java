package net.belralia.client;

import java.lang.reflect.Array;

/**
 * Process-wide counters kept as public statics, and a fixed table that reports them as id/value
 * rows.
 */
public class Statistics
{
    /**
     * Fills column 1 of each row in the order initStatisticsArray sets the ids, so row 8 always
     * carries id 20, the session duration. Long totals are cast to int, keeping only their low 32
     * bits. Values held outside this class come in as arguments. The same shared array is returned
     * on every call, so callers see later snapshots overwrite it.
     */
    public static int[][] getStatisticsSnapshot(int iCommsPending, int iCommsWaitingTimeout, int iRawImagePoolCacheHitsMain, int iRawImagePoolCacheHitsLocalLarge, int iNumberRawGlyphImages)
    {
        // Any exception leaves the rows written so far updated and the rest holding their previous
        // values; the table is still returned.
        try
        {
            statisticsSet[0][1] = numberPacketsReceived;
            statisticsSet[1][1] = numberBytesReceived;
            statisticsSet[2][1] = numberPacketsSent;
            statisticsSet[3][1] = numberBytesSent;
            statisticsSet[4][1] = numberCommsWrites;
            // Times and sizes stored as long are narrowed here; the raw long fields keep the full
            // value.
            statisticsSet[5][1] = (int)totalTimeCommsWrites;
            statisticsSet[6][1] = numberCommsReads;
            statisticsSet[7][1] = (int)totalTimeCommsReads;
            // Milliseconds since the class was loaded, worked out again on each snapshot.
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
            // From this row to row 33 the values come from the caller, so this table only holds
            // what the caller passes in.
            statisticsSet[18][1] = iCommsPending;
            statisticsSet[19][1] = iCommsWaitingTimeout;
            statisticsSet[20][1] = iRawImagePoolCacheHitsMain;
            statisticsSet[21][1] = iRawImagePoolCacheHitsLocalLarge;
            statisticsSet[22][1] = numberGlyphPersistTasks;
            statisticsSet[23][1] = (int)totalTimeGlyphPersistTasks;
            statisticsSet[24][1] = numberPayloadPersistTasks;
            statisticsSet[25][1] = (int)totalTimePayloadPersistTasks;
            statisticsSet[26][1] = numberSessionPersistTasks;
            statisticsSet[27][1] = (int)totalTimeSessionPersistTasks;
            statisticsSet[28][1] = totalMemory();
            statisticsSet[29][1] = availableMemory();
            // Stays -1 until sampleMemory has run once.
            statisticsSet[30][1] = (int)minMemory;
            statisticsSet[31][1] = (int)maxMemory;
            statisticsSet[32][1] = numberOOMErrors;
            statisticsSet[33][1] = numberRawGlyphCacheResizes;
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
            // Both key-stroke extremes stay -1 in the snapshot until something outside this class
            // sets them.
            statisticsSet[47][1] = (int)minKeyStrokeResponseTimePages;
            statisticsSet[48][1] = (int)maxKeyStrokeResponseTimePages;
        }
        catch (Exception e)
        {
        }
        return statisticsSet;
    }
    
    /**
     * Returns the same array as getStatisticsSnapshot without refreshing it, so the values are
     * from the last snapshot or the initial zeros.
     */
    public static int[][] getRawSet()
    {
        return statisticsSet;
    }

    // Each row holds a statistic id followed by its current value
    private static int[][] initStatisticsArray()
    {
        // Rows must number NUMBER_OF_STATISTICS; a row index of 49 or more in the snapshot would
        // throw and be swallowed there.
        final int[] size = {NUMBER_OF_STATISTICS, 2};
        int[][] interim = (int[][]) Array.newInstance(Integer.TYPE, size);

        try
        {
	        // Column 0 is a fixed id and column 1 the value. Ids come in groups from 0, 20, 40,
	        // 60, 80 and 100, so the row index and the id differ after row 7, for example row 8
	        // has id 20.
	        interim[0] = new int[]{0, 0};
	        interim[1] = new int[]{1, 0};
	        interim[2] = new int[]{2, 0};
	        interim[3] = new int[]{3, 0};
	        interim[4] = new int[]{4, 0};
	        interim[5] = new int[]{5, 0};
	        interim[6] = new int[]{6, 0};
	        interim[7] = new int[]{7, 0};
	        interim[8] = new int[]{20, 0};
	        interim[9] = new int[]{21, 0};
	        interim[10] = new int[]{22, 0};
	        interim[11] = new int[]{23, 0};

	        interim[12] = new int[]{24, 0};
	        interim[13] = new int[]{25, 0};
	        interim[14] = new int[]{26, 0};
	        interim[15] = new int[]{27, 0};

	        interim[16] = new int[]{28, 0};
	        interim[17] = new int[]{29, 0};
	        interim[18] = new int[]{40, 0};
	        interim[19] = new int[]{41, 0};
	        interim[20] = new int[]{42, 0};
	        interim[21] = new int[]{43, 0};

	        interim[22] = new int[]{44, 0};
	        interim[23] = new int[]{45, 0};
	        interim[24] = new int[]{46, 0};
	        interim[25] = new int[]{47, 0};
	        interim[26] = new int[]{48, 0};
	        interim[27] = new int[]{49, 0};

	        interim[28] = new int[]{60, 0};
	        interim[29] = new int[]{61, 0};
	        interim[30] = new int[]{62, 0};
	        interim[31] = new int[]{63, 0};
	        interim[32] = new int[]{64, 0};
	        interim[33] = new int[]{65, 0};
	        interim[34] = new int[]{66, 0};
	        interim[35] = new int[]{67, 0};
	        interim[36] = new int[]{68, 0};

	        interim[37] = new int[]{80, 0};
	        interim[38] = new int[]{81, 0};
	        interim[39] = new int[]{82, 0};
	        interim[40] = new int[]{83, 0};
	        interim[41] = new int[]{84, 0};
	        interim[42] = new int[]{85, 0};
	        interim[43] = new int[]{86, 0};
	        interim[44] = new int[]{87, 0};

            // The key-stroke group, ids 100 to 103, fills the last four rows, 45 to 48.
            interim[45] = new int[]{100, 0};
            interim[46] = new int[]{101, 0};
            interim[47] = new int[]{102, 0};
            interim[48] = new int[]{103, 0};
        }
        catch (OutOfMemoryError e)
        {
        }
        return interim;
    }

    private Statistics()
    {
    }

    /**
     * Clears only the three image cache size totals; every other counter keeps running.
     */
    public static void reset()
    {
        totalSizeMainImageCache = 0;
        totalSizePageLocalLargeImageCache = 0;
        totalSizePageLocalSmallImageCache = 0;
    }

    public static void resetActivityTime()
    {
        lastActivityTime = System.currentTimeMillis();
    }

    /**
     * @return free memory at time of sample in bytes
     */
    public static long sampleMemory()
    {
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
        return (int)(System.currentTimeMillis() - sessionStart);
    }

    /**
     * With a zero denominator it returns the numerator unchanged instead of dividing, so 7 / 0
     * gives 7.0.
     */
    private static float intDiv(int numerator, long denominator)
    {
        return denominator != 0 ? (float)numerator / denominator : numerator;
    }

    /**
     * Free heap in bytes, cast to int.
     */
    public static int availableMemory()
    {
        return (int)Runtime.getRuntime().freeMemory();
    }

    public static int totalMemory()
    {
        return (int)Runtime.getRuntime().totalMemory();
    }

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
    public static long minKeyStrokeResponseTimePages = -1;
    public static long maxKeyStrokeResponseTimePages = -1;

    public static long lastActivityTime = -1;
    public static long minMemory = -1;
    public static long maxMemory = -1;

    /**
     * Set once when the class loads; nothing shown resets it.
     */
    private static long sessionStart = System.currentTimeMillis();

    public static final int NUMBER_OF_STATISTICS = 49;

    /**
     * Must be declared after NUMBER_OF_STATISTICS because static initialisers run in text order.
     */
    private static int[][] statisticsSet = initStatisticsArray();

}

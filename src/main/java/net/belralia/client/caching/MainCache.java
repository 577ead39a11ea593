/*
 * Keeps four fixed-size ring buffers in RAM (dictionaries, image payloads, pages and segments)
 * plus a GlyphCache, all static and guarded by the class monitor. initialise must run first to
 * size the arrays from AppParameters. After that, each add method advances its insertion pointer
 * and overwrites whatever was in that slot, while each lookup scans the whole array by id through
 * findRAMIndex. Image adds and clears keep Statistics.totalSizeMainImageCache in step with the
 * payloads held, and glyph calls are forwarded to the GlyphCache under the same lock.
 */
package net.belralia.client.caching;

import net.belralia.client.AppParameters;
import net.belralia.client.Glyph;
import net.belralia.client.Impression;
import net.belralia.client.SegmentBase;
import net.belralia.client.Statistics;
import net.belralia.client.comms.protocol.pup.PUPDictPacket;
import net.belralia.client.comms.protocol.pup.PUPPayloadPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.BiNuException;

public class MainCache {
    /**
     * Each MaxSize field is the length of its array. Each InsertionPointer holds the slot written
     * last, or -1 when nothing has been written since initialise or a clear.
     */
    private static int dictionaryCacheMaxSize;
    private static int dictionaryInsertionPointer;
    private static PUPDictPacket[] dictionaryCache;
    private static int imageCacheMaxSize;
    private static int imageInsertionPointer;

    private static PUPPayloadPacket[] imageCache;
    private static int pageCacheMaxSize;
    private static int pageInsertionPointer;
    private static Impression[] pageCache;
    private static int segmentCacheMaxSize;
    private static int segmentInsertionPointer;
    private static SegmentBase[] segmentCache;

    private static GlyphCache glyphCache;

    private MainCache() {
    }

    public static synchronized void addDictionaryToRAMCache(PUPDictPacket aDict) {
        // The pointer is pre-incremented and then wrapped. With a max size of 4 it goes -1, 0, 1,
        // 2, 3 and back to 0, so the fifth dictionary replaces the first. Adds never check for an
        // entry that already has the same id.
        dictionaryInsertionPointer = ++dictionaryInsertionPointer % dictionaryCacheMaxSize;

        dictionaryCache[dictionaryInsertionPointer] = aDict;
    }

    public static synchronized boolean addGlyph(int aSignature, PUPRawPacket aRawGlyph)
            throws BiNuException, OutOfMemoryError {
        return glyphCache.addGlyph(aSignature, aRawGlyph);
    }

    public static synchronized void addImageToRAMCache(PUPPayloadPacket aPayload) {
        imageInsertionPointer = ++imageInsertionPointer % imageCacheMaxSize;

        // The evicted payload's size is taken off the running total before its slot is reused, so
        // the statistic counts only payloads still held.
        PUPPayloadPacket oldPkt = imageCache[imageInsertionPointer];

        if (oldPkt != null) {
            Statistics.totalSizeMainImageCache -= oldPkt.totalSizeInBytes();
        }

        imageCache[imageInsertionPointer] = aPayload;
        Statistics.totalSizeMainImageCache += aPayload.totalSizeInBytes();
    }

    public static synchronized void addPageToRAMCache(Impression aPage) {
        pageInsertionPointer = ++pageInsertionPointer % pageCacheMaxSize;

        pageCache[pageInsertionPointer] = aPage;
    }

    public static synchronized void addSegment(SegmentBase aSegment) {
        // Empties the first slot whose entry has aSegment's id; aSegment is used only for that id.
        int i = findRAMIndex(aSegment.getId(), segmentCache);

        if (i != -1) {
            segmentCache[i] = null;
        }
    }

    public static synchronized void addSegmentToRAMCache(SegmentBase aSegment) {
        segmentInsertionPointer = ++segmentInsertionPointer % segmentCacheMaxSize;
        segmentCache[segmentInsertionPointer] = aSegment;
    }

    /**
     * Clears the glyph cache first, then the image payloads with their byte statistic, then
     * dictionaries, pages and segments.
     */
    public static final synchronized void clearAll() {
        glyphCache.clear();
        clearPayloads();
        clearSession();
    }

    public static final synchronized void clearGlyphCache() {
        glyphCache.clear();
    }

    public static final synchronized void clearPayloads() {
        // Reset to -1 so the next insert starts again at slot 0; the cache holds no image bytes.
        imageInsertionPointer = -1;
        // Every slot is emptied below, so the byte total can be zeroed outright instead of being
        // reduced entry by entry.
        Statistics.totalSizeMainImageCache = 0;

        for (int i = 0; i < imageCacheMaxSize; i++) {
            imageCache[i] = null;
        }

        // This is only a request to the JVM; collection may happen later or not at all.
        System.gc();
    }

    public static final synchronized void clearSession() {
        dictionaryInsertionPointer = -1;

        for (int i = 0; i < dictionaryCacheMaxSize; i++) {
            dictionaryCache[i] = null;
        }

        pageInsertionPointer = -1;

        for (int i = 0; i < pageCacheMaxSize; i++) {
            pageCache[i] = null;
        }

        segmentInsertionPointer = -1;

        for (int i = 0; i < segmentCacheMaxSize; i++) {
            segmentCache[i] = null;
        }

        System.gc();
    }

    /**
     * A linear scan that returns the lowest index whose non-null entry has the wanted id, or -1
     * when nothing matches or the array is null. Adds never replace by id, so duplicates can
     * coexist, and the lowest slot wins even when it is not the latest entry added. The typed
     * cache arrays are passed as ICacheable arrays through Java array covariance.
     */
    private static synchronized int findRAMIndex(int aNeeded, ICacheable[] aCache) {
        int retIndex = -1;

        if (aCache != null) {
            for (int i = 0; i < aCache.length; i++) {
                if ((aCache[i] != null) && (aCache[i].getId() == aNeeded)) {
                    retIndex = i;

                    break;
                }
            }
        }

        return retIndex;
    }

    public static synchronized PUPDictPacket getDictionaryFromRAMCache(int aDictKey) {
        int i = findRAMIndex(aDictKey, dictionaryCache);
        PUPDictPacket retDict = null;

        if (i != -1) {
            retDict = dictionaryCache[i];
        }

        return retDict;
    }

    public static synchronized int getGlyphCacheSize() {
        return glyphCache.getSize();
    }

    public static synchronized int getGlyphCommitPointer() {
        return glyphCache.getCommitPointer();
    }

    public static synchronized PUPPayloadPacket getImageFromRAMCache(int aSignature) {
        int i = findRAMIndex(aSignature, imageCache);
        PUPPayloadPacket retImage = null;

        if (i != -1) {
            retImage = imageCache[i];
        }

        return retImage;
    }

    public static synchronized int getLastInsertionPointer() {
        return glyphCache.getLastInsertionPointer();
    }
    /**
     * The class object is the monitor that every static synchronized method here locks. A caller
     * who synchronizes on it blocks all cache operations while holding it.
     */
    public static synchronized Class getLock() {
        return MainCache.class;
    }

    public static synchronized int getOutstandingGlyphCommitCount() {
        return glyphCache.getOutstandingCommitCount();
    }

    public static synchronized Impression getPageFromRAMCache(int aPageKey) {
        int i = findRAMIndex(aPageKey, pageCache);
        Impression retPage = null;

        if (i != -1) {
            retPage = pageCache[i];

            // Expired pages are evicted lazily: a hit on one empties its slot and is reported as a
            // miss.
            if (retPage.iHasExpired) {
                pageCache[i] = null;
                retPage = null;
            }
        }

        return retPage;
    }

    public static synchronized PUPRawPacket getRawGlyph(int aSig) throws Exception {
        return glyphCache.getRawGlyph(aSig);
    }

    public static synchronized SegmentBase getSegmentFromRAMCache(int aSegKey) {
        int i = findRAMIndex(aSegKey, segmentCache);
        SegmentBase retSegment = null;

        if (i != -1) {
            retSegment = segmentCache[i];
        }

        return retSegment;
    }

    public static synchronized boolean hasOutstandingGlyphCommits() {
        return glyphCache.hasOutstandingCommits();
    }

    /**
     * This method is not synchronized and must be called before any other. The add, clear and
     * glyph methods dereference the arrays and glyphCache. All pointers start at -1, so the first
     * add to each cache lands in slot 0.
     */
    public static void initialise() {
        pageInsertionPointer = -1;
        pageCacheMaxSize = AppParameters.PAGE_MAX_CACHE_SIZE;
        pageCache = new Impression[pageCacheMaxSize];

        imageInsertionPointer = -1;
        imageCacheMaxSize = AppParameters.IMAGE_MAX_CACHE_SIZE;
        imageCache = new PUPPayloadPacket[imageCacheMaxSize];

        segmentInsertionPointer = -1;
        segmentCacheMaxSize = AppParameters.SEGMENT_MAX_CACHE_SIZE;
        segmentCache = new SegmentBase[segmentCacheMaxSize];

        dictionaryInsertionPointer = -1;
        dictionaryCacheMaxSize = AppParameters.DICTIONARY_MAX_CACHE_SIZE;
        dictionaryCache = new PUPDictPacket[dictionaryCacheMaxSize];

        glyphCache = new GlyphCache();
    }

    /**
     * Drops all references. Afterwards, lookups return null because findRAMIndex treats a null
     * array as empty. Add, clear and glyph calls throw NullPointerException until initialise runs
     * again.
     */
    public static final synchronized void release() {
        dictionaryCache = null;
        pageCache = null;
        imageCache = null;
        segmentCache = null;
        glyphCache = null;
    }

    public static synchronized void removeDictionaryFromRAMCache(int aDictKey) {
        int i = findRAMIndex(aDictKey, dictionaryCache);

        if (i != -1) {
            dictionaryCache[i] = null;
        }
    }

    public static synchronized void removePageFromRAMCache(int aPageKey) {
        int i = findRAMIndex(aPageKey, pageCache);

        if (i != -1) {
            pageCache[i] = null;
        }
    }

    public static synchronized Glyph retrieveColouredGlyph(Glyph aGlyph, int aColour)
            throws BiNuException, OutOfMemoryError {
        return glyphCache.retrieveColouredGlyph(aGlyph, aColour);
    }

    public static synchronized Glyph retrieveGlyph(int aSig)
            throws BiNuException, Exception, OutOfMemoryError {
        return glyphCache.retrieveGlyph(aSig);
    }

    public static synchronized void setCommitPointer(int aPointer) {
        glyphCache.setCommitPointer(aPointer);
    }
}

/*
 * Keeps one device's client state between runs and turns it into three separate records on a
 * ByteArrayReadWriter: the main record (writeMain/readMain), the static AppParameters limits
 * (writeAppParameters/readAppParameters), and session statistics
 * (writeSessionStatistics/readSessionStats). Each read and write method calls brw.reset() before
 * it touches the buffer, and each reader expects fields in exactly the order its writer wrote
 * them. Between a load and a save, event methods such as onLogin, onFirstRenderAchieved,
 * updatePersistedGlyphCount and onGlyphStoreDeleted update the fields. onApplicationShutdown turns
 * the current session's values into the last-session fields, so it must run before writeMain for
 * this session's results to be stored.
 */
package net.belralia.client.caching;

import net.belralia.client.AppParameters;
import net.belralia.client.ByteArrayReadWriter;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ErrorCodes;

public class MetaData {
    
    private final static int INITIAL_STORE_MAGIC_NUMBER = (28031972);
    /**
     * Written as the first int of the main record by writeMain; readMain reads that int and
     * discards it.
     */
    public final static int STORE_MAGIC_NUMBER = (28031982);
        
    ////////////////////////////////////////////////////////////////////////////
    
    private String version;
    /**
     * Stays 0 until onLogin, setDeviceId or readMain sets it.
     */
    private long deviceId;
    /**
     * Set by the constructor or setDeviceIdFromConfigFile only; writeMain does not save it and
     * readMain does not load it.
     */
    private long deviceIdFromConfigFile;
    /**
     * Defaults to the construction time in milliseconds, for example 1700000000000; a later
     * readMain replaces it with the stored value.
     */
    private long loadBalanceId;
    private int lastState;
    /**
     * Glyph count loaded at session start (each start of the storage loads every stored glyph,
     * those persisted earlier in this process included). Together with
     * currentSessionPersistedGlyphCount, the glyphs persisted since that load, it gives
     * lastSessionPersistedGlyphCount at shutdown.
     */
    private int startOfSessionGlyphsLoadedCount = 0;
    /**
     * Running total added by updatePersistedGlyphCount; setStartOfSessionGlyphsLoadedCount and
     * onGlyphStoreDeleted set it back to 0.
     */
    private int currentSessionPersistedGlyphCount;
    /**
     * Holds the previous run's value after readMain, and this run's total once
     * onApplicationShutdown has run; writeMain saves whichever is current.
     */
    private int lastSessionPersistedGlyphCount;
    private boolean lastSessionFirstRenderAchieved;
    /**
     * Set by onFirstRenderAchieved and cleared by onLogin; it reaches the stored record only by
     * being copied in onApplicationShutdown.
     */
    private volatile boolean currentSessionFirstRenderAchieved;
    /**
     * Holds the raw bits from Double.doubleToLongBits, not degrees; Double.longBitsToDouble turns
     * them back into the original double.
     */
    private long lastKnownLatitude;
    private long lastKnownLongitude;
    private int preferredPort;
    /**
     * Set at login and saved in the main record as a single byte.
     */
    private byte _LTSVersion;
    private int _LTSThresholdId;
    /**
     * Not part of any stored record, so it starts as false in each new instance.
     */
    private volatile boolean lastStatsSent;
         
    ////////////////////////////////////////////////////////////////////////////

    public MetaData(final String version, final long devIdFromConfigFile) {
        this.version = version;
        this.deviceIdFromConfigFile = devIdFromConfigFile;
        this.deviceId = 0;
        this.loadBalanceId = System.currentTimeMillis();
        this.lastState = 0;
        this.lastStatsSent = false;
    }

    ////////////////////////////////////////////////////////////////////////////

    public long getConfigFileDeviceId() {
        return this.deviceIdFromConfigFile;
    }
    
    ////////////////////////////////////////////////////////////////////////////

    public long getDeviceId() {
        return this.deviceId;
    }
    
    ////////////////////////////////////////////////////////////////////////////

    public int getLTSThresholdId() {
        return this._LTSThresholdId;
    }
    
    ////////////////////////////////////////////////////////////////////////////

    public byte getLTSVersion() {
        return this._LTSVersion;
    }

    ////////////////////////////////////////////////////////////////////////////
    
    public int getLastAppState() {
        return this.lastState;
    }

    ////////////////////////////////////////////////////////////////////////////

    public long getLastKnownLatitude() {
        return this.lastKnownLatitude;
    }

    ////////////////////////////////////////////////////////////////////////////

    public long getLastKnownLongitude() {
        return this.lastKnownLongitude;
    }

    ////////////////////////////////////////////////////////////////////////////

    public int getLastSessionPersistedGlyphCount() {
        return this.lastSessionPersistedGlyphCount;
    }

    ////////////////////////////////////////////////////////////////////////////

    public long getLoadBalanceId() {
        return this.loadBalanceId;
    }
    
    ////////////////////////////////////////////////////////////////////////////

    public int getPreferredPort() {
        return this.preferredPort;
    }

    ////////////////////////////////////////////////////////////////////////////
     
    public String getVersion() {
        return this.version;
    }
    
    ////////////////////////////////////////////////////////////////////////////

    public boolean haveSentLastStats() {
        return this.lastStatsSent;
    }

    ////////////////////////////////////////////////////////////////////////////

    public boolean lastSessionFirstRenderAchieved() {
        return this.lastSessionFirstRenderAchieved;
    }

    ////////////////////////////////////////////////////////////////////////////

    public synchronized void onAppStateChanged(int newState){
        this.lastState = newState;
    }

    ////////////////////////////////////////////////////////////////////////////
    
    public synchronized void onApplicationShutdown(){
        // Copies the in-memory flag so that the next writeMain saves it as last-session data.
        this.lastSessionFirstRenderAchieved = currentSessionFirstRenderAchieved;
        // Example: 120 glyphs loaded at session start plus 30 persisted since gives 150; after
        // onGlyphStoreDeleted both parts are 0, so only glyphs persisted after the deletion count.
        this.lastSessionPersistedGlyphCount = startOfSessionGlyphsLoadedCount + this.currentSessionPersistedGlyphCount;
    }

    ////////////////////////////////////////////////////////////////////////////
    
    public synchronized void onFirstRenderAchieved(){
        this.currentSessionFirstRenderAchieved = true;
    }
    
    ////////////////////////////////////////////////////////////////////////////

    public synchronized void onGlyphStoreDeleted() {
        // Clearing both parts makes a later shutdown report only what is persisted after the store
        // was emptied.
        this.startOfSessionGlyphsLoadedCount = 0;
        this.currentSessionPersistedGlyphCount = 0;
    }
     
    ////////////////////////////////////////////////////////////////////////////

    public synchronized void onLocationRetrieved(double latitude, double longitude) {
        // Stores bit patterns so each coordinate fits a long field of the main record; NaN inputs
        // collapse to the single canonical NaN pattern.
        this.lastKnownLatitude = Double.doubleToLongBits(latitude);
        this.lastKnownLongitude = Double.doubleToLongBits(longitude);
    }
    
    ////////////////////////////////////////////////////////////////////////////

    public synchronized void onLogin( final long deviceId, 
                                      final byte ltsVersion,
                                      final int ltsThresholdId){
        this.deviceId = deviceId;
        this._LTSVersion = ltsVersion;
        this._LTSThresholdId = ltsThresholdId;
        // Each login starts a new session that must reach first render again before shutdown
        // records true.
        this.currentSessionFirstRenderAchieved = false;
    }
    
    ////////////////////////////////////////////////////////////////////////////

    public void onStatisticsSent() {
        // Not synchronized; the field is volatile, so other threads see the change.
        this.lastStatsSent = true;
    }

    ////////////////////////////////////////////////////////////////////////////
    
    public synchronized boolean readAppParameters( 
            final ByteArrayReadWriter brw ) throws Exception{
        
        // Each read begins after brw.reset(), so values come back in the same order
        // writeAppParameters put them.
        brw.reset();
        
        // Fourteen ints in a fixed order, assigned to static AppParameters fields, so the loaded
        // values apply to the whole process and not just this instance.
        AppParameters.LOW_MEMORY_WARNING_THRESHOLD = brw.readInt();
        AppParameters.GLYPH_CACHE_MAX_SIZE = brw.readInt();
        AppParameters.MAX_RAW_GLYPH_SUB_CACHES = brw.readInt();
        AppParameters.DICTIONARY_MAX_CACHE_SIZE = brw.readInt();
        AppParameters.PAGE_MAX_CACHE_SIZE = brw.readInt();
        AppParameters.SEGMENT_MAX_CACHE_SIZE = brw.readInt();
        AppParameters.IMAGE_MAX_CACHE_SIZE = brw.readInt();
        AppParameters.LOCAL_IMAGE_CACHE_SIZE = brw.readInt();
        AppParameters.MAX_L2_IMAGE_QUEUE_SIZE = brw.readInt();
        AppParameters.MAX_L2_SESSION_QUEUE_SIZE = brw.readInt();
        AppParameters.PAYLOAD_REQUESTS_QUEUE_SIZE = brw.readInt();
        AppParameters.SEGMENT_REQUESTS_QUEUE_SIZE = brw.readInt();
        AppParameters.GLYPH_REQUESTS_QUEUE_SIZE = brw.readInt();
        AppParameters.DICTIONARY_REQUESTS_QUEUE_SIZE = brw.readInt();
        
        // Always returns true; any failure surfaces as an exception from brw instead.
        return true;
    }

    ////////////////////////////////////////////////////////////////////////////

    public synchronized boolean readMain( final ByteArrayReadWriter brw ) 
            throws Exception{

        brw.reset();
        
        // magic number, not checked
        brw.readInt();

        // The field order here must match writeMain exactly; adding or moving a field means
        // changing both methods together.
        this.version = brw.readUTF();
        this.deviceId = brw.readLong();
        this.loadBalanceId = brw.readLong();
        this.lastState = brw.readInt();
        // This is the count stored by the previous run's shutdown, not a count for the current
        // session.
        this.lastSessionPersistedGlyphCount = brw.readInt();
        this.lastSessionFirstRenderAchieved = brw.readBoolean();
        this.lastKnownLatitude = brw.readLong();
        this.lastKnownLongitude = brw.readLong();
        this.preferredPort = brw.readInt();
        this._LTSVersion = brw.readByte();
        // The last field of the record; anything written after it in writeMain would have to be
        // read here too.
        this._LTSThresholdId = brw.readInt();
            
        return true;
    }

    ////////////////////////////////////////////////////////////////////////////

    public synchronized void readSessionStats( final int[][] stats,
                                               final ByteArrayReadWriter brw )
            throws BiNuException {
        
        brw.reset();

        // The leading int is the row count that writeSessionStatistics wrote.
        final int statsCount = brw.readInt();
        
        // A stored count that differs from the caller's array length is rejected before any row is
        // replaced.
        if( stats.length != statsCount ){
            throw new BiNuException(ErrorCodes.ERROR_STATISTICS_COUNT_MISMATCH);
        }
                    
        // Each row is {statistic id, value}; only the values are stored, so the ids come from the
        // row's position in this fixed table.
        stats[0] = new int[]{0 ,brw.readInt()};
                    
        stats[1] = new int[]{1 ,brw.readInt()};
                    
        stats[2] = new int[]{2 ,brw.readInt()};
                    
        stats[3] = new int[]{3 ,brw.readInt()};
                    
        stats[4] = new int[]{4 ,brw.readInt()};
                    
        stats[5] = new int[]{5 ,brw.readInt()};
                    
        stats[6] = new int[]{6 ,brw.readInt()};
                    
        stats[7] = new int[]{7 ,brw.readInt()};
                    
        // Ids are not contiguous: after 0–7 they continue at 20–29, then 40–49, 60–68, 80–87 and
        // 100–103, 49 rows in all.
        stats[8] = new int[]{20 ,brw.readInt()};
                    
        stats[9] = new int[]{21 ,brw.readInt()};
                    
        stats[10] = new int[]{22 ,brw.readInt()};
                    
        stats[11] = new int[]{23 ,brw.readInt()};
                    
        stats[12] = new int[]{24 ,brw.readInt()};
                    
        stats[13] = new int[]{25 ,brw.readInt()};
                    
        stats[14] = new int[]{26 ,brw.readInt()};
                    
        stats[15] = new int[]{27 ,brw.readInt()};
                    
        stats[16] = new int[]{28 ,brw.readInt()};
                    
        stats[17] = new int[]{29 ,brw.readInt()};
                    
        stats[18] = new int[]{40 ,brw.readInt()};
                    
        stats[19] = new int[]{41 ,brw.readInt()};
                    
        stats[20] = new int[]{42 ,brw.readInt()};
                    
        stats[21] = new int[]{43 ,brw.readInt()};
                    
        stats[22] = new int[]{44 ,brw.readInt()};
                    
        stats[23] = new int[]{45 ,brw.readInt()};
                    
        stats[24] = new int[]{46 ,brw.readInt()};
                    
        stats[25] = new int[]{47 ,brw.readInt()};
                    
        stats[26] = new int[]{48 ,brw.readInt()};
                    
        stats[27] = new int[]{49 ,brw.readInt()};
                    
        stats[28] = new int[]{60 ,brw.readInt()};
                    
        stats[29] = new int[]{61 ,brw.readInt()};
                    
        stats[30] = new int[]{62 ,brw.readInt()};
                    
        stats[31] = new int[]{63 ,brw.readInt()};
                    
        stats[32] = new int[]{64 ,brw.readInt()};
                    
        stats[33] = new int[]{65 ,brw.readInt()};
                    
        stats[34] = new int[]{66 ,brw.readInt()};
                    
        stats[35] = new int[]{67 ,brw.readInt()};
                    
        stats[36] = new int[]{68 ,brw.readInt()};
                    
        stats[37] = new int[]{80 ,brw.readInt()};
                    
        stats[38] = new int[]{81 ,brw.readInt()};
                    
        stats[39] = new int[]{82 ,brw.readInt()};
                    
        stats[40] = new int[]{83 ,brw.readInt()};
                    
        stats[41] = new int[]{84 ,brw.readInt()};
                    
        stats[42] = new int[]{85 ,brw.readInt()};
                    
        stats[43] = new int[]{86 ,brw.readInt()};
                    
        stats[44] = new int[]{87 ,brw.readInt()};
                    
        // Rows 45 to 48 take ids 100 to 103, ending the table at index 48.
        stats[45] = new int[]{100,brw.readInt()};
                    
        stats[46] = new int[]{101,brw.readInt()};
                    
        stats[47] = new int[]{102,brw.readInt()};
                    
        stats[48] = new int[]{103,brw.readInt()};
    }
    
    ////////////////////////////////////////////////////////////////////////////
    
    public void setDeviceId(final long deviceId) {
        // The plain setters are not synchronized, unlike the event methods above.
        this.deviceId = deviceId;
    }
    
    ////////////////////////////////////////////////////////////////////////////

    public void setDeviceIdFromConfigFile(final long deviceIdFromConfigFile) {
        this.deviceIdFromConfigFile = deviceIdFromConfigFile;
    }
    
    ////////////////////////////////////////////////////////////////////////////

    public void setLTSThresholdId( final int _LTSThresholdId ) {
        this._LTSThresholdId = _LTSThresholdId;
    }

    ////////////////////////////////////////////////////////////////////////////
    
    public void setLTSVersion( final byte _LTSVersion ) {
        this._LTSVersion = _LTSVersion;
    }
        
    ////////////////////////////////////////////////////////////////////////////

    public void setLastKnownLatitude(final long lastKnownLatitude) {
        this.lastKnownLatitude = lastKnownLatitude;
    }
    
    ////////////////////////////////////////////////////////////////////////////

    public void setLastKnownLongitude(final long lastKnownLongitude) {
        this.lastKnownLongitude = lastKnownLongitude;
    }
    
        ////////////////////////////////////////////////////////////////////////////

    public void setLastSessionFirstRenderAchieved( 
            final boolean lastSessionFirstRenderAchieved ) {
        // Sets the stored flag directly, without going through onApplicationShutdown.
        this.lastSessionFirstRenderAchieved = lastSessionFirstRenderAchieved;
    }
    
    ////////////////////////////////////////////////////////////////////////////

    public void setLastState(final int lastState) {
        this.lastState = lastState;
    }

    ////////////////////////////////////////////////////////////////////////////

    public void setLoadBalanceId(final long loadBalanceId) {
        this.loadBalanceId = loadBalanceId;
    }
    
    ////////////////////////////////////////////////////////////////////////////

    public void setPreferredPort(final int preferredPort) {
        this.preferredPort = preferredPort;
    }
    
    ////////////////////////////////////////////////////////////////////////////
    
    public void setSentLastStats(final boolean sentLastStats) {
        this.lastStatsSent = sentLastStats;
    }

    ////////////////////////////////////////////////////////////////////////////
        
    public synchronized void setStartOfSessionGlyphsLoadedCount(
            final int startOfSessionGlyphsLoadedCount) {
        // Called when the stored glyphs are loaded; the loaded count becomes the base for the next
        // shutdown total.
        this.startOfSessionGlyphsLoadedCount = startOfSessionGlyphsLoadedCount;
        // Zeroing here means glyphs persisted before this load are counted only through the loaded
        // count, never twice.
        this.currentSessionPersistedGlyphCount = 0;
    }
    
    ////////////////////////////////////////////////////////////////////////////

    public synchronized void updatePersistedGlyphCount(final int newParsedCount){
        // Accumulates over the session. onGlyphStoreDeleted and each load of the stored glyphs
        // reset it to 0. A large running total can overflow int.
        this.currentSessionPersistedGlyphCount += newParsedCount;
    }
    
    ////////////////////////////////////////////////////////////////////////////

    public synchronized void writeAppParameters( 
            final ByteArrayReadWriter brw ) throws Exception{
        
        // Writes the same fourteen AppParameters in the order readAppParameters reads them back.
        brw.reset();

        brw.writeInt( AppParameters.LOW_MEMORY_WARNING_THRESHOLD );
        brw.writeInt( AppParameters.GLYPH_CACHE_MAX_SIZE );
        brw.writeInt( AppParameters.MAX_RAW_GLYPH_SUB_CACHES );
        brw.writeInt( AppParameters.DICTIONARY_MAX_CACHE_SIZE );
        brw.writeInt( AppParameters.PAGE_MAX_CACHE_SIZE );
        brw.writeInt( AppParameters.SEGMENT_MAX_CACHE_SIZE );
        brw.writeInt( AppParameters.IMAGE_MAX_CACHE_SIZE );
        brw.writeInt( AppParameters.LOCAL_IMAGE_CACHE_SIZE );
        brw.writeInt( AppParameters.MAX_L2_IMAGE_QUEUE_SIZE );
        brw.writeInt( AppParameters.MAX_L2_SESSION_QUEUE_SIZE );
        brw.writeInt( AppParameters.PAYLOAD_REQUESTS_QUEUE_SIZE );
        brw.writeInt( AppParameters.SEGMENT_REQUESTS_QUEUE_SIZE );
        brw.writeInt( AppParameters.GLYPH_REQUESTS_QUEUE_SIZE );
        brw.writeInt( AppParameters.DICTIONARY_REQUESTS_QUEUE_SIZE );              
    }
    
    ////////////////////////////////////////////////////////////////////////////

    public synchronized void writeMain( final ByteArrayReadWriter brw ) 
            throws Exception{
        
        brw.reset();
        
        // The magic number comes first, so readMain skips one int before reading the version.
        brw.writeInt(STORE_MAGIC_NUMBER);
        brw.writeUTF( this.version );
        brw.writeLong( this.deviceId );
        brw.writeLong( this.loadBalanceId );
        brw.writeInt( this.lastState );
        // Saves the value computed by onApplicationShutdown; without that call, the previous run's
        // count loaded by readMain is written back unchanged.
        brw.writeInt( this.lastSessionPersistedGlyphCount );
        brw.writeBoolean( this.lastSessionFirstRenderAchieved );
        brw.writeLong( this.lastKnownLatitude );
        brw.writeLong( this.lastKnownLongitude );
        brw.writeInt( this.preferredPort );
        brw.writeByte( this._LTSVersion );
        // Ends the record; readMain reads these fields back in this same order.
        brw.writeInt( this._LTSThresholdId );        
    }

    ////////////////////////////////////////////////////////////////////////////
    
    public synchronized void writeSessionStatistics( 
            final int[][] stats,
            final ByteArrayReadWriter brw ) throws Exception {

        brw.reset();

        // The row count is written first so readSessionStats can compare it with its array length.
        final int z = stats.length;
        
        brw.writeInt(z);

        for (int i = 0; i < z; i++) {
            // Only column 1 is written, so the ids are lost; for example, a 49-row array takes a
            // 4-byte count plus 49 ints, and readSessionStats rebuilds the ids from position.
            brw.writeInt(stats[i][1]);
        }
    }
}

/*
 * Keeps a MetaData object in memory and mirrors it into a small private file. The file is a
 * three-int header of record offsets followed by three records: main, app parameters and session
 * statistics. The constructor and onResume both run _initialise, which creates the file by writing
 * every record or else opens it. An open file whose fourth int lacks the expected marker is
 * treated as an older layout: its ids are copied into MetaData, the whole file is rewritten and
 * wasUpgraded then reports true. Later event callbacks change MetaData and rewrite only the
 * affected record in place, found through its header offset, using one shared buffer and
 * ByteArrayReadWriter.
 */
package net.belralia.platform.android.storage;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import net.belralia.client.ByteArrayReadWriter;
import net.belralia.client.Statistics;
import net.belralia.client.caching.IMetaStore;
import net.belralia.client.caching.MetaData;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ErrorCodes;

public class MetaStoreManager implements IMetaStore {

	private static final String META_STORE = "metaData";
	/**
	 * The header holds three 4-byte int offsets, so the first record always starts at byte 12.
	 */
	private static final int INDEX_RECORD_SIZE = 3*4;
	
	/**
	 * Byte positions inside the header where the main, parameters and statistics record offsets
	 * are stored.
	 */
	private static final int MAIN_RECORD_IDX_OFFSET = 0;
	private static final int PARAM_RECORD_IDX_OFFSET = 4;
	private static final int STATS_RECORD_IDX_OFFSET = 8;
	
	/**
	 * Scratch buffer shared by every record read and write, wrapped by readWriter; it is fixed at
	 * 392 bytes by the constructor.
	 */
	private byte[] dataBuffer;
	private ByteArrayReadWriter readWriter;

	private Context context;
	
	private MetaData metaData;
	
	/**
	 * Set only by openMetaStore when it meets the older layout, and cleared at the start of every
	 * _initialise.
	 */
	private boolean upgraded;
	
	/**
	 * A failed _initialise becomes an initialisation-failure exception, so a constructed instance
	 * has a file that was created or opened.
	 */
	public MetaStoreManager(String version, long configFileDeviceId,Context context) throws BiNuException {
		
		this.context = context;
		
		this.metaData = new MetaData(version,configFileDeviceId);
		this.dataBuffer = new byte[392];
		this.readWriter = new ByteArrayReadWriter(dataBuffer);
		
		if (!_initialise()) {
			throw new BiNuException(ErrorCodes.ERROR_INITIALISATION_FAILURE);
		}
	}
	
	/**
	 * Any exception is swallowed and reported as false, so callers see failure only through the
	 * return value.
	 */
	private boolean _initialise() {
		boolean success = false;
		try {
			long t1 = System.currentTimeMillis();
			File metaStoreFile = context.getFileStreamPath(META_STORE);

			// Cleared before opening so that only the file read now can mark the store as
			// upgraded.
			this.upgraded = false;
			if (!metaStoreFile.exists()) {
				success = createMetaStore(metaStoreFile);
			} else {
				success = openMetaStore(metaStoreFile);
			}
			long elapsed = System.currentTimeMillis() - t1;

		} catch (Exception e) {
		}

		return success;
	}

	/**
	 * Mode "rw" creates the missing file, and persistMetaStore then writes the header and all
	 * records from the MetaData built by the constructor; the file is closed even when writing
	 * fails.
	 */
	private boolean createMetaStore(File file) throws BiNuException {
		
		boolean success = false;

		RandomAccessFile rAccessFile = null;
		try {
			rAccessFile = new RandomAccessFile(file,"rw");
			success = persistMetaStore(rAccessFile);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (rAccessFile != null) {
				try {rAccessFile.close();} catch (IOException e) {}
			}
		}
		
		return success;
	}

	/**
	 * Reads the three offsets first; the fourth int sits at byte 12, which is where the current
	 * layout puts the main record.
	 */
	private boolean openMetaStore(File file) throws BiNuException {

		boolean success = false;
		RandomAccessFile metaFile = null;

		try {
			metaFile = new RandomAccessFile(file, "rw");
			int mainIndex = metaFile.readInt();
			int paramIndex = metaFile.readInt();
			int statsIndex = metaFile.readInt();

			int magicNumber = metaFile.readInt();
			if (magicNumber != 28031982) {
				// older file layout: carry the ids over and rewrite in the current format
				this.upgraded = true;
				// The older layout follows the marker with a UTF version string and two longs; the
				// version string is read only to reach the longs.
				String oldVersionNo = metaFile.readUTF();
				long deviceId = metaFile.readLong();
				long loadBalanceId = metaFile.readLong();

				metaData.setDeviceId(deviceId);
				metaData.setLoadBalanceId(loadBalanceId);

				// Rewrites header and every record in the current layout, keeping the old device
				// and load-balance ids.
				persistMetaStore(metaFile);
			} else {
				// Resetting the reader first makes readMain parse from the start of dataBuffer.
				readWriter.reset();
				metaFile.seek(mainIndex);
				// The main record runs up to the parameters offset; with offsets 12 and 52 this
				// reads 40 bytes.
				metaFile.read(dataBuffer, 0, paramIndex - mainIndex);
				metaData.readMain(readWriter);
				long deviceId = metaData.getDeviceId();
				String version = metaData.getVersion();
			}
			success = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (metaFile != null) {
				try {
					metaFile.close();
				} catch (IOException e) {
				}
			}
		}

		return success;
	}

	/**
	 * Writes the records first, then seeks back to fill in the header, because each offset depends
	 * on the sizes of the records before it. With a 40-byte main record and a 60-byte parameters
	 * record the header becomes 12, 52, 112. Returns false rather than throwing on failure.
	 */
	private boolean persistMetaStore(RandomAccessFile rAccessFile) throws BiNuException {
		boolean success = false;
		try {
			int writtenBytes;
			rAccessFile.seek(INDEX_RECORD_SIZE);
			metaData.writeMain(readWriter);
			writtenBytes = readWriter.count();
			rAccessFile.write(dataBuffer, 0, writtenBytes);

			int mainSize = writtenBytes;
			metaData.writeAppParameters(readWriter);
			writtenBytes = readWriter.count();
			rAccessFile.write(dataBuffer, 0, writtenBytes);

			int paramSize = writtenBytes;
			// The statistics record is built from the current Statistics raw set, not from a
			// caller's array.
			metaData.writeSessionStatistics(Statistics.getRawSet(),readWriter);
			writtenBytes = readWriter.count();
			rAccessFile.write(dataBuffer, 0, writtenBytes);

			// Header is written last, once both preceding record sizes are known.
			rAccessFile.seek(0);
			rAccessFile.writeInt(INDEX_RECORD_SIZE);
			rAccessFile.writeInt(INDEX_RECORD_SIZE + mainSize);
			rAccessFile.writeInt(INDEX_RECORD_SIZE + mainSize + paramSize);
			success = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return success;
	}
	
	/*
	 * ------------------------------------------------------------- Partial update methods
	 * -------------------------------------------------------------
	 */
	private boolean saveMainRecord() throws Exception {

		// Overwrites the main record in place at the offset kept in the header. Nothing checks its
		// length, so a longer main record would run into the parameters record.
		RandomAccessFile rAccessFile = null;
		try {
			File file = context.getFileStreamPath(META_STORE);
			rAccessFile = new RandomAccessFile(file, "rw");

			rAccessFile.seek(MAIN_RECORD_IDX_OFFSET); // position of main record index
			rAccessFile.seek(rAccessFile.readInt()); // yes, position of main index

			metaData.writeMain(readWriter);
			int writtenBytes = readWriter.count();
			rAccessFile.write(dataBuffer, 0, writtenBytes);
		} catch (Exception e) {
			// Failures are passed up; the event handlers here swallow them, while shutDown wraps
			// them in a BiNuException.
			throw e;
		} finally {
			if (rAccessFile != null) {
				try {
					rAccessFile.close();
				} catch (IOException e) {
				}
			}
		}

		return true;
	}

	private boolean saveParametersRecord() throws Exception {

		// Same in-place rewrite for the parameters record, which must stay within the space before
		// the statistics offset.
		RandomAccessFile rAccessFile = null;
		try {
			File file = context.getFileStreamPath(META_STORE);
			rAccessFile = new RandomAccessFile(file, "rw");

			rAccessFile.seek(PARAM_RECORD_IDX_OFFSET); // position of param record index
			rAccessFile.seek(rAccessFile.readInt()); // yes, position of param index

			metaData.writeAppParameters(readWriter);
			int writtenBytes = readWriter.count();
			rAccessFile.write(dataBuffer, 0, writtenBytes);
		} catch (Exception e) {
			throw e;
		} finally {
			if (rAccessFile != null) {
				try {
					rAccessFile.close();
				} catch (IOException e) {
				}
			}
		}

		return true;
	}

	private boolean saveStatisticsRecord(int[][] statsSet) throws Exception {

		// The statistics record is last in the file, so a longer record simply extends the file.
		RandomAccessFile rAccessFile = null;
		try {
			File file = context.getFileStreamPath(META_STORE);
			rAccessFile = new RandomAccessFile(file, "rw");

			rAccessFile.seek(STATS_RECORD_IDX_OFFSET); // position of stats record
														// index
			rAccessFile.seek(rAccessFile.readInt()); // yes, position of stats index

			metaData.writeSessionStatistics(statsSet,readWriter);
			int writtenBytes = readWriter.count();
			rAccessFile.write(dataBuffer, 0, writtenBytes);
		} catch (Exception e) {
			throw e;
		} finally {
			if (rAccessFile != null) {
				try {
					rAccessFile.close();
				} catch (IOException e) {
				}
			}
		}

		return true;
	}

	/*
	 * ------------------------------------ Interface methods
	 * ------------------------------------
	 */
	@Override
	public long getConfigFileDeviceId() {
		return metaData.getConfigFileDeviceId();
	}
	
	@Override
	public long getDeviceId() {
		return metaData.getDeviceId();
	}

	@Override
	public int getLTSThresholdId() {
		return metaData.getLTSThresholdId();
	}

	@Override
	public byte getLTSVersion() {
		return metaData.getLTSVersion();
	}
	
	@Override
	public int getLastAppState() {
		return metaData.getLastAppState();
	}

	/**
	 * Element 0 is the latitude and element 1 the longitude.
	 */
	@Override
	public long[] getLastKnownLocation() {
		return new long[] {
			metaData.getLastKnownLatitude(),
			metaData.getLastKnownLongitude()
		};
	}

	@Override
	public int getLastSessionPersistedGlyphCount() {
		return metaData.getLastSessionPersistedGlyphCount();
	}
	
	/**
	 * Opens the file read-only, takes the statistics offset from byte 8 and reads from there to
	 * the end of the file into outStats. With a 180-byte file and offset 112 it reads 68 bytes.
	 * Any failure returns false, and outStats may then be partly filled.
	 */
	@Override
	public synchronized boolean getLastSessionStats(int [][] outStats) {
		
		RandomAccessFile rAccessFile = null;
		boolean success = false;
		
		try {
			File file = context.getFileStreamPath(META_STORE);
			rAccessFile = new RandomAccessFile(file, "r");
			
			rAccessFile.seek(STATS_RECORD_IDX_OFFSET);
			int statsIx = rAccessFile.readInt();
			
			// The statistics record is the last one: it runs to the end of the file.
			int statsLen = (int)(rAccessFile.length() - statsIx);
			rAccessFile.seek(statsIx);
			readWriter.reset();
			
			rAccessFile.read(dataBuffer,0,statsLen);
			metaData.readSessionStats(outStats,readWriter);
			
			success = true;
		} catch (Exception e) {
		} finally {
			if (rAccessFile != null) {
				try {
					rAccessFile.close();
				} catch (IOException e) {
				}
			}
		}
		
		return success;
	}
	
	@Override 
	public long getLoadBalanceId() {
		return metaData.getLoadBalanceId();
	}
	@Override 
	public int getPreferredPort() {
		return metaData.getPreferredPort();
	}
	
	@Override
	public boolean haveSentLastStats() {
		return metaData.haveSentLastStats();
	}

	@Override
	public boolean lastSessionFirstRenderAchieved() {
		return metaData.lastSessionFirstRenderAchieved();
	}
	
	/**
	 * Updates MetaData and rewrites the main record; a failed write is swallowed, leaving memory
	 * ahead of the file.
	 */
	@Override
	public synchronized void onAppStateChanged(int state) {
		try {
			metaData.onAppStateChanged(state);
			saveMainRecord();
		} catch (Exception e) {
		}
	}

	@Override
	public synchronized void onApplicationShutDownCompleted() {
	}
	
	@Override
	public synchronized void onConnected(int port) {
		try {
			metaData.setPreferredPort(port);
			saveMainRecord();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Only MetaData changes here; nothing is written to the file.
	 */
	@Override
	public synchronized void onFirstRenderAchieved() {
		metaData.onFirstRenderAchieved();
	}
	
	/**
	 * Memory only and not synchronized, unlike the writing handlers.
	 */
	@Override
	public void onGlyphsLoaded(int count) {
		metaData.setStartOfSessionGlyphsLoadedCount(count);
	}

	@Override
	public synchronized void onGlyphStoreDeleted() {
		try {
			metaData.onGlyphStoreDeleted();
			saveMainRecord();
		} catch (Exception e) {
		}
	}

	@Override
	public synchronized void onLocationRetrieved(double latitude, double longitude) {
		try {
			metaData.onLocationRetrieved(latitude,longitude);
			saveMainRecord();
		} catch (Exception e) {
		}
	}
	
	@Override
	public synchronized void onLogin(long deviceId, byte ltsVersionId, int ltsThresholdId) {
		try {
			metaData.onLogin(deviceId,ltsVersionId,ltsThresholdId);
			saveMainRecord();
		} catch (Exception e) {
		}
	}

	/**
	 * MetaData is not touched here; the parameters record is re-serialised from its current
	 * values.
	 */
	@Override
	public synchronized void onParameterChanged() {
		try {
			saveParametersRecord();
		} catch (Exception e) {
		}
	}

	/**
	 * Re-runs _initialise, so main-record values are read back from the file, or the file is
	 * recreated if it is missing.
	 */
	@Override
	public void onResume() throws BiNuException {
		if (!_initialise()) {
			throw new BiNuException(ErrorCodes.ERROR_INITIALISATION_FAILURE);
		}
	}
	
	@Override
	public void onStatisticsSent() {
		metaData.onStatisticsSent();
	}
	
	/**
	 * The statistics are serialised here and again inside saveStatisticsRecord, which writes them;
	 * false means either step threw.
	 */
	@Override
	public synchronized boolean saveStatistics(int[][] statsSet) {
		boolean success = false;
		try {
			metaData.writeSessionStatistics(statsSet,readWriter);
			saveStatisticsRecord(statsSet);
			success = true;
		} catch (Exception e) {
			success = false;
		}
		return success;
	}
	
	public void setLTSThresholdId(int ltsThresholdId) {
		metaData.setLTSThresholdId(ltsThresholdId);
	}
	
	public void setLTSVersion(byte ltsVersion) {
		metaData.setLTSVersion(ltsVersion);
	}
	
	/**
	 * Unlike the other handlers, a failure to persist the main record at shutdown reaches the
	 * caller as a BiNuException.
	 */
	@Override
	public synchronized void shutDown(boolean forceShutDown) throws BiNuException {
		try {
			long t1 = System.currentTimeMillis();
			metaData.onApplicationShutdown();
			saveMainRecord();
			long elapsed = System.currentTimeMillis() - t1;
			
		} catch (Exception e) {
			throw new BiNuException(e);
		}
	}	
	
	@Override
	public synchronized void updatePersistedGlyphCount(int totalPersistedGlyphCount) {
		try {
			metaData.updatePersistedGlyphCount(totalPersistedGlyphCount);
			saveMainRecord();
		} catch (Exception e) {
		}
	}

	/**
	 * Reflects only the most recent _initialise call.
	 */
	@Override
	public boolean wasUpgraded() {
		return upgraded;
	}
}

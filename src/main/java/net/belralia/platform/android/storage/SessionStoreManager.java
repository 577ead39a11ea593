/*
 * Stores session data (dictionaries, impressions and segments) as byte blobs through
 * DatabaseAdapter and decodes them back on read. All three kinds share one buffer, one
 * ByteArrayReadWriter and one running byte total checked against the session store limit.
 * initialise or reset must run first to create the buffer. Reads give null while the storage
 * system is shutting down. shutDown removes the session data unless the shutdown is forced.
 */
package net.belralia.platform.android.storage;

import net.belralia.client.AppParameters;
import net.belralia.client.ByteArrayReadWriter;
import net.belralia.client.Impression;
import net.belralia.client.SegmentBase;
import net.belralia.client.caching.ISessionStore;
import net.belralia.client.comms.protocol.pup.PUPDictPacket;
import net.belralia.client.comms.protocol.pup.PacketPersistUtility;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ErrorCodes;

public class SessionStoreManager extends StoreManagerBase implements ISessionStore {

	/**
	 * One total across dictionaries, impressions and segments saved by this instance since
	 * construction or the last reset.
	 */
	private long szSessionBytes;
	private ByteArrayReadWriter readWriter ;
	private byte[] dataBuffer;
	private DatabaseAdapter databaseAdapter;

	public SessionStoreManager(StorageSys storageSys, int maxSize, String storeName,DatabaseAdapter databaseAdapter) {
		super(storageSys, maxSize, storeName);
		this.databaseAdapter = databaseAdapter;
		this.szSessionBytes = 0;
	}
	
	/**
	 * Allocates the buffer once at the data-record size limit; later calls only rewind the reader.
	 */
	private void setupOrClearStructures () {
		if (dataBuffer == null ) {
			dataBuffer = new byte[AppParameters.MAX_DATA_RECORD_SIZE];
		}
		
		if (readWriter == null) {
			readWriter = new ByteArrayReadWriter(dataBuffer);
		} else {
			readWriter.reset();
		}
	}
	
	/**
	 * Empties session rows without touching szSessionBytes; failure returns false instead of
	 * throwing.
	 */
	public boolean deleteAndRecreate() {
		boolean success = false;
		
		try {
			databaseAdapter.resetSession();
			success = true;		
		} catch (Exception e) {
		}
		
		return success;
	}
	
	/*----------------------- ISessionStore --------------*/
	@Override
	public long getCurrentSize() throws BiNuException {
		return this.szSessionBytes;
	}
	
	/**
	 * The row is fetched before the shutdown check, so during shutdown the fetched bytes are
	 * dropped and null is returned. A missing row or failed decode also gives null.
	 */
	@Override
	public PUPDictPacket getDictionary(int dictionaryPacketId) throws BiNuException {
		
		try {
			PUPDictPacket packet = null;
			byte[] dictionary = databaseAdapter.getDictionary(dictionaryPacketId);
			if (storageSys.isShuttingDown()) {
				packet = null;
			}  else if (dictionary != null) {
				System.arraycopy(dictionary,0,dataBuffer,0,dictionary.length);
				packet = new PUPDictPacket();
				boolean success = PacketPersistUtility.bytesToDictionary(readWriter,packet);
				if (!success) {
					packet = null;
				}
			}
			return packet;
		} catch (Exception e) {
			throw new BiNuException(ErrorCodes.ERROR_SESSION_STORE_GENERAL, e.getMessage());
		}
	}
	
	/**
	 * The Impression is created with the requested id and filled by the decoder; a false decode
	 * result gives null.
	 */
	@Override
	public Impression getImpression(int impressionId) throws BiNuException {

		try {
			Impression aImpression = null;
			byte[] impression = databaseAdapter.getImpression(impressionId);
			if (storageSys.isShuttingDown()) {
				aImpression = null;
			} else if (impression != null) {
				System.arraycopy(impression,0,dataBuffer,0,impression.length);
				aImpression = new Impression(impressionId);
				boolean success = PacketPersistUtility.bytesToImpression(readWriter, aImpression);
				if (!success) {
					aImpression = null;
				}
			}

			return aImpression;
		} catch (Exception e) {
			throw new BiNuException(ErrorCodes.ERROR_SESSION_STORE_GENERAL, e.getMessage());
		}	
	}

	/**
	 * Unlike the other reads, the decoder creates the segment object itself.
	 */
	@Override
	public SegmentBase getSegment(int segmentId) throws BiNuException {
		try {
			SegmentBase aSegment = null;
			byte[] segment = databaseAdapter.getSegment(segmentId);
			if (storageSys.isShuttingDown()) {
				aSegment = null;
			} else if (segment != null) {
				System.arraycopy(segment,0,dataBuffer,0,segment.length);
				// A segment that fails to decode comes back as null, as a missing one does.
				aSegment = PacketPersistUtility.bytesToSegment(readWriter);
			}
			
			return aSegment;
		} catch (Exception e) {
			throw new BiNuException(ErrorCodes.ERROR_SESSION_STORE_GENERAL, e.getMessage());
		}	
	}

	@Override
	public long getSpaceAvailable() throws BiNuException {
		// Shared by all three kinds, so one large dictionary reduces room for impressions and
		// segments.
		return AppParameters.MAX_SESSION_STORE_SIZE - szSessionBytes;
	}

	@Override
	protected void handleStoreException(Exception e) throws BiNuException {
		/*Do nothing*/
	}

	@Override
	public boolean initialise() throws BiNuException {
		setupOrClearStructures();
		
		// After a metadata upgrade the session rows are wiped and that result is returned.
		if (storageSys.metaStoreWasUpgraded()) {
			return this.deleteAndRecreate();
		}
		
		return true;
	}

	/**
	 * Returns the serialised length, or 0 when nothing was serialised or the insert returned -1.
	 * Reaching the session limit keeps the saved row but throws store-full.
	 */
	@Override
	public int persistDictionary(PUPDictPacket thePUPDictPacket) throws BiNuException {
		
		int rB = 0;
		
		try {
			rB = PacketPersistUtility.dictionaryToBytes(readWriter, thePUPDictPacket);
			if (rB != 0) {
				long newRowId = databaseAdapter.saveDictionary(thePUPDictPacket.iId, dataBuffer, rB);
			
				if (newRowId != -1) {
					this.szSessionBytes += thePUPDictPacket.totalSizeInBytes();
	
					if (szSessionBytes >= AppParameters.MAX_SESSION_STORE_SIZE) {
						rB = 0;
						throw new BiNuException(ErrorCodes.ERROR_SESSION_STORE_FULL_APP_LIMIT);
					}
				} else {
					rB = 0;
				}
				
			}			
		} catch (BiNuException bne) {
			throw bne;
		} catch (Exception e) {
			throw new BiNuException (ErrorCodes.ERROR_SESSION_STORE_DICT_PERSIST_FAILED,e.getMessage());
		}
		
		return rB;
	}

	/**
	 * Same contract as persistDictionary; a failure other than store-full is reported with the
	 * page persist-failed code.
	 */
	@Override
	public int persistImpression(Impression theImpression) throws BiNuException {
		
		int rB=0;
		
		try {
			rB = PacketPersistUtility.impressionToBytes(readWriter, theImpression);
			if (rB != 0) {
				long newRowId = databaseAdapter.saveImpression(theImpression.iId, dataBuffer, rB);
				
				if (newRowId != -1) {
					szSessionBytes += theImpression.totalSizeInBytes();
				
					if (szSessionBytes >= AppParameters.MAX_SESSION_STORE_SIZE) {
						rB = 0;
						throw new BiNuException(ErrorCodes.ERROR_SESSION_STORE_FULL_APP_LIMIT);
					}
				} else {
					rB = 0;
				}
			}
		} catch (BiNuException bne) {
			throw bne;
		} catch (Exception e) {
			throw new BiNuException (ErrorCodes.ERROR_SESSION_STORE_PAGE_PERSIST_FAILED,e.getMessage());
		} 
		
		return rB;
	}

	/**
	 * Same contract again, with the segment persist-failed code for unexpected failures.
	 */
	@Override
	public int persistSegment(SegmentBase aSegment) throws BiNuException {
		
		int rB = 0;
		
		try {
			
			rB = PacketPersistUtility.segmentToBytes(readWriter, aSegment);
			if (rB != 0) {
				long newRowId = databaseAdapter.saveSegment(aSegment.iId, dataBuffer, rB);
				
				if (newRowId != -1) {
					this.szSessionBytes += aSegment.totalSizeInBytes();
					
					if (szSessionBytes >= AppParameters.MAX_SESSION_STORE_SIZE) {
						rB = 0;
						throw new BiNuException(ErrorCodes.ERROR_SESSION_STORE_FULL_APP_LIMIT);
					}
				} else {
					rB = 0;
				} 
			}
		} catch (BiNuException bne) {
			throw bne;
		} catch (Exception e) {
			throw new BiNuException (ErrorCodes.ERROR_SESSION_STORE_SEGMENT_PERSIST_FAILED,e.getMessage());
		} 
		
		return rB;
	}

	/**
	 * Rewinds the shared reader, clears session rows and zeroes the running total; any failure
	 * becomes a general store error.
	 */
	@Override
	public boolean reset() throws BiNuException {
		boolean success = false;
		
		try {	
			setupOrClearStructures();
			this.databaseAdapter.resetSession();
			this.szSessionBytes = 0;
			success = true;
			
		} catch (Exception e) {
			throw new BiNuException (ErrorCodes.ERROR_SESSION_STORE_GENERAL,e.getMessage());
		}
		
		return success;
	}
	
	@Override
	public void saveIndex() throws BiNuException {
		
	}

	/**
	 * A forced shutdown leaves session rows in place; a normal one removes them through
	 * removeSession.
	 */
	@Override
	public void shutDown(boolean forceShutDown) throws BiNuException {
		if (!forceShutDown) {
			databaseAdapter.removeSession();
		}
	}
}

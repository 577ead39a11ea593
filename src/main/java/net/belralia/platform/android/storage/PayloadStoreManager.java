/*
 * Stores payload packets as byte blobs through DatabaseAdapter and decodes them back on read. Both
 * directions go through one buffer and ByteArrayReadWriter made by setupOrClearStructures, so
 * initialise or reset must run before any get or persist. A running byte total, zeroed by the
 * constructor and by reset, drives getSpaceAvailable and the store-full check. When the metadata
 * store reports an upgrade, initialise empties the stored payloads.
 */
package net.belralia.platform.android.storage;

import net.belralia.client.AppParameters;
import net.belralia.client.ByteArrayReadWriter;
import net.belralia.client.Img;
import net.belralia.client.caching.IPayloadStore;
import net.belralia.client.comms.protocol.pup.PUPPayloadPacket;
import net.belralia.client.comms.protocol.pup.PacketPersistUtility;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ErrorCodes;

public class PayloadStoreManager extends StoreManagerBase  implements IPayloadStore {
	
	/**
	 * Sum of totalSizeInBytes for packets saved by this instance since construction or the last
	 * reset; it is not read back from the database.
	 */
	private long szPayloadBytes;
	private DatabaseAdapter databaseAdapter;
	private ByteArrayReadWriter readWriter ;
	private byte[] dataBuffer;
	
	public PayloadStoreManager(StorageSys storageSys, int maxSize, String storeName, DatabaseAdapter databaseAdapter) {
	
		super(storageSys, maxSize, storeName);
		this.databaseAdapter = databaseAdapter;
		this.szPayloadBytes = 0;
	}

	/**
	 * Copies the stored blob to the start of dataBuffer and decodes it from there. Returns null
	 * when no row exists or decoding fails. A blob longer than the buffer makes arraycopy throw,
	 * and like any other exception it becomes a general store error.
	 */
	private PUPPayloadPacket _getPayload (int payloadPacketId) throws BiNuException {
		
		try {
			PUPPayloadPacket packet = null;
			byte[] payload = databaseAdapter.getPayload(payloadPacketId);
			
			if (payload != null) {
				System.arraycopy(payload,0,dataBuffer,0,payload.length);
				packet = new PUPPayloadPacket(payloadPacketId);
				boolean success = PacketPersistUtility.bytesToPayload(readWriter,packet);
				if (!success) {
					packet = null;
				}
			}
			
			return packet;
			
		} catch (Exception e) {
			throw new BiNuException (ErrorCodes.ERROR_PAYLOAD_STORE_GENERAL,e.getMessage());
		}
	}
	
	/**
	 * The buffer is allocated once and kept; later calls only rewind the existing readWriter.
	 */
	private void setupOrClearStructures () {
		if (dataBuffer == null ) {
			dataBuffer = new byte[AppParameters.MAX_PAYLOAD_RECORD_SIZE];
		}
		
		if (readWriter == null) {
			readWriter = new ByteArrayReadWriter(dataBuffer);
		} else {
			readWriter.reset();
		}
	}
	
	/**
	 * Empties payload rows but leaves szPayloadBytes alone; failure is reported as false rather
	 * than thrown.
	 */
	public boolean deleteAndRecreate() {
		boolean success = false;
		
		try {
			databaseAdapter.resetPayloads();
			success = true;		
		} catch (Exception e) {
		}
		
		return success;
	}
	
	/*--------------------- IPayloadStore ----------------*/
	@Override
	public long getCurrentSize() throws BiNuException {
		return szPayloadBytes;
	}
	
	/**
	 * Null when _getPayload finds no usable payload.
	 */
	public Img getImage(int payloadPacketId) throws BiNuException {
		
		PUPPayloadPacket packet = _getPayload(payloadPacketId);
		 
		return packet != null ? new Img(packet) : null;
	}
	
	
	@Override
	public PUPPayloadPacket getPayload(int payloadPacketId) throws BiNuException {
		return _getPayload(payloadPacketId);
	}

	@Override
	public long getSpaceAvailable() throws BiNuException {
		// Can go negative: with a limit of 1000, a total of 900 and a 150-byte save, the total
		// reaches 1050 and this returns -50.
		return AppParameters.MAX_PAYLOAD_STORE_SIZE - szPayloadBytes;
	}

	@Override
	protected void handleStoreException(Exception e) throws BiNuException {
		/*Do nothing*/
	}
	
	@Override
	public boolean initialise() throws BiNuException {
		setupOrClearStructures();
		
		// After a metadata upgrade the stored payloads are wiped and that result is returned.
		if (storageSys.metaStoreWasUpgraded()) {
			return deleteAndRecreate();
		}
		
		return true;
	}

	@Override
	public int persistPayload(PUPPayloadPacket thePayloadPacket) throws BiNuException {
		int rB=0;
		
		try {
			
			rB = PacketPersistUtility.payloadToBytes(readWriter, thePayloadPacket);
			if (rB != 0) {
				long newRowId = databaseAdapter.savePayload(thePayloadPacket.iId, dataBuffer, rB);
				
				if (newRowId != -1) {
					this.szPayloadBytes += thePayloadPacket.totalSizeInBytes();
				
					if (szPayloadBytes >= AppParameters.MAX_PAYLOAD_STORE_SIZE) {
						rB = 0;
						throw new BiNuException(ErrorCodes.ERROR_PAYLOAD_STORE_FULL_APP_LIMIT);
					}
				} else {
					rB = 0;
				}
			}
		} catch (BiNuException bne) {
			// Rethrown as-is so the store-full code is not replaced by the general persist-failed
			// code below.
			throw bne;
		} catch (Exception e) {
			throw new BiNuException (ErrorCodes.ERROR_PAYLOAD_STORE_PAYLOAD_PERSIST_FAILED,e.getMessage());
		} 
		
		return rB;
	}
	
	@Override
	public boolean reset() throws BiNuException {
		
		boolean success = false;
		
		try {	
			setupOrClearStructures();
			this.databaseAdapter.resetPayloads();
			this.szPayloadBytes = 0;
			success = true;
			
		} catch (Exception e) {
			throw new BiNuException (ErrorCodes.ERROR_PAYLOAD_STORE_GENERAL,e.getMessage());
		}
		
		return success;
	}
	
	/**
	 * Nothing to do: each payload is written to the database when persisted.
	 */
	@Override
	public void saveIndex() throws BiNuException {
		
	}
	
	@Override
	public void shutDown(boolean forceShutDown) throws BiNuException {
	}
}

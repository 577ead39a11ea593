/*
 * Stores payload packets in the LTSPayloads table, one row per packet id, and reads them back as
 * packets or images. Both directions go through one fixed-size dataBuffer wrapped by readWriter: a
 * save serialises the packet into it and writes the used bytes, and a read copies the stored bytes
 * into it and parses them. initialise or reset must run first, because they allocate these
 * structures. szPayloadBytes keeps an in-memory total of what this instance saved and is compared
 * with the store limit.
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

public class LTSPayloadStoreManager extends StoreManagerBase implements IPayloadStore
{
	/**
	 * Sized to the largest payload record and shared by serialisation and parsing, so a stored
	 * record longer than the buffer makes the copy in _getPayload throw.
	 */
	private byte dataBuffer[];
	private ByteArrayReadWriter readWriter;
	/**
	 * Starts at 0 and is never loaded from the table, so rows saved before this instance existed
	 * don't count; reset sets it back to 0.
	 */
	private long szPayloadBytes;

	private DatabaseAdapter databaseAdapter;

	public LTSPayloadStoreManager(StorageSys storageSys, int maxSize, String storeName, DatabaseAdapter databaseAdapter)
	{
		super(storageSys, maxSize, storeName);
		this.databaseAdapter = databaseAdapter;
		szPayloadBytes = 0;
	}

	/**
	 * Returns null when no row has this id or when the bytes don't parse; any other failure,
	 * including a record too large for dataBuffer, becomes a BiNuException.
	 */
	private PUPPayloadPacket _getPayload(int iId) throws BiNuException
	{
		PUPPayloadPacket payload = null;
		try
		{
			byte[] fit = databaseAdapter.getLTSPayload(iId);
			if(fit != null)
			{
				System.arraycopy(fit, 0, dataBuffer, 0, fit.length);
				payload = new PUPPayloadPacket(iId);
				if(!PacketPersistUtility.bytesToPayload(readWriter, payload))
				{
					payload = null;
				}
			}
		}
		catch(Exception e)
		{
			throw new BiNuException(ErrorCodes.ERROR_PAYLOAD_STORE_GENERAL, e.getMessage());
		}
		return payload;
	}

	/**
	 * Allocates the buffer and readWriter once; later calls only reset readWriter and keep the
	 * same buffer.
	 */
	private void setupOrClearStructures()
	{
		if(dataBuffer == null)
		{
			dataBuffer = new byte[AppParameters.MAX_PAYLOAD_RECORD_SIZE];
		}
		if(readWriter == null)
		{
			readWriter = new ByteArrayReadWriter(dataBuffer);
		}
		else
		{
			readWriter.reset();
		}
	}

	public boolean deleteAndRecreate()
	{
		boolean result = false;
		try
		{
			databaseAdapter.resetLTSPayloads();
			result = true;
		}
		catch(Exception e)
		{
			result = false;
		}
		return result;
	}

	@Override
	public long getCurrentSize() throws BiNuException 
	{
		return szPayloadBytes;
	}

	public Img getImage(int iId) throws BiNuException 
	{
		PUPPayloadPacket payload = _getPayload(iId);
		Img result = null;
		if(payload != null)
		{
			result = new Img(payload);
		}
		return result;
	}

	@Override
	public PUPPayloadPacket getPayload(int iPayloadId) throws BiNuException
	{
		return _getPayload(iPayloadId);
	}

	@Override
	public long getSpaceAvailable() throws BiNuException
	{
		// Counts down from the store limit by the running total of saved packet sizes.
		return AppParameters.MAX_PAYLOAD_STORE_SIZE - szPayloadBytes;
	}

	@Override
	protected void handleStoreException(Exception pEx) throws BiNuException
	{
	}

	@Override
	public boolean initialise() 	throws BiNuException 
	{
		setupOrClearStructures();
		// After a meta store upgrade the table is dropped and recreated, and the result of that
		// replaces the plain true.
		if(storageSys.metaStoreWasUpgraded())
		{
			return deleteAndRecreate();
		}
		return true;
	}

	@Override
	public int persistPayload(PUPPayloadPacket packet) throws BiNuException
	{
		int iConverted = 0;
		try
		{
			// Serialises the packet into dataBuffer and returns the byte count; 0 means nothing
			// was produced and is returned unchanged.
			iConverted = PacketPersistUtility.payloadToBytes(readWriter, packet);
			if(iConverted != 0)
			{
				long result = databaseAdapter.saveLTSPayload(packet.iId, dataBuffer, iConverted);
				if(result != -1)
				{
					// The counter grows by the packet's total size, not by the bytes stored. The
					// -163 (LTS store full) is thrown after the row is already saved.
					szPayloadBytes += packet.totalSizeInBytes();
					if((szPayloadBytes >= AppParameters.MAX_PAYLOAD_STORE_SIZE))
					{
						throw new BiNuException(ErrorCodes.ERROR_LTS_PAYLOAD_STORE_FULL);
					}
				}
				else
				{
					// An insert returning -1 is reported as 0 bytes persisted, and the size
					// counter stays as it was.
					iConverted = 0;
				}
			}
		}
		catch(BiNuException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			// Other exceptions, such as a failed write, are wrapped with the persist-failed code,
			// while the store-full exception passes through unchanged.
			throw new BiNuException(ErrorCodes.ERROR_PAYLOAD_STORE_PAYLOAD_PERSIST_FAILED, e.getMessage());
		}
		return iConverted;
	}

	@Override
	public boolean reset() 	throws BiNuException
	{
		try
		{
			// Resets readWriter before dropping the table, and zeroes the counter only if the
			// rebuild succeeds.
			setupOrClearStructures();
			databaseAdapter.resetLTSPayloads();
			szPayloadBytes = 0;
		}
		catch(Exception e)
		{
			throw new BiNuException(ErrorCodes.ERROR_PAYLOAD_STORE_GENERAL, e.getMessage());
		}
		return true;
	}

	@Override
	public void saveIndex() 	throws BiNuException 
	{
	}

	@Override
	public void shutDown(boolean bImmediate) throws BiNuException
	{
	}
}

/*
 * Links the in-memory glyph cache with the Glyphs table. At start, initialise loads every stored
 * glyph into MainCache marked as persisted. Later, persistGlyphs writes the glyphs added since the
 * cache's commit pointer, one row per glyph keyed by an id read from the packet bytes, and
 * advances that pointer. The storage system's shutdown flag is checked before the walk and after
 * each write, so a shutdown stops the walk at the glyph being written.
 */
package net.belralia.platform.android.storage;

import android.database.Cursor;

import net.belralia.client.AppParameters;
import net.belralia.client.caching.IGlyphStore;
import net.belralia.client.caching.MainCache;
import net.belralia.client.caching.MainPool;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ErrorCodes;
import net.belralia.shared.ByteBuf;

public class GlyphStoreManager extends StoreManagerBase implements IGlyphStore
{
	private DatabaseAdapter databaseAdapter;

	public GlyphStoreManager(StorageSys storageSys, int maxSize, String storeName, DatabaseAdapter databaseAdapter)
	{
		super(storageSys, maxSize, storeName);
		this.databaseAdapter = databaseAdapter;
	}

	private boolean checkShutDownState()
	{
		return storageSys.isShuttingDown();
	}

	/**
	 * Walks cache slots from one past the commit pointer to the last insertion pointer. Example:
	 * commit pointer 4 and insertion pointer 9 visit slots 5 to 9; if shutdown begins while slot 7
	 * is saved, the loop breaks before recording 7, the pointer becomes 6, and the next run starts
	 * at 7 again. Empty and already persisted slots still advance the pointer. An exception from a
	 * save skips setCommitPointer, so the old pointer stays.
	 */
	private int persistGlyphsActual() throws BiNuException
	{
		int iGlyphsPersisted = 0;
		try
		{
			int iGlyphCommitPtr = MainCache.getGlyphCommitPointer() + 1;
			int iGlyphInsertionPtr = MainCache.getLastInsertionPointer();
			if(!checkShutDownState())
			{
				int iNewCommitPtr = iGlyphCommitPtr - 1;
				for(int i=iGlyphCommitPtr; i <= iGlyphInsertionPtr; i++)
				{
					PUPRawPacket glyph = MainCache.getRawGlyph(i);
					if(glyph != null)
					{
						if(!glyph.persisted)
						{
							byte[] data = glyph.getBytes();
							ByteBuf bb = MainPool.getByteBuffer();
							bb.initialise(data);
							// The row key is taken from the packet with peekBits(16, 4); the
							// buffer goes back to the pool before the save.
							int iRid = bb.peekBits(16, 4);
							MainPool.returnByteBuffer(bb);
							databaseAdapter.saveGlyph(iRid, data, data.length);
							if(!checkShutDownState())
							{
								glyph.persisted = true;
								iGlyphsPersisted++;
							}
							else
							{
								break;
							}
						}
					}
					iNewCommitPtr = i;
				}
				MainCache.setCommitPointer(iNewCommitPtr);
				// The limit check runs after the pointer moves, so the glyphs saved in this pass
				// stay committed.
				if(isFullToAppLimit())
				{
					throw new BiNuException(ErrorCodes.ERROR_APP_STORE_FULL_APP_LIMIT);
				}
			}
		}
		catch(Exception e)
		{
			handleStoreException(e);
		}
		return iGlyphsPersisted;
	}

	/**
	 * Loads every row of the Glyphs table into MainCache, reusing one pooled ByteBuf to build each
	 * packet, and reports the count to storageSys. Loaded glyphs are marked persisted so that
	 * persistGlyphsActual does not write them again. The cursor is closed and the buffer returned
	 * on every path.
	 */
	private int populateGlyphCache() throws BiNuException, OutOfMemoryError
	{
		ByteBuf bb = null;
		int iPacketCt = 0;
		Cursor g = null;
		try
		{
			bb = MainPool.getByteBuffer();
			g = databaseAdapter.getGlyphs();
			while(g.moveToNext())
			{
				// Columns of the glyph query: Rid, Data
				int iId = g.getInt(0);
				byte[] data = g.getBlob(1);
				bb.initialise(data);
				PUPRawPacket glyph = PUPRawPacket.make(bb, data.length);
				glyph.persisted = true;
				MainCache.addGlyph(iId, glyph);
				iPacketCt++;
			}
			storageSys.onGlyphsLoaded(iPacketCt);
		}
		catch(BiNuException e)
		{
			handleStoreException(e);
		}
		catch(Exception e) {}
		finally
		{
			if(g != null) g.close();
			MainPool.returnByteBuffer(bb);
		}
		return iPacketCt;
	}

	public boolean deleteAndRecreate()
	{
		boolean bResult = false;
		try
		{
			databaseAdapter.resetGlyphs();
			bResult = true;
		}
		catch(Exception e)
		{
			bResult = false;
		}
		return bResult;
	}

	@Override
	public long getCurrentSize() throws BiNuException 
	{
		return 0;
	}

	@Override
	public long getSpaceAvailable() throws BiNuException 
	{
		return AppParameters.MAX_GLYPH_STORE_SIZE;
	}

	@Override
	protected void handleStoreException(Exception pEx) throws BiNuException
	{
	}

	@Override
	public boolean initialise() 	throws BiNuException 
	{
		try
		{
			// After a meta store upgrade the glyph table is rebuilt empty before loading, so
			// nothing is loaded from it.
			if(storageSys.metaStoreWasUpgraded())
			{
				deleteAndRecreate();
			}
			populateGlyphCache();
		}
		catch(Exception e)
		{
			handleStoreException(e);
		}
		return true;
	}

	@Override
	public int persistGlyphs() throws BiNuException
	{
		int iGlyphsPersisted = 0;
		try
		{
			// When the cache reports nothing waiting to commit, the walk is skipped and 0 is
			// returned.
			if(MainCache.hasOutstandingGlyphCommits())
			{
				iGlyphsPersisted = persistGlyphsActual();
			}
		}
		catch(Exception e)
		{
			handleStoreException(e);
		}
		return iGlyphsPersisted;
	}

	/**
	 * Unlike deleteAndRecreate, which reports failure as false, this turns any failure into a
	 * BiNuException.
	 */
	@Override
	public boolean reset() 	throws BiNuException
	{
		try
		{
			databaseAdapter.resetGlyphs();
		}
		catch(Exception e)
		{
			throw new BiNuException(ErrorCodes.ERROR_APP_STORE_GENERAL, e.getMessage());
		}
		return true;
	}

	@Override
	public void shutDown(boolean bImmediate) throws BiNuException
	{
	}
}

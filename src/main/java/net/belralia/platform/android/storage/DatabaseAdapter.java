/*
 * Keeps binary records in a local SQLite database, keyed by a remote integer id. Three tables hold
 * one blob per id, and a shared Session table holds one blob per id and session type (dictionary,
 * impression or segment). The public get and save methods delegate to four private helpers that
 * run parameterised lookups on the db handle. The nested SQLiteOpenHelper subclass owns the
 * schema: it builds the create SQL and drops and rebuilds tables on demand or when the version
 * changes. open() or start() must run before any other call, because every query goes through the
 * db field they set.
 */
package net.belralia.platform.android.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseAdapter
{
	/**
	 * Positions used to read cursor columns. The Id,Data queries put Id at 0, so COL_IDX_ID reads
	 * the row id, and COL_IDX_REMOTE_ID, at 1, reads the Data blob.
	 */
	public final static int COL_IDX_ID = 0;
	public final static int COL_IDX_REMOTE_ID = 1;
	public final static int COL_IDX_DATA = 2;

	private static final String DATA = "Data";
	private static final String REMOTE_ID = "Rid";
	private static final String ID = "Id";
	/**
	 * Column that separates the three kinds of record sharing the Session table; its values are
	 * the SESSION_TYPE_ constants below.
	 */
	private static final String SESSION_TYPE = "SessType";
	
	private static final String DATABASE_NAME = "binu.db";
	/**
	 * When this number is higher than the one stored in the device database, SQLiteOpenHelper
	 * calls onUpgrade, which discards every table and rebuilds the schema.
	 */
	private static final int DATABASE_VERSION = 5;
	
	private static final int SESSION_TYPE_IMPRESSION = 0;
	private static final int SESSION_TYPE_DICTIONARY = 1;
	private static final int SESSION_TYPE_SEGMENT = 2;
	
	private static final String TBL_GLYPHS = "Glyphs";
	private static final String TBL_SESSION = "Session";
	private static final String TBL_PAYLOADS = "Payloads";
	private static final String TBL_LTS_PAYLOADS = "LTSPayloads";
	
	/**
	 * Unlike the per-id lookups, this reads the whole Glyphs table with Rid at column 0 and Data
	 * at column 1, so every glyph can be loaded at once.
	 */
	private static final String SELECT_GLYPHS = "SELECT Rid,Data FROM " + TBL_GLYPHS;
	/**
	 * Both Rid and SessType are bound, matching the unique index on that pair, so at most one row
	 * can match.
	 */
	private static final String SELECT_SESSION = "SELECT Id,Data FROM " + TBL_SESSION +
			" WHERE Rid=? AND " + SESSION_TYPE + "=?";
	private static final String SELECT_PAYLOAD = "SELECT Id,Data FROM " + TBL_PAYLOADS + " WHERE Rid=?";
	private static final String SELECT_LTS_PAYLOAD = "SELECT Id,Data FROM " + TBL_LTS_PAYLOADS + " WHERE Rid=?";
	private static final String SELECT_GLYPH = "SELECT Id,Data FROM " + TBL_GLYPHS + " WHERE Rid=?";

	private static final String IDX_SESSION = "SessionIdx";
	private static final String IDX_GLYPH_ID = "GlyphIdIdx";
	private static final String IDX_PAYLOAD_ID = "PayloadIdIdx";
	private static final String IDX_LTS_PAYLOAD_ID = "LTSPayloadIdIdx";
		
	/**
	 * Null until open() runs; every query and save goes through it, so calling them earlier fails.
	 */
	private SQLiteDatabase db;

	private Context application;
	/**
	 * A single ContentValues reused by every save; each save clears it before filling it, so no
	 * column from the previous record is carried over.
	 */
	private ContentValues insertValues;
	private DatabaseManager databaseManager;
	
	public DatabaseAdapter(Context context)
	{
		application = context;
		// The helper only records the name and version here; the file is opened, and created or
		// upgraded, when open() asks for a writable database.
		databaseManager = new DatabaseManager(context, DATABASE_NAME, null, DATABASE_VERSION);
		insertValues = new ContentValues();
	}
	
	/**
	 * Runs one of the single-id SELECTs with iRid bound as a string and returns the Data blob of
	 * the first row, or null when no row matches or Data is null. The cursor is closed on every
	 * path, including when the query throws.
	 */
	private byte[] getBlob(int iRid, String SQL) throws Exception
	{
		Cursor c = null;
		byte[] results = null;
		try
		{
			c = db.rawQuery(SQL, new String[] { "" + iRid });
			if(c.moveToNext())
			{
				if(!c.isNull(COL_IDX_REMOTE_ID))
				{
					results = c.getBlob(COL_IDX_REMOTE_ID);
				}
			}
		}
		catch(Exception e)
		{
			throw e;
		}
		finally
		{
			if(c != null)
			{
				c.close();
			}
		}
		return results;
	}

	/**
	 * Works like getBlob but on the Session table, binding both the id and the session type. For
	 * example, iRid 12 with type 1 returns the dictionary stored for 12 and ignores its impression
	 * and segment rows.
	 */
	private byte[] getSessionBlob(int iRid, int iSessType) throws Exception
	{
		Cursor c = null;
		byte[] results = null;
		try
		{
			c = db.rawQuery(SELECT_SESSION, new String[] { "" + iRid, "" + iSessType });
			if(c.moveToNext())
			{
				if(!c.isNull(COL_IDX_REMOTE_ID))
				{
					results = c.getBlob(COL_IDX_REMOTE_ID);
				}
			}
		}
		catch(Exception e)
		{
			throw e;
		}
		finally
		{
			if(c != null)
			{
				c.close();
			}
		}
		return results;
	}

	/**
	 * Upserts one record. It copies the first iDataSize bytes of iData, so iDataSize 300 with a
	 * 4096-byte buffer stores 300 bytes, then looks up the row by Rid with sel. An existing row is
	 * updated by its Id and that Id is returned; otherwise a new row is inserted and insert's row
	 * id, or -1 on failure, is returned. An iDataSize beyond iData's length makes arraycopy throw
	 * before any database work.
	 */
	private long saveBlob(int iRid, byte[] iData, int iDataSize, String tbl, String sel) throws SQLException
	{
		long result = -1;
		Cursor c = null;
		try
		{
			byte[] fit = new byte[iDataSize];
			System.arraycopy(iData, 0, fit, 0, iDataSize);
			insertValues.clear();
			insertValues.put(REMOTE_ID, iRid);
			insertValues.put(DATA, fit);
			c = db.rawQuery(sel, new String[] { "" + iRid });
			if((c.getCount() > 0) && (c.moveToFirst()))
			{
				int id = c.getInt(COL_IDX_ID);
				// Exactly one row must change; any other count is raised as an SQLException rather
				// than returned as a row id.
				result = db.update(tbl, insertValues, ID + "=" + id, null);
				if(result != 1)
				{
					throw new SQLException("Record " + id + " update failed");
				}
				result = id;
			}
			else
			{
				// tbl and sel must name the same table; otherwise the lookup misses existing rows
				// and the insert hits the unique Rid index.
				result = db.insert(tbl, null, insertValues);
			}
		}
		catch(SQLException e)
		{
			throw e;
		}
		finally
		{
			if(c != null)
			{
				c.close();
			}
		}
		return result;
	}

	/**
	 * Upsert for the Session table keyed by the (Rid, SessType) pair; it follows saveBlob step for
	 * step and adds the type column. The tbl argument is used only for the write, while the lookup
	 * always queries Session.
	 */
	private long saveSessionBlob(int iRid, int iSessType, byte[] iData, int iDataSize, String tbl) throws SQLException
	{
		long result = -1;
		Cursor c = null;
		try
		{
			byte[] fit = new byte[iDataSize];
			System.arraycopy(iData, 0, fit, 0, iDataSize);
			insertValues.clear();
			insertValues.put(REMOTE_ID, iRid);
			insertValues.put(SESSION_TYPE, iSessType);
			insertValues.put(DATA, fit);
			c = db.rawQuery(SELECT_SESSION, new String[] { "" + iRid, "" + iSessType });
			if((c.getCount() > 0) && (c.moveToFirst()))
			{
				int id = c.getInt(COL_IDX_ID);
				result = db.update(tbl, insertValues, ID + "=" + id, null);
				if(result != 1)
				{
					throw new SQLException("Record " + id + " update failed");
				}
				result = id;
			}
			else
			{
				result = db.insert(tbl, null, insertValues);
			}
		}
		catch(SQLException e)
		{
			throw e;
		}
		finally
		{
			if(c != null)
			{
				c.close();
			}
		}
		return result;
	}

	/**
	 * Closes the handle but leaves db set; start() checks isOpen and reopens it.
	 */
	public void close() 
	{
		db.close();
	}
	
	public byte[] getDictionary(int iRid) throws Exception
	{
		return getSessionBlob(iRid, SESSION_TYPE_DICTIONARY);
	}
	
	/**
	 * The caller owns the returned cursor and must close it.
	 */
	public Cursor getGlyphs()
	{
		return db.rawQuery(SELECT_GLYPHS, null);
	}
	
	public byte[] getImpression(int iRid) throws Exception
	{
		return getSessionBlob(iRid, SESSION_TYPE_IMPRESSION);
	}
	
	public byte[] getLTSPayload(int iRid) throws Exception
	{
		return getBlob(iRid, SELECT_LTS_PAYLOAD);
	}
	
	public byte[] getPayload(int iRid) throws Exception
	{
		return getBlob(iRid, SELECT_PAYLOAD);
	}

	public byte[] getSegment(int iRid) throws Exception
	{
		return getSessionBlob(iRid, SESSION_TYPE_SEGMENT);
	}

	/**
	 * The first writable open creates the schema through onCreate, or rebuilds it through
	 * onUpgrade when DATABASE_VERSION has risen.
	 */
	public DatabaseAdapter open() throws SQLException 
	{
		db = databaseManager.getWritableDatabase();
		return this;

    }
	
	/**
	 * Empties the whole database by dropping every current table and rerunning onCreate; on a
	 * closed handle it does nothing.
	 */
	public void recreate() throws SQLException
	{
		if(db.isOpen())
		{
			databaseManager.dropAllTables(db);
			databaseManager.onCreate(db);
		}
	}

	/**
	 * Leaves the Session table absent; start() later sees that it is missing and creates it again.
	 */
	public void removeSession() throws SQLException
	{
		databaseManager.removeSessionTables(db);
	}

	public void resetGlyphs() throws SQLException
	{
		databaseManager.dropAndRecreateGlyphTable(db);
	}

	public void resetLTSPayloads() throws SQLException
	{
		databaseManager.dropAndRecreateLTSPayloadTable(db);
	}

	public void resetPayloads() throws SQLException
	{
		databaseManager.dropAndRecreatePayloadTable(db);
	}

	public void resetSession() throws SQLException
	{
		databaseManager.dropAndRecreateSessionTable(db);
	}

	public long saveDictionary(int iRid, byte[] iData, int iDataSize) throws Exception
	{
		return saveSessionBlob(iRid, SESSION_TYPE_DICTIONARY, iData, iDataSize, TBL_SESSION);
	}
	
	public long saveGlyph(int iRid, byte[] iData, int iDataSize) throws Exception
	{
		return saveBlob(iRid, iData, iDataSize, TBL_GLYPHS, SELECT_GLYPH);
	}
	
	public long saveImpression(int iRid, byte[] iData, int iDataSize) throws Exception
	{
		return saveSessionBlob(iRid, SESSION_TYPE_IMPRESSION, iData, iDataSize, TBL_SESSION);
	}
	
	public long saveLTSPayload(int iRid, byte[] iData, int iDataSize) throws Exception
	{
		return saveBlob(iRid, iData, iDataSize, TBL_LTS_PAYLOADS, SELECT_LTS_PAYLOAD);
	}
	
	public long savePayload(int iRid, byte[] iData, int iDataSize) throws Exception
	{
		return saveBlob(iRid, iData, iDataSize, TBL_PAYLOADS, SELECT_PAYLOAD);
	}

	public long saveSegment(int iRid, byte[] iData, int iDataSize) throws Exception
	{
		return saveSessionBlob(iRid, SESSION_TYPE_SEGMENT, iData, iDataSize, TBL_SESSION);
	}
	
	/**
	 * Probes by querying the Session table and treats any exception, such as a missing table, as
	 * absent.
	 */
	public boolean sessionTablesExist()
	{
		boolean result = true;
		try
		{
			Cursor c = db.query(TBL_SESSION, null, null, null, null, null, null);
			if(c != null) c.close();
		}
		catch(Exception e)
		{
			result = false;
		}
		return result;
	}
	
	/**
	 * Can run on every startup: it opens only when there is no open handle and creates the Session
	 * table only when the probe fails.
	 */
	public void start() throws SQLException
	{
		if(db == null || !db.isOpen())
		{
			open();
		}
		if(!sessionTablesExist())
		{
			databaseManager.createSessionTables(db);
		}
	}
	
	/**
	 * Owns the schema: the create SQL for each table with its unique index, the drop helpers and
	 * the lifecycle callbacks. Every method works on the db passed in, not on the adapter's field.
	 */
	private static class DatabaseManager extends SQLiteOpenHelper
	{
		private Context application;
		
        public DatabaseManager(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
        {
            super(context, name, factory, version);
            application = context;
        }
        
		/**
		 * execSQL runs only the first statement of a string, so each table's create statement
		 * and its index's run one at a time.
		 */
		private void execAll(SQLiteDatabase db, String sql)
		{
			// String.split drops the empty piece after the final semicolon, so a create string
			// yields exactly its two statements.
			for (String statement : sql.split(";"))
			{
				db.execSQL(statement);
			}
		}
		
		private String buildCreateGlyphsTableSQL() 
		{
			return buildCreateTableSQL(TBL_GLYPHS, IDX_GLYPH_ID);
		}
		
		private String buildCreateLTSPayloadsTableSQL() 
		{
			return buildCreateTableSQL(TBL_LTS_PAYLOADS, IDX_LTS_PAYLOAD_ID);
		}
		
		private String buildCreatePayloadsTableSQL() 
		{
			return buildCreateTableSQL(TBL_PAYLOADS, IDX_PAYLOAD_ID);
		}
		
		private String buildCreateSessionTableSQL() 
		{
			return buildCreateSessionTableSQL(TBL_SESSION, IDX_SESSION);
		}
		
        /**
         * Each statement ends in a semicolon so that execAll can split them. The unique index on
         * Rid and SessType allows one dictionary, one impression and one segment per Rid.
         */
        private String buildCreateSessionTableSQL(String tblName, String idxName)
        {
            StringBuffer sb = new StringBuffer();
            sb.append("create table ").append(tblName).append(" (");
            sb.append(ID).append(" integer primary key autoincrement not null,");
            sb.append(REMOTE_ID).append(" integer(2) not null,");
            sb.append(SESSION_TYPE).append(" integer(1) not null,");
            sb.append(DATA).append(" blob not null");
            sb.append(");");
            sb.append("create unique index " + idxName + " ON " + tblName + "(" + REMOTE_ID + "," + SESSION_TYPE + ");");
            return sb.toString();
        }
        
        /**
         * The unique index on Rid alone allows one row per Rid, which the saveBlob upsert relies
         * on.
         */
        private String buildCreateTableSQL(String tblName, String idxName)
        {
            StringBuffer sb = new StringBuffer();
            
            sb.append("create table ").append(tblName).append(" (");
            sb.append(ID).append(" integer primary key autoincrement not null,");
            sb.append(REMOTE_ID).append(" integer(2) not null,");
            sb.append(DATA).append(" blob not null");
            sb.append(");");
            sb.append("create unique index " + idxName + " ON " + tblName + "(" + REMOTE_ID + ");");
            return sb.toString();
        }
		
		private void dropGlyphsTable(SQLiteDatabase db) 
		{
			dropTable(TBL_GLYPHS, IDX_GLYPH_ID, db);
		}
		
		private void dropLTSPayloadTable(SQLiteDatabase db) 
		{
			dropTable(TBL_LTS_PAYLOADS, IDX_LTS_PAYLOAD_ID, db);
		}
		
		/**
		 * Drops three tables, with their indexes, that onCreate never makes, so an upgrade leaves
		 * none of them behind.
		 */
		private void dropLegacyTables(SQLiteDatabase db)
		{
			dropTable("Dictionaries", "DictionaryIdIdx", db);
			dropTable("Segments", "SegmentIdIdx", db);
			dropTable("Impressions", "ImpressionIdIdx", db);
		}
		
		private void dropPayloadTable(SQLiteDatabase db) 
		{
			dropTable(TBL_PAYLOADS, IDX_PAYLOAD_ID, db);
		}
		
		private void dropSessionTable(SQLiteDatabase db) 
		{
			dropTable(TBL_SESSION, IDX_SESSION, db);
		}
		
		/**
		 * The index is dropped before its table; IF EXISTS lets both drops run even when neither
		 * exists.
		 */
		private void dropTable(String tblName, String idxName, SQLiteDatabase db)
		{
			db.execSQL("DROP INDEX IF EXISTS " + idxName);
			db.execSQL("DROP TABLE IF EXISTS " + tblName);
		}
		
		public void createSessionTables(SQLiteDatabase db) 
		{
			execAll(db, buildCreateSessionTableSQL());
		}
		
		/**
		 * Drops the four current tables without recreating them; recreate and onUpgrade follow it
		 * with onCreate.
		 */
		public void dropAllTables(SQLiteDatabase db) 
		{
			dropGlyphsTable(db);			
			removeSessionTables(db);
			dropPayloadTable(db);
			dropLTSPayloadTable(db);
		}
		
		public void dropAndRecreateGlyphTable(SQLiteDatabase db) 
		{
			dropGlyphsTable(db);
			execAll(db, buildCreateGlyphsTableSQL());
		}
		
		public void dropAndRecreateLTSPayloadTable(SQLiteDatabase db) 
		{
			dropLTSPayloadTable(db);
			execAll(db, buildCreateLTSPayloadsTableSQL());
		}
		
		public void dropAndRecreatePayloadTable(SQLiteDatabase db) 
		{
			dropPayloadTable(db);
			execAll(db, buildCreatePayloadsTableSQL());
		}
		
		public void dropAndRecreateSessionTable(SQLiteDatabase db) 
		{
			dropSessionTable(db);
			execAll(db, buildCreateSessionTableSQL());
		}

		
        /**
         * Creates the four tables in turn; runs on a new database file and again after every
         * drop-all.
         */
        @Override
		public void onCreate(SQLiteDatabase db) 
		{
            long xx = System.currentTimeMillis();
            execAll(db, buildCreateGlyphsTableSQL());
            execAll(db, buildCreateSessionTableSQL());
            execAll(db, buildCreatePayloadsTableSQL());
            execAll(db, buildCreateLTSPayloadsTableSQL());
            xx = System.currentTimeMillis() - xx;
		}
		
        @Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
		{
			// Existing data is discarded on upgrade
            dropAllTables(db);
            // Extra tables are dropped as well before rebuilding, on any version change.
            dropLegacyTables(db);
			onCreate(db);
		}
		
		public void removeSessionTables(SQLiteDatabase db) 
		{
			dropSessionTable(db);
		}
	}

}

package net.belralia.client.caching;

import net.belralia.client.ADTItem;
import net.belralia.client.ADTQueue;
import net.belralia.client.AppParameters;
import net.belralia.client.IPlatformController;
import net.belralia.client.Img;
import net.belralia.client.Impression;
import net.belralia.client.SegmentBase;
import net.belralia.client.Statistics;
import net.belralia.client.Utilities;
import net.belralia.client.comms.protocol.pup.PUPDictPacket;
import net.belralia.client.comms.protocol.pup.PUPPayloadPacket;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ClientEnumerations;
import net.belralia.shared.ErrorCodes;

/**
 *
 *  The Base Storage System. This is where the other storage systems exist.
 *  It manages threaded persistence of data from their caches and queues
 *
 *
 */

public abstract class BaseStorageSys implements Runnable, IStorageSys
  {


  protected int threadPriority;


  protected IStorageSysObserver observer;


  protected IPlatformController platformController;


  protected volatile Thread storageThread;


  /**<br/>
   * <pre><code>IDLE 0</code></pre>
   */
  protected static final int IDLE = 0;


  /**<br/>
   * <pre><code>RUNNING 1</code></pre>
   */
  protected static final int RUNNING = 1;


  /**<br/>
   * <pre><code>PERSISTING_GLYPHS 2</code></pre>
   */
  protected static final int PERSISTING_GLYPHS = 2;


  /**<br/>
   * <pre><code>PERSISTING_SESSION 3</code></pre>
   */
  protected static final int PERSISTING_SESSION = 3;


  /**<br/>
   * <pre><code>PERSISTING_PAYLOADS 4</code></pre>
   */
  protected static final int PERSISTING_PAYLOADS = 4;


  /**<br/>
   * <pre><code>RESETTING 5</code></pre>
   */
  protected static final int RESETTING = 5;


  /**<br/>
   * <pre><code>SHUTTING_DOWN 6</code></pre>
   */
  protected static final int SHUTTING_DOWN = 6;


  /**<br/>
   * <pre><code>WORK_PERIOD 250</code></pre>
   */
  protected static final int WORK_PERIOD = 250;


  protected static final String GLYPH_STORE_NAME = "BiNuGS";


  protected static final String LTS_PAYLOAD_STORE_NAME = "BiNuPSLTS";


  protected static final String PAYLOAD_STORE_NAME = "BiNuPS";


  protected static final String SESSION_STORE_NAME = "BiNuSS";


  protected static final String META_STORE_NAME = "BiNuMS";


  protected IGlyphStore glyphStore;


  protected ISessionStore sessionStore;


  protected IPayloadStore payloadStore;


  protected IPayloadStore _LTSPayloadStore;


  protected IMetaStore metaStore;


  protected ADTQueue sessionL2Queue;


  protected ADTQueue payloadL2Queue;


  protected volatile int state;


  protected volatile boolean stopped;


  protected long[] storageSnapshot;


  /**
   * Payload ids at or below this value belong to the LTS payload store
   */
  protected int _LTSPayloadThreshold;


  protected final int SNAPSHOT_LEN = 8;


  public BaseStorageSys ()
    {
    }


  /**
   * Get the payload associated with the id provided.
   *<br>
   * Looks first in the in-memory L2 queue that holds items yet to be persisted
   *<br>
   * If not found there, reads it from the LTS store or the payload store
   * depending on the id
  */
  private synchronized PUPPayloadPacket _getPayload ( int id )
    {
    PUPPayloadPacket _payload;
    // Shutdown is re-checked after each lookup step because a store read can run long enough for
    // stopSystem to begin; a result found mid-shutdown is discarded rather than returned.
    if ( this.checkShutDownState() )
      {
      _payload = null;
      }
    else if ( this.state != RESETTING && id != -1 )
      {
      _payload = null;
      try
        {
        // The L2 queue is checked first because a payload may be queued but not yet written;
        // reading only the store would miss it.
        _payload = (PUPPayloadPacket) this.findPayloadInL2Queue ( id );
        if ( this.checkShutDownState() )
          {
          _payload = null;
          }
        else
          {
          if ( _payload == null )
            {
            try
              {
              if ( this.isLTSPayload ( id ) )
                {
                _payload = (PUPPayloadPacket) this._LTSPayloadStore.getPayload ( id );
                }
              else
                {
                _payload = (PUPPayloadPacket) this.payloadStore.getPayload ( id );
                }
              if ( this.checkShutDownState() )
                {
                _payload = null;
                }
              }
            catch ( BiNuException bne )
              {
              }
            }
          }
        }
      catch ( Exception ex )
        {
        }
      }
    else
      {
      _payload = null;
      }

    return _payload;
    }


  /**
   * Queue a cacheable for persistence to the Session store.
   * A failed enqueue is ignored
  */
  private synchronized void addToL2SessionQueue ( ICacheable glyph )
  throws BiNuException
    {
    if ( this.state == RESETTING )
      {
      // do nothing
      }
    else if ( !this.sessionL2Queue.enqueue ( glyph.getId(), glyph.getCacheGroupType(), glyph ) )
      {
      }

    return;
    }


  /**
   * Check whether the system is shutting down
  */
  private boolean checkShutDownState ()
    {
    return this.isShuttingDown();
    }


  /**
   * Find the item in the L2SessionQueue
   * returns the ICacheable encapsulating the item
  */
  private synchronized ICacheable findItemInL2SessionQueue ( int id, int tag )
    {
    ADTItem adtItem = this.sessionL2Queue.find ( id, tag );

    return adtItem != null ? (ICacheable) adtItem.item : null;
    }


  /**
   * Find the payload in the L2 Payload queue
   * returns the ICacheable encapsulating the payload
  */
  private synchronized ICacheable findPayloadInL2Queue ( int id )
    {
    ADTItem adtItem = this.payloadL2Queue.find ( id );

    return adtItem != null ? (ICacheable) adtItem.item : null;
    }


  private boolean isLTSPayload ( int id )
    {
    boolean isLTS = false;

    // Inclusive test: with a threshold of 100, id 100 is LTS and id 101 goes to the normal payload
    // store. The threshold is 0 until onLoggedIn sets it, so before login every id of 0 or less
    // routes to LTS.
    if ( id <= this._LTSPayloadThreshold )
      isLTS = true;

    return isLTS;
    }


  /**
   * Invalidate the appropriate data based on the type of server login
   * reset that is needed
  */
  private void onLoginReset ( int resetType, boolean wipeCache )
  throws BiNuException
    {
    switch ( resetType )
      {
      case ClientEnumerations.RESET_ACTION_ALL:
        if ( wipeCache == true )
          {
          MainCache.clearAll();
          MainPool.reset();
          this.resetQueues();
          }
        // The stores are deleted even when wipeCache is false, so RAM and queued items can survive
        // a wipe of their backing store.
        this.deleteGlyphStore();
        this.deleteSessionStore();
        this.deletePayloadStore();
        this.deleteLTSStore();
        // The meta store is told of the glyph store deletion only in the cases that delete the
        // glyph store: 1, 2 and 5.
        this.metaStore.onGlyphStoreDeleted();
        break;

      case ClientEnumerations.RESET_ACTION_ALL_EXCEPT_LTS:
        if ( wipeCache == true )
          {
          MainCache.clearAll();
          MainPool.reset();
          this.resetQueues();
          }
        this.deleteGlyphStore();
        this.deleteSessionStore();
        this.deletePayloadStore();
        this.metaStore.onGlyphStoreDeleted();
        break;

      case ClientEnumerations.RESET_ACTION_SESSION_AND_GLYPH:
        if ( wipeCache == true )
          {
          MainCache.clearGlyphCache();
          MainCache.clearSession();
          MainPool.reset();
          this.resetSessionQueue();
          }
        this.deleteGlyphStore();
        this.deleteSessionStore();
        this.metaStore.onGlyphStoreDeleted();
        break;

      case ClientEnumerations.RESET_ACTION_SESSION_AND_PAYLOAD:
        if ( wipeCache == true )
          {
          MainCache.clearPayloads();
          MainCache.clearSession();
          MainPool.reset();
          this.resetQueues();
          }
        this.deleteSessionStore();
        this.deletePayloadStore();
        break;

      case ClientEnumerations.RESET_ACTION_SESSION:
        if ( wipeCache == true )
          {
          MainCache.clearSession();
          MainPool.reset();
          this.resetSessionQueue();
          }
        this.deleteSessionStore();
        break;

      default:
        break;
      }
    }


  /**
   * Persist glyphs in the Glyph cache out to the Glyph Store
  */
  private synchronized void persistGlyphs ()
    {
    int numGlyphsPersisted;

    try
      {
      synchronized ( MainCache.getLock() )
        {
        // Glyphs are only written once at least 25 commits are outstanding, to avoid many tiny
        // writes; fewer are left for a later cycle. The MainCache lock is held across the write so
        // the cache cannot change under the store.
        if ( MainCache.getOutstandingGlyphCommitCount() >= 25 )
          {
          Statistics.numberGlyphPersistTasks++;

          long t = System.currentTimeMillis();

          numGlyphsPersisted = this.glyphStore.persistGlyphs();

          Statistics.totalTimeGlyphPersistTasks += System.currentTimeMillis() - t;

          // A pass that wrote nothing leaves the persisted glyph count in the meta store
          // unchanged.
          if ( numGlyphsPersisted != 0 )
            {
            this.metaStore.updatePersistedGlyphCount ( numGlyphsPersisted );
            }
          }
        }
      }
    catch ( BiNuException bne )
      {
      this.observer.storageExceptionRaised ( bne );
      }

    return;
    }


  /**
   * Helper method to persist payloads in the L2 Payload Queue
  */
  private synchronized void persistPayloads ()
    {
    try
      {
      Statistics.numberPayloadPersistTasks++;

      long t = System.currentTimeMillis();

      this.persistPayloadsActual();

      Statistics.totalTimePayloadPersistTasks += System.currentTimeMillis() - t;

      // provide a hint to the GC
      System.gc();
      }
    catch ( OutOfMemoryError oom )
      {
      this.observer.storageSysOutOfMemory ( oom );
      }
    catch ( BiNuException bne )
      {
      this.observer.storageExceptionRaised ( bne );
      }

    return;
    }


  /**
   * Persist payloads in the L2 Payload queue to the payload store or the LTS
   * store, stopping when the queue is empty or when the write count or write
   * size limit of either store has been reached
   *<br>
   * Returns the number of payloads written to the (non-LTS) payload store
  */
  private synchronized int persistPayloadsActual ()
  throws BiNuException
    {
    PUPPayloadPacket pupPayload;
    ICacheable iCacheable;
    boolean _exception = false;
    boolean _isLTSPayload = false;
    int numPayloadsSaved = 0;
    int _payloadSize = 0;
    int numLTSPayloadsSaved = 0;
    int totalWriteSize = 0;
    int totalLTSWriteSize = 0;
    int maxWrites = AppParameters.MAX_PAYLOAD_WRITE_COUNT;
    int maxSize = AppParameters.MAX_PAYLOAD_WRITE_SIZE;
    int maxLTSWrites = AppParameters.LTS_MAX_PAYLOAD_WRITE_COUNT;
    int maxLTSSize = AppParameters.LTS_MAX_PAYLOAD_WRITE_SIZE;

    while ( !_exception )
      {
      // if we are resetting, stop work immediately
      if ( this.state == RESETTING )
        {
        _exception = true;
        break;
        }

      // An item that is not a PUPPayloadPacket is dequeued and dropped with a size of 0, so it
      // counts toward neither limit.
      iCacheable = (ICacheable) payloadL2Queue.dequeueObject();
      _isLTSPayload = false;
      if ( iCacheable != null && iCacheable instanceof PUPPayloadPacket )
        {
        pupPayload = (PUPPayloadPacket) iCacheable;
        _isLTSPayload = this.isLTSPayload ( pupPayload.iId );
        if ( _isLTSPayload )
          {
          _payloadSize = this.saveLTSPayload ( pupPayload );
          }
        else
          {
          _payloadSize = this.payloadStore.persistPayload ( pupPayload );
          }
        }
      else
        _payloadSize = 0;

      // if we are resetting, stop work immediately
      if ( this.state == RESETTING )
        {
        _exception = true;
        break;
        }

      if ( _payloadSize != 0 )
        {
        if ( _isLTSPayload )
          {
          numLTSPayloadsSaved++;
          totalLTSWriteSize = totalLTSWriteSize + _payloadSize;
          }
        else
          {
          numPayloadsSaved++;
          totalWriteSize = totalWriteSize + _payloadSize;
          }
        }

      if ( this.checkShutDownState() )
        {
        _exception = true;
        break;
        }

      // check the size
      if ( this.payloadL2Queue.isEmpty() || numPayloadsSaved == maxWrites || totalWriteSize >= maxSize || numLTSPayloadsSaved == maxLTSWrites || totalLTSWriteSize >= maxLTSSize )
        {
        _exception = true;
        }
      }

    // On reset the return value is forced to 0 and no index is saved, so payloads written in this
    // batch are not recorded in the store index.
    if ( this.state == RESETTING )
      {
      numPayloadsSaved = 0;
      }
    else
      {
      if ( numPayloadsSaved != 0 )
        {
        // Index is saved once per batch rather than per payload; a crash between writes and this
        // call loses the index entries for the whole batch.
        this.payloadStore.saveIndex();
        }
      else
        {
        numPayloadsSaved = 0;
        }

      if ( numLTSPayloadsSaved != 0 )
        {
        // The boolean only reports whether the LTS store had to be reset to save its index; a
        // false result needs no action here.
        if ( !this.saveLTSIndices() )
          {
          // IF THE STORE WASN'T RESET ...
          }
        }

      // if we are resetting, stop work immediately
      if ( this.state == RESETTING )
        {
        numPayloadsSaved = 0;
        }
      else
        {
        // Checked after the index save so the batch is kept; the -144 exception then reaches
        // persistPayloads and goes to the observer. It does not stop later batches.
        if ( this.payloadStore.isFullToAppLimit() )
          {
          throw new BiNuException ( ErrorCodes.ERROR_PAYLOAD_STORE_FULL_APP_LIMIT );
          }
        }
      }

    return numPayloadsSaved;
    }


  /**
   * Save items in the L2 Session queue to the Session store in a manner
   * that is aware of the written maximum per persistence
  */
  private synchronized void persistSession ()
    {
    if ( this.sessionL2Queue.getSize() >= 1 )
      {
      int maxSaveOps;

      try
        {
        // calculate the amount of objects we can write given the current size of the queue
        maxSaveOps = AppParameters.MAX_SESSION_WRITE_COUNT;
        // When the session queue is at least half full, twice MAX_SESSION_WRITE_COUNT items may be
        // written, for example 10 becomes 20, to drain it faster.
        if ( this.sessionL2IsCritical() )
          maxSaveOps *= 2;

        Statistics.numberSessionPersistTasks++;

        long t = System.currentTimeMillis();

        this.persistSessionActual ( maxSaveOps );

        t = System.currentTimeMillis() - t;

        // provide a hint to the GC
        System.gc();

        Statistics.totalTimeSessionPersistTasks += t;
        }
      catch ( OutOfMemoryError oom )
        {
        this.observer.storageSysOutOfMemory ( oom );
        }
      catch ( BiNuException bne )
        {
        this.observer.storageExceptionRaised ( bne );
        }
      }

    return;
    }


  /**
   * Write up to maxWrites items from the L2 Session queue to the Session store.
   * Returns the number of items written
  */
  private synchronized int persistSessionActual ( int maxWrites )
  throws BiNuException
    {
    boolean _exception = false;
    ICacheable iCacheable;
    int numWrites = 0;
    int writeSize;
    int _totalSize = 0;

    while ( !_exception )
      {
      // if we are resetting, stop work immediately
      if ( this.state == RESETTING )
        {
        _exception = true;
        break;
        }

      iCacheable = (ICacheable) sessionL2Queue.dequeueObject();
      if ( iCacheable != null )
        {
        // The group type numbers match the tags used on enqueue and lookup: 1 is segment, 2 is
        // dictionary, 3 is impression. Any other type is dropped with a size of 0 and not counted.
        switch ( iCacheable.getCacheGroupType() )
          {
          case 1: // segment
            writeSize = this.sessionStore.persistSegment ( (SegmentBase) iCacheable );
            break;

          case 3: // impression
            writeSize = this.sessionStore.persistImpression ( (Impression) iCacheable );
            break;

          case 2: // dictionary
            writeSize = this.sessionStore.persistDictionary ( (PUPDictPacket) iCacheable );
            break;

          default:
            writeSize = 0;
            break;
          }
        }
      else
        writeSize = 0;

      // if we are resetting, stop work immediately
      if ( this.state == RESETTING )
        {
        _exception = true;
        break;
        }

      // add to the totals
      if ( writeSize != 0 )
        {
        _totalSize = _totalSize + writeSize;
        numWrites++;
        }

      if ( this.checkShutDownState() )
        {
        _exception = true;
        break;
        }

      // Because numWrites is compared with ==, a maxWrites of 0 never matches and the batch runs
      // until the queue empties.
      if ( this.sessionL2Queue.isEmpty() || numWrites == maxWrites )
        {
        _exception = true;
        }
      }

    if ( this.state == RESETTING )
      {
      numWrites = 0;
      }
    else
      {
      if ( numWrites != 0 )
        {
        this.sessionStore.saveIndex();
        }
      else
        {
        numWrites = 0;
        }

      // if we are resetting, stop work immediately
      if ( this.state == RESETTING )
        {
        numWrites = 0;
        }
      else
        {
        // -124 is raised after the index save, so the written batch is kept and the observer is
        // told the session store is full.
        if ( this.sessionStore.isFullToAppLimit() )
          {
          throw new BiNuException ( ErrorCodes.ERROR_SESSION_STORE_FULL_APP_LIMIT );
          }
        }
      }

    return numWrites;
    }


  /**
   * Invalidate the data in all the stores, including the LTS store
  */
  private void resetAll ()
  throws BiNuException
    {
    this.resetGlyphs();

    this.resetLTS();

    this.resetSession();

    this.resetPayloads();

    return;
    }


  /**
   * Invalidate the data as contained in the Glyph, Session and Payload Stores
   * but keep content from the LTS Payload Store
   * <p>
  */
  private void resetAllExceptLTS ()
  throws BiNuException
    {
    this.resetGlyphs();

    this.resetSession();

    this.resetPayloads();

    return;
    }


  /**
   * Invalidate the glyph cache and the data as contained in the Glyph Store
   * <p>
  */
  private void resetGlyphs ()
  throws BiNuException
    {
    MainCache.clearGlyphCache();
    this.glyphStore.reset();
    this.metaStore.onGlyphStoreDeleted();

    return;
    }


  /**
   * Reset the Long-term Storage Store
  */
  private void resetLTS ()
  throws BiNuException
    {
    this._LTSPayloadStore.reset();

    return;
    }


  /**
   * Remove all outstanding pending writes to the payload store
  */
  private void resetPayloadQueue ()
    {
    if ( this.payloadL2Queue != null )
      this.payloadL2Queue.reset();

    return;
    }


  /**
   * Invalidate the cached payloads, the pending payload writes and the Payload Store
  */
  private void resetPayloads ()
  throws BiNuException
    {
    MainCache.clearPayloads();
    this.resetPayloadQueue();
    this.payloadStore.reset();

    return;
    }


  /**
   * Wipe queued outstanding pending writes to any of the stores
  */
  private void resetQueues ()
    {
    this.resetSessionQueue();

    this.resetPayloadQueue();

    return;
    }


  /**
   * Invalidate the data as contained in the Session Store and initialise
   * anew
   * <br/>
   * Take care of the main memory data structures that should be flushed as
   * well
  */
  private void resetSession ()
  throws BiNuException
    {
    MainCache.clearSession();
    this.resetSessionQueue();
    this.sessionStore.reset();

    return;
    }


  /**
   * Remove all outstanding writes sitting in the pending write queue
  */
  private void resetSessionQueue ()
    {
    if ( this.sessionL2Queue != null )
      this.sessionL2Queue.reset();

    return;
    }


  /**
   * Ask for the LTS indices to be saved
  */
  private boolean saveLTSIndices ()
  throws BiNuException
    {
    boolean wasReset = false;

    try
      {
      this._LTSPayloadStore.saveIndex();
      }
    catch ( BiNuException bne )
      {
      // Only error -163 triggers recovery: reset the LTS store, tell the observer, and retry once.
      // A failed reset or any other code rethrows the original exception.
      if ( bne.getCode() == ErrorCodes.ERROR_LTS_PAYLOAD_STORE_FULL )
        {
        if ( this._LTSPayloadStore.reset() )
          {
          this.observer.onLTSReset();
          // After a reset the retry is not guarded, so a second failure propagates to the caller.
          this._LTSPayloadStore.saveIndex();
          wasReset = true;
          }
        else
          {
          throw bne;
          }
        }
      else
        {
        throw bne;
        }
      }

    return wasReset;
    }


  /**
   * Save this payload to the LTS store
   */
  private int saveLTSPayload ( PUPPayloadPacket payloadPacket )
  throws BiNuException
    {
    int numBytes;

    try // if the store can't be saved, reset it and then re-save
      {
      numBytes = this._LTSPayloadStore.persistPayload ( payloadPacket );
      }
    catch ( BiNuException bne )
      {
      if ( bne.getCode() == ErrorCodes.ERROR_LTS_PAYLOAD_STORE_FULL )
        {
        if ( this._LTSPayloadStore.reset() )
          {
          this.observer.onLTSReset();
          // The retry writes into the freshly reset store, so earlier LTS payloads are gone; the
          // observer is informed before the retry.
          numBytes = _LTSPayloadStore.persistPayload ( payloadPacket );
          }
        else
          {
          throw bne;
          }
        }
      else
        {
        throw bne;
        }
      }

    return numBytes;
    }


  /**
   * Is the session L2 queue critical or non-critical ?
   * <p>
   * Critical means at least half of the maximum queue size.
   * Returns false if there is no queue
  */
  private synchronized boolean sessionL2IsCritical ()
    {
    // The half-size mark uses a shift: a maximum of 200 gives a critical level of 100 items.
    return ( this.sessionL2Queue != null ) ? this.sessionL2Queue.getSize() >= ( AppParameters.MAX_L2_SESSION_QUEUE_SIZE >> 1 ) : false;
    }


  /**
   * Start the storage thread if it is stopped
  */
  private void startPersistenceThread ()
    {
    if ( this.stopped )
      {
      // Each start creates a new Thread, because a Thread cannot be restarted; the priority is
      // applied before start.
      this.storageThread = new Thread ( this, "StorageThread" );
      this.storageThread.setPriority ( this.threadPriority );
      // stopped is cleared before start() so run() does not see stopped as true and exit at once.
      this.stopped = false;
      this.storageThread.start();
      }

    return;
    }


  /**
   * Stop the storage thread if it is running
  */
  private void stopPersistenceThread ()
    {
    if ( !this.stopped )
      {
      // The flag is set before the interrupt so that the woken thread sees it on its next loop
      // check. No join is done, so the old thread may still finish its current step after this
      // returns.
      this.stopped = true;
      try
        {
        this.storageThread.interrupt();
        }
      catch ( Exception ex )
        {
        }

      this.storageThread = null;
      }

    return;
    }


  /**
   * Add a new or an update to a dictionary
  */
  public synchronized void addDictionary ( PUPDictPacket dictionary )
  throws BiNuException
    {
    if ( !this.checkShutDownState() && this.state != RESETTING )
      {
      // check to see whether or not a cached version exists
      PUPDictPacket _dictionary = this.getDictionary ( dictionary.iId );
      // When nothing is cached, an addendum is dropped because there is no base dictionary to
      // merge it into.
      if ( _dictionary == null )
        {
        if ( !dictionary.isAddendum() )
          {
          this.addToL2SessionQueue ( dictionary );
          }
        }
      else
        {
        if ( dictionary.isAddendum() )
          {
          // blend it into the previously cached one
          _dictionary.addAddendum ( dictionary );
          // The merged dictionary is re-queued under the same id and tag, so the store ends up
          // holding the combined version.
          this.addToL2SessionQueue ( _dictionary );
          }
        else
          {
          // looks like a totally new version
          MainCache.removeDictionaryFromRAMCache ( _dictionary.iId );
          this.addToL2SessionQueue ( dictionary );
          }
        }
      }

    return;
    }


  /**
   * Add an impression to the L2 Session queue.
   * If the queue refuses it and replaceOldest is set, drop the oldest entry and retry
  */
  public synchronized void addImpression ( boolean replaceOldest, Impression impression )
  throws BiNuException
    {
    if ( this.state != RESETTING )
      {

      // is in main cache ? then remove
      synchronized ( MainCache.getLock() )
        {
        // The RAM copy is evicted so that later reads go through the queue or store and see this
        // newer impression.
        MainCache.removePageFromRAMCache ( impression.iId );
        }

      if ( !this.sessionL2Queue.enqueue ( impression.iId, 3, impression ) )
        {
        // check whether the L2Queue was full,
        // else if something else caused the add to fail
        if ( replaceOldest )
          {
          // try to remove oldest item
          this.sessionL2Queue.dequeueObject();
          if ( this.sessionL2Queue.enqueue ( impression.iId, 3, impression ) )
            {
            }
          }
        }
      }

    return;
    }


  /**
   * Add a new payload to the payload queue for persistence
  */
  public synchronized void addPayload ( PUPPayloadPacket payload )
  throws BiNuException
    {
    if ( this.state != RESETTING )
      {
      // Payloads are queued with tag 0; findPayloadInL2Queue looks them up by id alone.
      if ( !this.payloadL2Queue.enqueue ( payload.iId, 0, payload ) )
        {
        // this covers two possibilities here -- 1) queue was full and not critical
        //                                       2) error
        }
      }

    return;
    }


  /**
   * Add a segment to the main cache and the Session queue at the same time
  */
  public synchronized void addSegment ( SegmentBase segment )
  throws BiNuException
    {
    if ( this.state != RESETTING )
      {
      // The segment goes into RAM right away so reads can hit it before the session write happens.
      MainCache.addSegment ( segment );

      this.addToL2SessionQueue ( segment );
      }

    return;
    }


  /**
   * Set up the fields shared by all storage systems
  */
  protected void baseConstructor ( int threadPriority, IPlatformController platformController, IStorageSysObserver observer )
    {
    this.threadPriority = threadPriority;
    this.observer = observer;
    this.platformController = platformController;
    // Eight slots, in the order described for getStorageSnapshot.
    this.storageSnapshot = new long[SNAPSHOT_LEN];

    this.payloadL2Queue = new ADTQueue ( AppParameters.MAX_L2_IMAGE_QUEUE_SIZE );
    this.sessionL2Queue = new ADTQueue ( AppParameters.MAX_L2_SESSION_QUEUE_SIZE );

    // The thread is not created here; startPersistenceThread only starts one while stopped is
    // true, which happens on first render or after a reset.
    this.stopped = true;
    this.state = IDLE;

    return;
    }


  /**
   * undo the trip of the reset flag. allow system to act on its own again
  */
  public synchronized void completeSystemReset ()
    {
    this.state = RUNNING;

    return;
    }


  /**
   * Delete the Glyph Store in the system
  */
  protected abstract boolean deleteGlyphStore ();


  /**
   * Delete the LTS Payload Store
  */
  protected abstract boolean deleteLTSStore ();


  /**
   * Delete the Payload Store in the system
  */
  protected abstract boolean deletePayloadStore ();


  /**
   * Delete the Session Store in the system
  */
  protected abstract boolean deleteSessionStore ();


  /**
   * Get device Id from config file
  */
  public long getConfigFileDeviceId ()
    {
    return this.metaStore.getConfigFileDeviceId();
    }


  /**
   * Get the current (new) device Id
    */
  public long getDeviceId ()
    {
    return this.metaStore.getDeviceId();
    }


  /**
   * Get the dictionary object associated with the Id
  */
  public synchronized PUPDictPacket getDictionary ( int id )
    {
    PUPDictPacket iDictionary;

    // if in the storage shutdown mode or shutting down since last synch point
    if ( this.checkShutDownState() )
      {
      iDictionary = null;
      }
    else if ( this.state != RESETTING )
      {
      // no Dictionary ?
      iDictionary = null;
      try
        {
        // try to get it from main cache
        iDictionary = (PUPDictPacket) MainCache.getDictionaryFromRAMCache ( id );

        // if in the storage shutdown mode or shutting down since last synch point
        if ( this.checkShutDownState() )
          {
          iDictionary = null;
          }
        else
          {
          if ( iDictionary == null )
            {
            ICacheable iCacheable;

            // check in L2 Session Queue
            iCacheable = (ICacheable) this.findItemInL2SessionQueue ( id, 2 );

            if ( this.checkShutDownState() )
              {
              iDictionary = null;
              }
            else
              {
              // no dictionary packet in the Session queue ?
              if ( iCacheable == null )
                {
                try // to read it from store
                  {
                  iCacheable = (ICacheable) this.sessionStore.getDictionary ( id );

                  if ( this.checkShutDownState() )
                    {
                    // Returning here skips promotion to RAM during shutdown.
                    return null;
                    }
                  }
                catch ( BiNuException bne )
                  {
                  }
                }

              // if we managed to find Dictionary data, use it
              if ( iCacheable != null )
                {
                // A dictionary found in the queue or the store is promoted to RAM, so the next
                // lookup skips both.
                iDictionary = (PUPDictPacket) iCacheable;

                // cache it into the main memory dictionary cache,
                // for fast sub-sequent retrieval
                MainCache.addDictionaryToRAMCache ( iDictionary );
                }
              }
            }
          }
        }
      catch ( Exception ex )
        {
        }

      }
    else
      {
      iDictionary = null;
      }

    return iDictionary;
    }


  /**
   * Get resource by id -- this will search in this order:
   * Main RAM cache
   * L2 Pending write queue
   * Payload store (or LTS store)
  */
  public synchronized Img getImage ( int id )
    {
    Img image;

    // if in the storage shutdown mode or shutting down since last synch point
    if ( this.checkShutDownState() )
      {
      image = null;
      }
    else if ( this.state != RESETTING )
      {
      PUPPayloadPacket payload = null;
      image = null;

      if ( id != -1 )
        {
        try
          {
          // try to get it from image cache
          payload = (PUPPayloadPacket) MainCache.getImageFromRAMCache ( id );

          // if in the storage shutdown mode or shutting down since last synch point
          if ( this.checkShutDownState() )
            {
            return null;
            }
          else
            {
            if ( payload == null )
              {
              payload = this._getPayload ( id );
              if ( payload != null )
                {
                // were we shutting down during that operation ?
                if ( this.checkShutDownState() )
                  {
                  return null;
                  }
                else
                  {
                  image = new Img ( payload );

                  // cache it into the main memory image cache; for fast sub-sequent retrieval
                  MainCache.addImageToRAMCache ( payload );
                  }
                }
              }
            }
          }
        catch ( Exception ex )
          {
          }
        }

      // A RAM cache hit sets payload but not image; the Img is built here for that case.
      if ( payload != null && image == null )
        image = new Img ( payload );
      }
    else
      {
      image = null;
      }

    return image;
    }


  /**
   * Get an impression by the page-id as query parameter
   */
  public synchronized Impression getImpression ( int pageId )
    {
    Impression iPage = null;

    // if in the storage shutdown mode or shutting down since last synch point
    if ( this.checkShutDownState() )
      {
      iPage = null;
      }
    else if ( this.state != RESETTING )
      {
      try // to getImpression from any cache available
        {
        iPage = MainCache.getPageFromRAMCache ( pageId );

        // if in the storage shutdown mode or shutting down since last synch point
        if ( this.checkShutDownState() )
          {
          return null;
          }

        if ( iPage == null ) // if page not cached
          {
          ICacheable iCacheable;

          // - check L2 Session Queue first
          // - then the data store
          // - else return null
          iCacheable = (ICacheable) this.findItemInL2SessionQueue ( pageId, 3 );

          // if in the storage shutdown mode or shutting down since last synch point
          if ( this.checkShutDownState() )
            {
            return null;
            }

          if ( iCacheable != null )
            {
            iPage = (Impression) iCacheable;
            // Expired impressions are not reused from the queue. Only a live one is prepared, and
            // it is then added to RAM below.
            if ( iPage.iHasExpired )
              {
              // an impression which has expired although it exists in the cache, cannot be reused
              // invalidate the reference here, let the normal process determine what needs to happen
              iPage = null;
              }
            else
              {
              iPage.prepare();
              }
            }
          else // Impression was not in RAM queue
            try  // to get it from the Session store
              {
              iCacheable = (ICacheable) this.sessionStore.getImpression ( pageId );

              // if in the storage shutdown mode or shutting down since last synch point
              if ( this.checkShutDownState() )
                {
                return null;
                }

              if ( iCacheable != null )
                {
                iPage = (Impression) iCacheable;

                // An impression loaded from the store is not prepared, unlike one found in the
                // queue.
                if ( iPage.iHasExpired )
                  {
                  // an impression which has expired although it exists in the cache, cannot be reused
                  // invalidate the reference here, let the normal process determine what needs to happen
                  iPage = null;
                  }
                }
              }
            catch ( BiNuException bne )
              {
              }

          // if found and the impression hasn't expired, then write to main cache
          if ( iPage != null && !iPage.iHasExpired )
            {
            MainCache.addPageToRAMCache ( iPage );
            }
          }
        }
      catch ( Exception ex )
        {
        }
      }

    return iPage;
    }


  /**
   * Get the threshold-id at or below which resources are long-term storage,
   * as opposed to normal storage
  */
  public int getLTSThresholdId ()
    {
    return this.metaStore.getLTSThresholdId();
    }


  /**
   * Return Long Term Storage resources version
  */
  public byte getLTSVersion ()
    {
    return this.metaStore.getLTSVersion();
    }


  /**
   * Get last recorded lat-long and timestamp
  */
  public long[] getLastKnownLocation ()
    {
    return this.metaStore.getLastKnownLocation();
    }


  /**
   * Get the last number of glyphs persisted
  */
  public int getLastSessionPersistedGlyphCount ()
    {
    return this.metaStore.getLastSessionPersistedGlyphCount();
    }


  /**
   * Get the stats from the last session
  */
  public boolean getLastSessionStats ( int[][] stats )
    {
    return this.metaStore.getLastSessionStats ( stats );
    }


  /**
   * Get the associated load balancer id
  */
  public long getLoadBalanceId ()
    {
    return this.metaStore.getLoadBalanceId();
    }


  /**
   * Get size of the allocated main space in the device
  */
  public synchronized long getMainStoreCurrentSize ()
    {
    long mainStoreCurrentSize = 0;

    try // to get the current occupied data
      {
      // The nested if applies only to the assignment that follows; during shutdown the method
      // returns 0.
      if ( !this.checkShutDownState() )

        mainStoreCurrentSize = this.glyphStore.getCurrentSize();
      }
    catch ( BiNuException bne )
      {
      }

    return mainStoreCurrentSize;
    }


  /**
   * Get main store available space
  */
  public synchronized long getMainStoreSpaceAvailable ()
    {
    long mainStoreSpaceAvailable = 0;

    try // to get the free memory available
      {
      if ( !this.checkShutDownState() )

        mainStoreSpaceAvailable = this.glyphStore.getSpaceAvailable();
      }
    catch ( BiNuException bne )
      {
      }

    return mainStoreSpaceAvailable;
    }


  /**
   * Get the PUP payload for this image id
  */
  public synchronized PUPPayloadPacket getPayload ( int id )
    {
    // The state is checked twice, here and inside _getPayload; either way a reset gives null.
    return this.state != RESETTING ? this._getPayload ( id ) : null;
    }


  /**
   * Get size of the payload store
  */
  public synchronized long getPayloadStoreCurrentSize ()
    {
    long payloadStoreCurrentSize = 0;

    try // to get the current occupied data
      {
      if ( !this.checkShutDownState() )

        payloadStoreCurrentSize = this.payloadStore.getCurrentSize();
      }
    catch ( BiNuException bne )
      {
      }

    return payloadStoreCurrentSize;
    }


  /**
   * Get payload store available space
  */
  public synchronized long getPayloadStoreSpaceAvailable ()
    {
    long payloadStoreSpaceAvailable = 0;

    try // to get the free memory available
      {
      if ( !this.checkShutDownState() )

        payloadStoreSpaceAvailable = this.payloadStore.getSpaceAvailable();
      }
    catch ( BiNuException bne )
      {
      }

    return payloadStoreSpaceAvailable;
    }


  /**
   * Get the last stashed port used
  */
  public int getPreferredPort ()
    {
    return this.metaStore.getPreferredPort();
    }


  /**
   * Get segment with segmentid
  */
  public synchronized SegmentBase getSegment ( int segmentId )
    {
    SegmentBase segment;

    // if in the storage shutdown mode or shutting down since last synch point
    if ( this.checkShutDownState() )
      {
      segment = null;
      }
    else if ( this.state != RESETTING )
      {
      segment = null;
      try
        {
        // try to get it from segment cache
        segment = (SegmentBase) MainCache.getSegmentFromRAMCache ( segmentId );

        // if in the storage shutdown mode or shutting down since last synch point
        if ( this.checkShutDownState() )
          {
          return null;
          }

        if ( segment == null )
          {
          // check in L2 Session Queue
          ICacheable iCacheable = (ICacheable) this.findItemInL2SessionQueue ( segmentId, 1 );

          // if in the storage shutdown mode or shutting down since last synch point
          if ( this.checkShutDownState() )
            {
            return null;
            }

          if ( iCacheable != null )
            {
            segment = (SegmentBase) iCacheable;
            }
          else // no segment in the Session queue ?
            {
            try // to read it from store
              {
              iCacheable = (ICacheable) this.sessionStore.getSegment ( segmentId );

              // if in the storage shutdown mode or shutting down since last synch point
              if ( this.checkShutDownState() )
                {
                return null;
                }

              if ( iCacheable != null )
                {
                segment = (SegmentBase) iCacheable;
                }
              }
            catch ( BiNuException bne )
              {
              }
            }

          if ( segment != null )
            {
            MainCache.addSegmentToRAMCache ( segment );
            }
          }
        }
      catch ( Exception ex )
        {
        }
      }
    else
      {
      segment = null;
      }

    return segment;
    }


  /**
   * Get size of session store
  */
  public synchronized long getSessionStoreCurrentSize ()
    {
    long sessionStoreCurrentSize = 0;

    try // to get the current occupied data
      {
      if ( !this.checkShutDownState() )

        sessionStoreCurrentSize = this.sessionStore.getCurrentSize();
      }
    catch ( BiNuException bne )
      {
      }

    return sessionStoreCurrentSize;
    }


  /**
   * Get session store available space
  */
  public synchronized long getSessionStoreSpaceAvailable ()
    {
    long sessionStoreSpaceAvailable = 0;

    try // to get the free memory available
      {
      if ( !this.checkShutDownState() )

        sessionStoreSpaceAvailable = this.sessionStore.getSpaceAvailable();
      }
    catch ( BiNuException bne )
      {
      }

    return sessionStoreSpaceAvailable;
    }


  /**
   * Return the storage snapshot. This is a composite set of values that indicate the state of all
   * storage in the system. The caller can use or translate according to its own needs
   *<br>
   * The set of values, in order:
   *<br>
   * Free RAM in system in bytes
   * Total RAM allocated in system in bytes
   * Current Main storage in bytes
   * Free Main storage space available in bytes
   * Current Session storage in bytes
   * Free Session storage space available in bytes
   * Current Payload storage in bytes
   * Free Payload storage space available in bytes
   *
  */
  public synchronized long[] getStorageSnapshot ()
  throws BiNuException
    {
    long[] snapshot;

    // throw back the current values however stale they might be
    // this is a snapshot after all - not a livestream
    if ( this.state != RESETTING )
      {
      long freeRAM = Runtime.getRuntime().freeMemory();
      long totalRAM = Runtime.getRuntime().totalMemory();
      this.storageSnapshot[0] = freeRAM;
      this.storageSnapshot[1] = totalRAM;
      this.storageSnapshot[2] = this.glyphStore.getCurrentSize();
      this.storageSnapshot[3] = this.glyphStore.getSpaceAvailable();
      this.storageSnapshot[4] = this.sessionStore.getCurrentSize();
      this.storageSnapshot[5] = this.sessionStore.getSpaceAvailable();
      this.storageSnapshot[6] = this.payloadStore.getCurrentSize();
      this.storageSnapshot[7] = this.payloadStore.getSpaceAvailable();
      }

    snapshot = this.storageSnapshot;

    return snapshot;
    }


  /**
   * Find out whether statistics were sent to server prior to installed update
  */
  public boolean haveSentLastStats ()
    {
    return this.metaStore.haveSentLastStats();
    }


  /**
   * Initialise the pre-requisite stores for the storageSys as soon as is rationally
   * possible
  */
  public synchronized void initialiseSystem ( boolean isReconnecting )
  throws BiNuException
    {
    Statistics.lastShutdownState = this.metaStore.getLastAppState();
    if ( isReconnecting )
      {
      this.metaStore.onResume();
      }
    else
      {
      // discard a session store left over from an earlier session
      if ( this.sessionStoreExists() )
        {
        this.deleteSessionStore();
        }
      }

    return;
    }


  /**
   * Has the shutdown flag been given the nod ?
  */
  public boolean isShuttingDown ()
    {
    return this.state == SHUTTING_DOWN;
    }


  /**
   * Find out whether the last session saw a first render on the app
   * playing field
  */
  public boolean lastSessionFirstRenderAchieved ()
    {
    return this.metaStore.lastSessionFirstRenderAchieved();
    }


  /**
   * Hook for logging a storage-specific message; does nothing here
  */
  public synchronized void logStorageMessage ( String sent_context, String sent_message )
    {
    return;
    }


  /**
   * Whether the meta store was upgraded
  */
  public boolean metaStoreWasUpgraded ()
    {
    return this.metaStore.wasUpgraded();
    }


  /**
   * Inform the meta store of the app state
  */
  public synchronized void onAppStateChanged ( int state )
    {
    this.metaStore.onAppStateChanged ( state );

    return;
    }


  /**
   * Advise the meta store that a new connection has been made
  */
  public void onConnected ( int port )
    {
    this.metaStore.onConnected ( port );

    return;
    }


  /**
   * Received a first render achieved. Can start the persistence thread
   * working in earnest
  */
  public synchronized void onFirstRenderAchieved ()
    {
    this.metaStore.onFirstRenderAchieved();
    this.startPersistenceThread();
    }


  /**
   * Inform the meta store of the glyphs loaded
  */
  public void onGlyphsLoaded ( int glyphCount )
    {
    this.metaStore.onGlyphsLoaded ( glyphCount );

    return;
    }


  /**
   * Inform the meta store of the last retrieved lat-long
  */
  public void onLocationRetrieved ( double latitude, double longitude )
  throws BiNuException
    {
    this.metaStore.onLocationRetrieved ( latitude, longitude );

    return;
    }


  /**
   * Transmit newly receieved login parameters including the resets
   * implied
  */
  public synchronized void onLoggedIn ( int resetType, long loadBalancerId, byte ltsVersion, int ltsThresholdId, boolean wipeCache )
  throws BiNuException
    {
    if ( resetType != ClientEnumerations.RESET_ACTION_NONE )
      {
      // resetType 0 means no reset; the meaning of the other codes matches the case labels in
      // onLoginReset.
      this.onLoginReset ( resetType, wipeCache );
      }

    // The threshold is set after any reset, and from here on isLTSPayload routes payloads with it.
    this._LTSPayloadThreshold = ltsThresholdId;

    this.metaStore.onLogin ( loadBalancerId, ltsVersion, ltsThresholdId );

    return;
    }


  /**
   * Inform the meta store that a server parameter has been altered
  */
  public void onParameterChanged ()
    {
    this.metaStore.onParameterChanged();

    return;
    }


  /**
   * Inform the meta store that the shutdown signal has been successfully acknowledged
   * by the server
  */
  public void onShutDownCompleted ()
    {
    this.metaStore.onApplicationShutDownCompleted();

    return;
    }


  /**
   * Inform the meta store that statistics have been sent
  */
  public void onStatisticsSent ()
    {
    this.metaStore.onStatisticsSent();

    return;
    }


  /**
   * The main processing entry point of the storage thread
   *<br>Each pass performs one step of the cycle: persisting glyphs, then the session,
   *then payloads
  */
  public void run ()
    {
    // while the regular shutdown signal hasn't been sent, and no later start has replaced this thread
    while ( true && !this.stopped && this.storageThread == Thread.currentThread() )
      {
      try // to persist data to the various storage systems
        {
        // Skipped while resetting so no memory check runs against caches that are being cleared.
        if ( this.state != RESETTING )
          {
          Utilities.checkForOOM();
          }

        // IF THE SYSTEM IS RUNNING i.e. NOT RESET ...
        if ( this.state == RUNNING )
          {
          // RUNNING is only an entry point; the cycle then rotates GLYPHS -> SESSION -> PAYLOADS
          // -> GLYPHS, one step per pass, with a WORK_PERIOD (250 ms) sleep between steps, so a
          // full cycle takes at least three passes.
          this.state = PERSISTING_GLYPHS;
          }

        // Only the persisting states do work; IDLE, RESETTING and SHUTTING_DOWN fall through, so
        // the thread just sleeps and re-checks until tripReset is undone by completeSystemReset or
        // the thread is stopped.
        switch ( this.state )
          {
          case PERSISTING_GLYPHS:
            this.persistGlyphs();
            // The next state is assigned only if the step's own state is still set, so a
            // tripReset or stopSystem that lands during the step is kept; the RESETTING checks
            // inside the payload and session loops are what abandon a batch.
            if ( this.state == PERSISTING_GLYPHS ) this.state = PERSISTING_SESSION;
            break;

          case PERSISTING_SESSION:
            this.persistSession();
            if ( this.state == PERSISTING_SESSION ) this.state = PERSISTING_PAYLOADS;
            break;

          case PERSISTING_PAYLOADS:
            this.persistPayloads();
            if ( this.state == PERSISTING_PAYLOADS ) this.state = PERSISTING_GLYPHS;
            break;


          case SHUTTING_DOWN:
          default:
            break;
          }

        // fill up the snapshot table for internal and/or external consumption
        if ( this.state != RESETTING )
          {
          // Called for its side effect of refreshing storageSnapshot; the returned array is the
          // same shared instance handed to other callers.
          this.getStorageSnapshot();

          // stopPersistenceThread sets stopped before interrupting, so checking here ends the loop
          // even when the interrupt was consumed by a store call rather than by the sleep.
          if ( this.stopped || this.checkShutDownState() )
            {
            // we were asked to stop while a write batch was underway
            break;
            }
          }

        // have a little rest ...
        try
          {
          // An interrupt during the sleep is swallowed; the loop condition on stopped is what ends
          // the thread.
          Thread.sleep ( WORK_PERIOD );
          }
        catch ( InterruptedException iex )
          {
          // this is ok, the interrupt could have been to notify the thread of a shutdown
          // so we allow the loop to check for that upon an unbroken iteration
          }

        }
      catch ( OutOfMemoryError oom )
        {
        // allow the observer to make a decision about what we should do from here
        this.observer.storageSysOutOfMemory ( oom );
        }
      catch ( Exception ex )
        {
        // Exceptions are reported and the loop keeps running; only stopped or a shutdown state
        // ends the thread.
        this.observer.storageExceptionRaised ( ex );
        }
      }

    return;
    }


  /**
   * Save the latest stats from the session
  */
  public boolean saveStatistics ( int[][] stats )
    {
    return this.metaStore.saveStatistics ( stats );
    }


  /**
   * Initialise all the stores and mark the storage system as running
  */
  public void startSystem ()
  throws BiNuException
    {
    boolean glyphStoreAvailable;
    boolean payloadStoreAvailable;
    boolean sessionStoreAvailable;
    boolean LTSPayloadStoreAvailable;

    glyphStoreAvailable = this.glyphStore.initialise();
    sessionStoreAvailable = this.sessionStore.initialise();
    payloadStoreAvailable = this.payloadStore.initialise();
    LTSPayloadStoreAvailable = this._LTSPayloadStore.initialise();

    // All four stores must initialise; if any fails, state stays as it was and -9 is thrown. Each
    // store's initialise is still attempted, because none is skipped after an earlier failure.
    if ( glyphStoreAvailable && payloadStoreAvailable && sessionStoreAvailable && LTSPayloadStoreAvailable )
      {
      this.state = RUNNING;
      this.observer.storageSysInitialised();
      }
    else
      {
      throw new BiNuException ( ErrorCodes.ERROR_INITIALISATION_FAILURE );
      }

    return;
    }


  /**
   * Interrupt storage operations and reset the system with the kind of reset requested
  */
  public synchronized void startSystemReset ( int resetType )
  throws BiNuException
    {
    // The thread is stopped before anything is reset so that no persistence step writes into a
    // store while it is being cleared. The thread is restarted below only if no shutdown began in
    // the meantime.
    this.stopPersistenceThread();

    // only proceed if we are not shutting down -- can still occur while waiting for a lock here
    if ( !this.isShuttingDown() )
      {
      switch ( resetType )
        {
        case ClientEnumerations.RESET_ACTION_ALL:
          this.resetAll();
          break;

        case ClientEnumerations.RESET_ACTION_SESSION:
          this.resetSession();
          break;

        case ClientEnumerations.RESET_ACTION_SESSION_AND_GLYPH:
          this.resetSession();
          this.resetGlyphs();
          break;

        case ClientEnumerations.RESET_ACTION_SESSION_AND_PAYLOAD:
        this.resetSession();
          this.resetPayloads();
          break;

        case ClientEnumerations.RESET_ACTION_ALL_EXCEPT_LTS:
          this.resetAllExceptLTS();
          break;

        default:
          break;
        }

      // refresh the slots to do with storage
      MainPool.reset();

      // The state is not changed here; if tripReset was used, the restarted thread idles until
      // completeSystemReset sets RUNNING.
      this.startPersistenceThread();
      }

    return;
    }


  /**
   * Stop the storage system according to the protocol
  */
  public synchronized void stopSystem ( boolean force )
    {
    if ( this.state != IDLE )
      {
      // SHUTTING_DOWN is set before the thread is stopped so that in-flight getters and
      // persistence loops bail out at their next check.
      this.state = SHUTTING_DOWN;

      try
        {
        this.stopPersistenceThread();

        this.glyphStore.shutDown ( force );
        this.payloadStore.shutDown ( force );
        this._LTSPayloadStore.shutDown ( force );
        // Stores are shut down in a fixed order: glyph, payload, LTS, session, then meta. An
        // exception skips the rest and is swallowed.
        this.sessionStore.shutDown ( force );

        this.metaStore.shutDown ( force );
        }
      catch ( Exception ex )
        {
        }
      }

    return;
    }


  /**
   * Trip the reset flag. Storage operations hold off until
   * completeSystemReset() is called
  */
  public void tripReset ()
    {
    // This is not synchronized so it can take effect while a synchronized persistence batch holds
    // the lock; state is volatile, so the batch sees the change at its next check.
    this.state = RESETTING;

    return;
    }


  }

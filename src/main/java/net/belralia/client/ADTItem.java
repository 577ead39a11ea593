/*
 * Poolable record of an id, a type, an object and the time it was last initialised; every
 * initialise overload funnels into the three-argument form, using -1 for any omitted id or type.
 */
package net.belralia.client;

import net.belralia.shared.IPoolable;

public class ADTItem implements IPoolable
{
  private long created;
  public int id;
  public int type;
  public Object item;
  
  public ADTItem()
  {
    reset();
  }

  public void initialise(int id)
  {
    initialise (id, -1, null);
  }

  public void initialise(int id, int type)
  {
    initialise (id, type, null);
  }

  public void initialise(int id, int type, Object obj)
  {
    this.id = id;
    this.type = type;
    item = obj;
    created = System.currentTimeMillis ();
  }

  public void initialise(int id, Object obj)
  {
    initialise (id, -1, obj);
  }

  public void initialise(Object obj)
  {
    initialise (-1, -1, obj);
  }

  /**
   * Milliseconds from the last initialise to baseTime; on a reset item created is -1, so the
   * result is baseTime + 1.
   */
  public long lifeTime(long baseTime)
  {
    return baseTime - created;
  }

  @Override
  public void reset()
  {
    id = -1;
    type = -1;
    item = null;
    created = -1L;
  }
}

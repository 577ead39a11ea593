/*
 * Fixed-capacity circular queue over preallocated ADTItem slots that are reinitialised, not
 * allocated. enqueue overwrites a matching entry found by indexOf in place, so that entry keeps
 * its position, and otherwise appends at tail; dequeueObject takes from head and resets that slot.
 */
package net.belralia.client;

public class ADTQueue
{
  private int capacity;
  private ADTItem[] elements;
  private int head;
  private int tail;
  private int size;
  
  public ADTQueue(int size)
  {
    capacity = size;
    elements = new ADTItem[capacity];
    for (int i = 0; i < elements.length; i++)
      elements[i] = new ADTItem();
    
    head = -1;
    tail = -1;
    this.size = 0;
  }
  
  /**
   * Scans head to tail inclusive, wrapping modulo capacity, and returns the last match or -1; type
   * -1 matches on id alone. With capacity 4, head 3 and tail 1 it visits slots 3, 0, 1.
   */
  private int indexOf(int id, int type)
  {
    if (!isEmpty())
    {
      int count = head;
      boolean atEnd = false;
      int ret = -1;
      
      while (atEnd == false)
      {
        atEnd = (count == tail);
        ADTItem item = elements[count];
        if (type == -1)
        {
          if (item.id == id) ret = count;
        }
        else
        {
          if (item.id == id && item.type == type) ret = count;
        }
        
        count = count + 1;
        count = count % capacity;
      }
      return ret;
    }
    return -1;
  }
  
  public Object dequeueObject()
  {
    Object item = null;
    if (!isEmpty())
    {
      ADTItem entry = elements[head];
      item = entry.item;
      entry.reset ();
      
      // Emptying the queue puts head and tail back to -1, so the next enqueue restarts at slot 0.
      size--;
      if (isEmpty())
      {
        head = -1;
        tail = -1;
      }
      else
      {
        head++;
        head %= capacity;
      }
    }
    return item;
  }
  
  public boolean enqueue(int id, int type, Object obj)
  {
    boolean ret = false;
    if (isEmpty())
    {
      head = 0;
      tail = 0;
      elements[head].initialise (id, type, obj);
      size = 1;
      ret = true;
    }
    else
    {
      // A match is overwritten even on a full queue; only a new key on a full queue returns false.
      int idx = indexOf(id, type);
      if (idx != -1)
      {
        elements[idx].initialise (id, type, obj);
        ret = true;
      }
      else if (!isFull())
      {
        tail++;
        tail %= capacity;
        elements[tail].initialise(id, type, obj);
        size++;
        ret = true;
      }
    }
    
    return ret;
  }
  
  /**
   * Returns the live slot, not a copy.
   */
  public ADTItem find(int id)
  {
    int idx = indexOf(id, -1);
    return (idx != -1) ? elements[idx] : null;
  }
  
  public ADTItem find(int id, int type)
  {
    int idx = indexOf(id, type);
    return (idx != -1) ? elements[idx] : null;
  }

  public final int getCapacity ()
  {
    return capacity;
  }

  public final int getSize ()
  {
    return size;
  }

  public final boolean isEmpty()
  {
    return (size == 0);
  }
  
  public final boolean isFull()
  {
    return (size == capacity);
  }

  public void reset()
  {
    for (int i = 0; i < elements.length; i++)
      elements [i].reset();
    
    head = -1;
    tail = -1;
    this.size = 0;
  }
}

/*
 * Fixed-capacity stack over preallocated ADTItem slots. insertionPointer indexes the top slot and
 * is -1 when empty, and size stays equal to insertionPointer + 1; push reinitialises the next slot
 * with type -1, and the pop methods move the pointer down.
 */
package net.belralia.client;

public class ADTStack
{
  private int capacity;
  private ADTItem[] elements;
  private int size;
  private int insertionPointer;

  public ADTStack(int size)
  {
    capacity = size;

    elements = new ADTItem[size];
    this.size = 0;
    insertionPointer = -1;
    for (int i = 0; i < size; i++)
      elements[i] = new ADTItem();
  }
  
  public final int getCapacity()
  {
    return capacity;
  }

  public final int getSize()
  {
    return size;
  }

  public final boolean isEmpty()
  {
    return (size == 0) ? true : false;
  }

  public final boolean isFull()
  {
    return (size == capacity) ? true : false;
  }

  /**
   * Returns the top object without removing it, or null when empty.
   */
  public Object peek()
  {
    Object obj = null;
    if (insertionPointer >= 0)
    {
      ADTItem item = elements[insertionPointer];
      if (item != null) obj = item.item;
    }
    
    return obj;
  }

  /**
   * The popped slot is not reset here, so its contents remain until a later push reinitialises it;
   * returns -1 when empty.
   */
  public int popId()
  {
    int id = -1;
    if (insertionPointer >= 0)
    {
      id = elements[insertionPointer--].id;
      size--;
    }
    return id;
  }

  public Object popObject()
  {
    Object obj = null;
    if (insertionPointer >= 0)
    {
      ADTItem item = elements[insertionPointer--];
      obj = item.item;
      item.reset();
      size--;
    }
    return obj;
  }
  
  public boolean push(int id)
  {
    return push(id, null);
  }

  /**
   * Returns true when pushed and false when the stack is already full.
   */
  public boolean push(int id, Object obj)
  {
    boolean pushed = false;
    // With capacity 3, pushes succeed while the pointer is -1, 0 or 1, filling slots 0 to 2.
    if (insertionPointer < (capacity - 1))
    {
      ADTItem item = elements[++insertionPointer];
      item.initialise (id, obj);
      size++;
      pushed = true;
    }
    return pushed;
  }

  public boolean push(Object obj)
  {
    return push(-1, obj);
  }

  public void reset()
  {
    insertionPointer = -1;
    for (int i = 0; i < elements.length; i++)
      elements[i].reset();
    
    size = 0;
  }
}

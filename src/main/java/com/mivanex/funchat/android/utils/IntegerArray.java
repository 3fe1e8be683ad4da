/*
 * A growable list of ints that also serves as a stack. add and push append, pop and peek work at
 * the end, and insert and removeAt shift the tail with System.arraycopy.
 */
package com.mivanex.funchat.android.utils;

/**
  * Extensible array of primitive integers, supports none of the messy resizing
  * of Java arrays.
  */
public class IntegerArray
{
  private int[] mItems;
  private int   mCapacity;
  private int   mLength;

  public IntegerArray()
  {
    this(8);
  }

  public IntegerArray(int inInitialCapacity)
  {
    mItems = new int[inInitialCapacity];
    mCapacity = inInitialCapacity;
    mLength = 0;
  }
  
  public boolean isEmpty()
  {
    return mLength == 0;
  }
  
  public int size()
  {
    return mLength;
  }

  public void add(int inValue)
  {
    ensureCapacity();
    mItems[mLength++] = inValue;
  }
  
  // === Stack operations ===

  public void push(int inValue)
  {
    ensureCapacity();
    mItems[mLength++] = inValue;
  }

  public int pop()
  {
    assert mLength > 0;
    return mItems[--mLength];
  }

  public int peek()
  {
    assert mLength > 0;
    return mItems[mLength - 1];
  }

  public void insert(int inValue, int inIndex)
  {
    // Out-of-range indexes are clamped, so -3 inserts at the front and any index past the end
    // appends.
    if (inIndex < 0)
      inIndex = 0;
    if (inIndex > mLength)
      inIndex = mLength;
    ensureCapacity();
    System.arraycopy(mItems, inIndex, mItems, inIndex + 1, mLength - inIndex);
    mItems[inIndex] = inValue;
    mLength++;
  }

  public int indexOf(int inValue)
  {
    for (int i = 0; i < mLength; i++)
    {
      if (inValue == mItems[i])
      {
        return i;
      }
    }
    return -1;
  }

  public void removeAt(int inIndex)
  {
    if ((inIndex < 0) || (inIndex >= mLength))
      return;

    int numMoved = mLength - inIndex - 1;
    if (numMoved > 0)
    {
      System.arraycopy(mItems, inIndex + 1, mItems, inIndex, numMoved);
    }
    mLength--;
  }

  public void remove(int inValue)
  {
    // Only the first occurrence is removed; an absent value gives -1, which removeAt ignores.
    removeAt(indexOf(inValue));
  }

  public void removeAll()
  {
    // The backing array and its capacity are kept, and the old values are overwritten by later
    // adds.
    mLength = 0;
  }

  public void set(int inIndex, int inValue)
  {
    assert inIndex >= 0 && inIndex < mLength;
    mItems[inIndex] = inValue;
  }
  
  private void ensureCapacity()
  {
    if (mLength == mCapacity)
    {
      // The array grows by half plus one, so a capacity of 8 becomes 13 and then 20, and a
      // capacity of 0 becomes 1.
      mCapacity += (mCapacity >> 1) + 1;
      int[] newItems = new int[mCapacity];
      System.arraycopy(mItems, 0, newItems, 0, mLength);
      mItems = newItems;
    }
  }
}

/*
 * Growable int sequence with the same window layout as Array: values live in aValues between
 * aStart and aEnd, removal from the front advances aStart, and appends compact into that gap or
 * grow the array by aGrowSize. Unlike Array, peek throws when empty and clear only resets the
 * indices.
 */
package de.evlator.util;

import java.util.NoSuchElementException;

public class IntArray
{
  private int[] aValues;
  private int aGrowSize;
  private int aStart;
  private int aEnd;

  
  public IntArray()
  {
    this(4, 4);
  }

  
  public IntArray(final int aSize)
  {
    this(aSize, 4);
  }


  public IntArray(final int aSize, final int aGrow)
  {
    super();
    aValues = new int[aSize];
    aGrowSize = aGrow;
  }


  /**
   * Without a front gap all values shift right one slot, and the array grows first when full.
   */
  public void unshift(final int aValue)
  {
    int aTemp[];
    if(aStart == 0)
    {
      if(aValues.length == aEnd)
      {
        aTemp = new int[aValues.length + aGrowSize];
        ++aEnd;
        System.arraycopy(aValues, 0, aTemp, 1, aEnd - 1);
        aValues = aTemp;
        aTemp[0] = aValue;
      }
      else
      {
        ++aEnd;
        System.arraycopy(aValues, aStart, aValues, 1, aEnd - 1);
        aValues[0] = aValue;
      }
    }
    else
    {
      --aStart;
      aValues[aStart] = aValue;
    }
  }

  
  public void push(final int aValue)
  {
    int aTemp[];
    if(aValues.length == aEnd)
    {
      if(aStart > 0)
      {
        System.arraycopy(aValues, aStart, aValues, 0, aEnd - aStart);
        aEnd -= aStart;
        aStart = 0;
      }
      else
      {
        aTemp = new int[aValues.length + aGrowSize];
        System.arraycopy(aValues, 0, aTemp, 0, aEnd);
        aValues = aTemp;
      }
    }
    aValues[aEnd++] = aValue;
  }

  
  /**
   * Vacated slots are not cleared, since ints hold no references.
   */
  public int shift()
  {
    if(aStart == aEnd)
      throw new NoSuchElementException();
    return aValues[aStart++];
  }
  
  
  public int pop()
  {
    if(aStart == aEnd)
      throw new NoSuchElementException();
    return aValues[--aEnd];
  }
  
  
  public int peek()
  {
    if(aStart == aEnd)
      throw new NoSuchElementException();
    return aValues[aEnd - 1];
  }
  
  
  public boolean isEmpty()
  {
    return aStart == aEnd;
  }


  public int size()
  {
    return aEnd - aStart;
  }

  
  public int get(final int nIdx)
  {
    return aValues[aStart + nIdx];
  }


  public void set(final int nIdx, final int aValue)
  {
    aValues[aStart + nIdx] = aValue;
  }

  
  public IntArray clear()
  {
    aStart = aEnd = 0;
    return this;
  }


  public int indexOf(final int aValue)
  {
    for(int i = aStart; i < aEnd; ++i)
      if(aValues[i] == aValue)
        return i - aStart;
    return -1;
  }

  
  /**
   * Replaces the contents with a copy of aNewValues starting at index 0, reusing the backing array
   * when it is long enough.
   */
  public IntArray set(final int[] aNewValues)
  {
    aEnd = aNewValues.length;
    aStart = 0;
    if(aValues == null || aValues.length < aEnd)
      aValues = new int[aNewValues.length];
    System.arraycopy(aNewValues, 0, aValues, 0, aNewValues.length);
    return this;
  }
  

  /**
   * aOffset is relative to the first value, and the copy always lands at index 0 of aBuffer; only
   * the underlying arrays' bounds are checked.
   */
  public void copyTo(final int[] aBuffer, final int aOffset, final int aCount)
  {
    System.arraycopy(aValues, aStart + aOffset, aBuffer, 0, aCount);
  }

}

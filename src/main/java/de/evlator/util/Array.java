/*
 * Growable sequence of objects held in a window aStart..aEnd of a backing array, so items can be
 * added or removed at both ends as a queue or a stack and also indexed, searched, sorted and
 * copied out. Removing from the front just advances aStart. Adding at the front reuses that gap,
 * while appending first compacts into it and only then grows the array by aGrowSize slots.
 */
package de.evlator.util;

import java.util.Arrays;
import java.util.Comparator;
import java.util.NoSuchElementException;

public class Array<T>
{
  /**
   * Live items occupy [aStart, aEnd); the removal methods null the slots they vacate.
   */
  private Object[] aValues;
  private int aGrowSize;
  private int aStart;
  private int aEnd;


  public Array()
  {
    this(4, 4);
  }

  public Array(final int aSize)
  {
    this(aSize, 4);
  }

  public Array(final int aSize, final int aGrow)
  {
    super();
    aValues = new Object[aSize];
    aGrowSize = aGrow;
  }


  public Array(final T[] aValues)
  {
    this(aValues, 4);
  }

  public Array(final T[] aValues, final int aGrowSize)
  {
    super();
    this.aValues = new Object[aValues.length];
    System.arraycopy(aValues, 0, this.aValues, 0, aValues.length);
    this.aGrowSize = aGrowSize;
    aEnd = aValues.length;
  }


  /**
   * With no gap at the front every item moves one slot right, and the array grows first when full;
   * e.g. a full capacity-4 array becomes 4+aGrowSize long, with the new item at index 0 and aEnd
   * at 5.
   */
  public Array<T> unshift(final T aValue)
  {
    Object[] aTemp;
    if(aStart == 0)
    {
      if(aValues.length == aEnd)
      {
        aTemp = new Object[aValues.length + aGrowSize];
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
    return this;
  }


  /**
   * When the tail is full, a gap at the front is closed by moving the items down instead of
   * growing the array.
   */
  public Array<T> push(final T aValue)
  {
    Object[] aTemp;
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
        aTemp = new Object[aValues.length + aGrowSize];
        System.arraycopy(aValues, 0, aTemp, 0, aEnd);
        aValues = aTemp;
      }
    }
    aValues[aEnd++] = aValue;
    return this;
  }


  /**
   * Throws NoSuchElementException when empty; the vacated slot is nulled so the array drops its
   * reference.
   */
  public T shift()
  {
    if(aStart == aEnd)
      throw new NoSuchElementException();
    Object aValue = aValues[aStart];
    ++aStart;
    aValues[aStart - 1] = null;
    return (T)aValue;
  }


  public T pop()
  {
    Object aValue;
    if(aStart == aEnd)
      throw new NoSuchElementException();
    --aEnd;
    aValue = aValues[aEnd];
    aValues[aEnd] = null;
    return (T)aValue;
  }


  /**
   * Returns the last item, or null when empty rather than throwing.
   */
  public T peek()
  {
    return aStart == aEnd ? null : (T)aValues[aEnd - 1];
  }


  public boolean isEmpty()
  {
    return aStart == aEnd;
  }


  public int size()
  {
    return aEnd - aStart;
  }

  
  /**
   * The index is relative to aStart and is checked only against the backing array, not against
   * size().
   */
  public T get(final int nIdx)
  {
    return (T)aValues[aStart + nIdx];
  }


  public Array<T> set(final int nIdx, final T aValue)
  {
    aValues[aStart + nIdx] = aValue;
    return this;
  }
  
  
  /**
   * If the given array has the wrong length, a new one of the same component type and exact size
   * is created and filled instead, so the result may not be the argument.
   */
  @SuppressWarnings("unchecked")
  public T[] toArray(final T[] aArray)
  {
    if(aArray.length != aEnd - aStart)
    {
      Class<?> aClass = aArray.getClass();
      Class<?> aCompClass = aClass.getComponentType();
      T[] aNew = (T[])java.lang.reflect.Array.newInstance(aCompClass, aEnd - aStart);
      return toArray(aNew);
    }
    if(aEnd != aStart)
      System.arraycopy(aValues, aStart, aArray, 0, aEnd - aStart);
    return aArray;
  }


  public Array<T> clear()
  {
    while(aStart != aEnd)
    {
      aValues[aStart] = null;
      ++aStart;
    }
    aStart = aEnd = 0;
    return this;
  }


  /**
   * Compares by identity, not equals, and returns a position relative to the front.
   */
  public int indexOf(final T aValue)
  {
    for(int i = aStart; i < aEnd; ++i)
      if(aValues[i] == aValue)
        return i - aStart;
    return -1;
  }

  
  @SuppressWarnings("unchecked")
  public Array<T> sort(final Comparator<T> aComparator)
  {
    Arrays.sort((T[])aValues, aStart, aEnd, aComparator);
    return this;
  }
  
  
  public Array<T> sort()
  {
    Arrays.sort(aValues, aStart, aEnd);
    return this;
  }
  
  
  public Array<T> push(final T[] aValues)
  {
    return push(aValues, 0, aValues.length);
  }
  
  
  /**
   * If the free slots (capacity minus size) cannot take aCount items, the live items move into a
   * new array of exactly size+aCount. Otherwise, with a front gap but too little tail room, they
   * move down and stale slots past the new data are nulled; e.g. capacity 8, aStart 5, aEnd 7,
   * aCount 2 moves two items to 0..1, clears 4..6 and appends at 2.
   */
  public Array<T> push(final T[] aSource, final int aStartIdx, final int aCount)
  {
    Object[] aTemp;
    if(aCount > aValues.length - aEnd + aStart)
    {
      aTemp = new Object[aEnd - aStart + aCount];
      System.arraycopy(aValues, aStart, aTemp, 0, aEnd - aStart);
      aValues = aTemp;
      aEnd -= aStart;
      aStart = 0;
    }
    if(aStart != 0 && aValues.length - aEnd < aCount)
    {
      System.arraycopy(aValues, aStart, aValues, 0, aEnd - aStart);
      int i = aEnd - aStart + aCount;
      while(i < aEnd)
      {
        aValues[i] = null;
        ++i;
      }
      aEnd -= aStart;
      aStart = 0;
    }
    System.arraycopy(aSource, aStartIdx, aValues, aEnd, aCount);
    aEnd += aCount;
    return this;
  }
  
  
  /**
   * Removing the first item only advances aStart; removing any other shifts the later items left
   * by one.
   */
  public T remove(final int aIndex)
  {
    int i = aStart + aIndex;
    Object aValue = aValues[i];
    if(i == aStart)
    {
      ++aStart;
      aValues[aStart - 1] = null;
    }
    else
    {
      System.arraycopy(aValues, i + 1, aValues, i, aEnd - i - 1);
      --aEnd;
      aValues[aEnd] = null;
    }
    return (T)aValue;
  }

}

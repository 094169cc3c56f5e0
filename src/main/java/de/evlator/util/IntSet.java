/*
 * Set of distinct ints kept sorted in the first aSize slots of aValues. Lookups use binarySearch;
 * add appends and re-sorts, and remove closes the gap. The sorted order lets equals and hashCode
 * compare the used prefixes directly, and lets the OrEqual methods scan from the smallest value.
 */
package de.evlator.util;

import java.util.Arrays;

public class IntSet
{
  private static final int[] EMPTY_INT_ARRAY = new int[0];

  private int[] aValues;
  private int aGrowSize;
  private int aSize;


  public IntSet()
  {
    this(4);
  }

  public IntSet(final int aSize)
  {
    this(aSize, 4);
  }

  public IntSet(final int aSize, final int aGrow)
  {
    super();
    aValues = new int[aSize];
    aGrowSize = aGrow;
    this.aSize = 0;
  }


  /**
   * Returns false for a value already present; otherwise the array grows by aGrowSize when full,
   * the value is appended and the used range is re-sorted.
   */
  public boolean add(final int aValue)
  {
    int aIndex = binarySearch(aValues, aSize, aValue);
    if(aIndex >= 0)
      return false;

    if(aSize == aValues.length)
      aValues = Arrays.copyOf(aValues, aSize + aGrowSize);

    aValues[aSize++] = aValue;
    Arrays.sort(aValues, 0, aSize);
    return true;
  }


  public boolean remove(final int aValue)
  {
    if(aSize == 0)
      return false;

    int aIndex = binarySearch(aValues, aSize, aValue);
    if(aIndex < 0)
      return false;
    // Removing the last element only shrinks aSize; otherwise the later values move left by one.
    if(aIndex == --aSize)
      return true;
    System.arraycopy(aValues, aIndex + 1, aValues, aIndex, aSize - aIndex);
    return true;
  }

  public boolean has(final int aValue)
  {
    return aSize > 0 && binarySearch(aValues, aSize, aValue) >= 0;
  }

  public void clear()
  {
    aSize = 0;
  }

  /**
   * The index counts in sorted order and is checked only against capacity, not aSize.
   */
  public int get(final int aIndex)
  {
    return aValues[aIndex];
  }

  public int size()
  {
    return aSize;
  }

  /**
   * An empty set returns one shared empty array; otherwise the caller gets a fresh copy.
   */
  public int[] toArray()
  {
    if(aSize == 0)
      return EMPTY_INT_ARRAY;
    if(aSize == aValues.length)
      return aValues.clone();
    final int[] a = new int[aSize];
    System.arraycopy(aValues, 0, a, 0, aSize);
    return a;
  }


  @Override
  public boolean equals(final Object aObject)
  {
    if(aObject == this)
      return true;
    if(!(aObject instanceof IntSet))
      return false;
    IntSet aOther = (IntSet)aObject;
    if(aSize != aOther.aSize)
      return false;
    if(aSize > 0)
    {
      int[] a = aValues;
      int[] b = aOther.aValues;
      for(int i = 0; i < aSize; ++i)
      {
        if(a[i] != b[i])
          return false;
      }
    }
    return true;
  }


  @Override
  public int hashCode()
  {
    // Same mixing as Arrays.hashCode over the used prefix, so equal sets hash equally.
    int h = 1;
    for(int i = 0; i < aSize; ++i)
      h = 31 * h + aValues[i];
    return h;
  }


  public boolean isEmpty()
  {
    return aSize == 0;
  }


  /**
   * Counts the values not greater than aValue by linear scan; e.g. {2,5,9} gives 2 for 5, 2 for 6
   * and 3 for 10.
   */
  public int countLessOrEqual(final int aValue)
  {
    if(aSize > 0)
    {
      int[] jValues = aValues;
      for(int i = 0; i < aSize; ++i)
      {
        if(jValues[i] < aValue)
          continue;
        return jValues[i] == aValue ? i + 1 : i;
      }
    }
    return aSize;
  }


  /**
   * Index of the greatest value not above aValue, or -1 when there is none; e.g. {2,5,9} gives 1
   * for 5 and for 6, -1 for 1 and 2 for 10.
   */
  public int indexOfLessOrEqual(final int aValue)
  {
    if(aSize > 0)
    {
      int[] jValues = aValues;
      for(int i = 0; i < aSize; ++i)
      {
        if(jValues[i] < aValue)
          continue;
        return jValues[i] > aValue ? i - 1 : i;
      }
    }
    return aSize - 1;
  }


  // returns the index of the key, or the complement of its insertion point
  private static int binarySearch(final int[] aArray, final int aToIndex, final int aKey)
  {
    int nHigh = aToIndex - 1;
    int nLow = 0;

    while (nLow <= nHigh)
    {
      // The unsigned shift keeps the midpoint correct even if nLow + nHigh overflows.
      final int nIndex = (nLow + nHigh) >>> 1;
      final int nCurrentValue = aArray[nIndex];

      if(nCurrentValue < aKey)
        nLow = nIndex + 1;
      else if(nCurrentValue > aKey)
        nHigh = nIndex - 1;
      else
        return nIndex; // key found
    }
    // e.g. searching 6 in {2,5,9} ends with nLow 2 and returns -3.
    return ~nLow; // key not found
  }

}

/*
 * Returns resized copies of object arrays, leaving the input array as it is.
 */
package com.dordefen.util;

import java.util.Arrays;

/**
 * Arrays that grow and shrink by copying.
 */
public final class ArrayUtil
{
    private ArrayUtil()
    {
    }

    /** A copy of aArray with oItem added at its end */
    public static <T> T[] append(T[] aArray, T oItem)
    {
        // Works on an empty array too, giving an array of length one.
        T[] aResult = Arrays.copyOf(aArray, aArray.length + 1);
        aResult[aArray.length] = oItem;
        return aResult;
    }

    /** A copy of aArray without the item at nIndex */
    public static <T> T[] remove(T[] aArray, int nIndex)
    {
        T[] aResult = Arrays.copyOf(aArray, aArray.length - 1);
        // Shifts the tail left by one: removing index 1 from [a, b, c] copies c over b, giving [a,
        // c]; nIndex must lie within the array.
        System.arraycopy(aArray, nIndex + 1, aResult, nIndex, aArray.length - nIndex - 1);
        return aResult;
    }
}

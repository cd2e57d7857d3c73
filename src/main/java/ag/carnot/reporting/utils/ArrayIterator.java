/*
 * Keeps the position of the next element in index, starting at 0. Calling next past the last
 * element throws NoSuchElementException rather than an array index error.
 */
package ag.carnot.reporting.utils;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over the elements of an array in index order.
 */
public class ArrayIterator implements Iterator
{
   private Object[] array;

   private int index;

   public ArrayIterator(Object[] array)
   {
      this.array = array;
   }

   public boolean hasNext()
   {
      return index < array.length;
   }

   public Object next()
   {
      if (!hasNext())
      {
         throw new NoSuchElementException();
      }
      return array[index++];
   }
}

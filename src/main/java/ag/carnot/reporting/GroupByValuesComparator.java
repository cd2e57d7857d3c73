/*
 * Orders group-by keys held as Object arrays of equal length, with null first, comparing entry by
 * entry until one differs.
 */
package ag.carnot.reporting;

import java.util.Comparator;

public class GroupByValuesComparator implements Comparator
{

   public int compare(Object o1, Object o2)
   {
      if (o1 == o2)
      {
         return 0;
      }

      if ((o1 == null) && (o2 != null))
      {
         return -1;
      }
      if ((o1 != null) && (o2 == null))
      {
         return 1;
      }

      // Both arguments must be arrays, which are cast to Object[]; a length mismatch or a
      // non-array argument throws IllegalArgumentException.
      if (   (o1.getClass().isArray())
          && (o2.getClass().isArray()))
      {
         Object[] arr1 = (Object[]) o1;
         Object[] arr2 = (Object[]) o2;

         if (arr1.length != arr2.length)
         {
            throw new IllegalArgumentException("Different array dimensions in group-by values comparison."); //$NON-NLS-1$
         }

         for (int i = 0; i < arr1.length; i++ )
         {
            int compareResult = compareArrayEntry(arr1[i], arr2[i]);
            if (compareResult != 0)
            {
               return compareResult;
            }
         }

         return 0;
      }

      throw new IllegalArgumentException("Non-array objects in group-by values comparison."); //$NON-NLS-1$
   }
   
   private int compareArrayEntry(Object o1, Object o2)
   {
      if (o1 == o2)
      {
         return 0;
      }

      if ((o1 == null) && (o2 != null))
      {
         return -1;
      }
      if ((o1 != null) && (o2 == null))
      {
         return 1;
      }

      // Numbers of any type compare by double value, so 1 equals 1.0; other or mixed values
      // compare by toString, so 10 sorts before "9".
      if (   (o1 instanceof Number)
          && (o2 instanceof Number))
      {
         return Double.compare(((Number) o1).doubleValue(), ((Number) o2).doubleValue());
      }
     
      return o1.toString().compareTo(o2.toString());
   }
      

}

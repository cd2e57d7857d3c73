package ag.carnot.reporting;

import java.util.Iterator;
import java.util.List;

/**
 * Creates Object[] values from different lists of Objects. For each list, one
 * Object will be taken from the list. At the end, all lists are exhausted (hasNext()).
 */
public class CumulationKeyGenerator implements Iterator
{
   private final List[] columnDomains;
   private final int[] position;
   
   /**
    * There must be at least one list and every list must be non-empty. hasNext() does not check
    * this.
    */
   public CumulationKeyGenerator(List[] columnDomains)
   {
      this.columnDomains = columnDomains;
      
      position = new int[columnDomains.length];
      
      for (int i = 0; i < columnDomains.length; i++)
         position[i] = 0;
   }

   /**
    * Returns true as long as not all combinations of the list objects have
    * been returned.
    */
   public boolean hasNext()
   {
      if (-1 != position[columnDomains.length - 1])
         return true;
      return false;
   }

   /**
    * Returns an Object[].
    */
   public Object next()
   {
      Object[] result = new Object[columnDomains.length];
      for (int i = 0; i < columnDomains.length; i++)
         result[i] = columnDomains[i].get(position[i]);
      
      // The last list varies fastest. Lists [a, b] and [x, y, z] give (a,x), (a,y), (a,z), (b,x),
      // (b,y), (b,z).
      bumpPosition(columnDomains.length - 1);
      
      return result;
   }

   public void remove()
   {
      throw new UnsupportedOperationException();
   }

   /**
    * Returns false once list i and every list before it are exhausted. -1 then marks the end for
    * hasNext().
    */
   private boolean bumpPosition(int i)
   {
      boolean succeeded = false;
      
      position[i]++;
      if (position[i] < columnDomains[i].size())
         succeeded = true;
      else if (i > 0 && bumpPosition(i - 1))
      {
         position[i] = 0;
         succeeded = true;
      }
      else
      {
         position[i] = -1;
      }
      return succeeded;
   }
}

// Stand-in for the process engine's class of this name (the engine is not part of this repository).
package ag.carnot.base;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class OneElementIterator implements Iterator
{
   private final Object element;
   private boolean done;

   public OneElementIterator(Object element)
   {
      this.element = element;
   }

   public boolean hasNext()
   {
      return !done;
   }

   public Object next()
   {
      if (done)
      {
         throw new NoSuchElementException();
      }
      done = true;
      return element;
   }
}

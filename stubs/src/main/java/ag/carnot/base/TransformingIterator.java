// Stand-in for the process engine's class of this name (the engine is not part of this repository).
package ag.carnot.base;

import java.util.Iterator;

/**
 * Iterates over the results of the functor applied to each element of the source.
 */
public class TransformingIterator implements Iterator
{
   private final Iterator source;
   private final Functor functor;

   public TransformingIterator(Iterator source, Functor functor)
   {
      this.source = source;
      this.functor = functor;
   }

   public boolean hasNext()
   {
      return source.hasNext();
   }

   public Object next()
   {
      return functor.execute(source.next());
   }
}

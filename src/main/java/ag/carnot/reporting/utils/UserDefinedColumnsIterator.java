/*
 * Filters a source iterator down to Column items whose isPredefined returns false. The filtering
 * is done by passing FilteringIterator a predicate built in the constructor. Items that are not
 * Column instances are dropped as well.
 */
package ag.carnot.reporting.utils;

import ag.carnot.base.FilteringIterator;
import ag.carnot.base.Predicate;
import ag.carnot.reporting.Column;

import java.util.Iterator;

/**
 * Iterates over the columns of the source that are not predefined.
 */
public class UserDefinedColumnsIterator extends FilteringIterator
{
   Iterator source;

   public UserDefinedColumnsIterator(Iterator source)
   {
      super(source, new Predicate()
         {
            public boolean accept(Object item)
            {
               if (item instanceof Column)
               {
                  Column column = (Column)item;
                  return !column.isPredefined();
               }
               return false;
            }
         });
   }
}

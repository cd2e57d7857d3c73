/*
 * Collects distinct values and lets callers query them only after resume() has taken a snapshot.
 * resume moves the current set into the snapshot and starts a new empty set. addValue marks the
 * evaluator unresumed, and every query method then throws UnsupportedOperationException until
 * resume is called again.
 */
package ag.carnot.reporting;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class DistinctEvaluator
{
   private Set distinctValues = new HashSet();

   private Set distinctValuesOnResume;

   private boolean resumed;

   /**
    * Calling resume here makes a new evaluator queryable at once, with an empty snapshot.
    */
   public DistinctEvaluator()
   {
      resume();
   }

   public void addValue(Object value)
   {
      distinctValues.add(value);

      resumed = false;
   }

   public Set getDistinctValues()
   {
      if (!resumed)
      {
         throw new UnsupportedOperationException("Call not allowed against unresumed DistinctEvaluator.");
      }
      return Collections.unmodifiableSet(distinctValuesOnResume);
   }

   public boolean isDistinct()
   {
      if (!resumed)
      {
         throw new UnsupportedOperationException("Call not allowed against unresumed DistinctEvaluator.");
      }

      // True only when the snapshot holds exactly one value. An empty snapshot gives false.
      if (distinctValuesOnResume.size() == 1)
      {
         return true;
      }
      else
      {
         return false;
      }
   }

   public boolean isEmpty()
   {
      if (!resumed)
      {
         throw new UnsupportedOperationException("Call not allowed against unresumed DistinctEvaluator.");
      }

      return distinctValuesOnResume.isEmpty();
   }

   public void resume()
   {
      // The old set becomes the snapshot and is not copied. Later additions go to a fresh set, so
      // they never change what the query methods see.
      distinctValuesOnResume = distinctValues;
      distinctValues = new HashSet();
      
      resumed = true;
   }

}

package ag.carnot.reporting;

import java.sql.Timestamp;
import java.util.Comparator;

/**
 * Compares the equality of {@link Interval}s so that:
 * interval A is equal with interval B if interval B starts and ends at the same moment as interval A.
 * 
 */
public class IntervalComparator implements Comparator
{
   /**
    * Orders by lower bound, then by upper bound, with null first. This agrees with
    * Interval.equals, and a non-Interval argument fails the cast.
    */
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
      
      final Interval interval1 = (Interval) o1;
      final Interval interval2 = (Interval) o2;
      
      final Timestamp interval1LowerTimestamp = interval1.getLowerTimestamp();
      final Timestamp interval1UpperTimestamp = interval1.getUpperTimestamp();
      final Timestamp interval2LowerTimestamp = interval2.getLowerTimestamp();
      final Timestamp interval2UpperTimestamp = interval2.getUpperTimestamp();
      
      if (interval1LowerTimestamp.before(interval2LowerTimestamp))
      {
         return -1;
      }
      
      if (interval1LowerTimestamp.after(interval2LowerTimestamp))
      {
         return 1;
      }
      
      if (interval1UpperTimestamp.before(interval2UpperTimestamp))
      {
         return -1;
      }
      
      if (interval1UpperTimestamp.after(interval2UpperTimestamp))
      {
         return 1;
      }
      
      return 0;
   }   

}

/*
 * Holds a lower and an upper timestamp and classifies process start and end times against the
 * half-open range from lower (included) to upper (excluded). Millisecond values are cached when
 * the timestamps are set, so each check compares longs. Start times arrive as millisecond longs;
 * end times arrive as Timestamps that may be null. A null end counts as neither before, in nor
 * after the interval. equals and hashCode depend only on the two timestamps.
 */
package ag.carnot.reporting;

import java.sql.Timestamp;

/**
 * Utility class for processing the database rows based on an interval.
 * 
 */
public class Interval
{
   private Timestamp lowerTimestamp;
   private Timestamp upperTimestamp;
   private long lowerTimestampMillis;
   private long upperTimestampMillis;

   public Interval(Timestamp lowerTimestamp, Timestamp upperTimestamp)
   {
      // Both timestamps must be non-null, since the setters call getTime on them.
      setLowerTimestamp(lowerTimestamp);
      setUpperTimestamp(upperTimestamp);
   }

   public Timestamp getLowerTimestamp()
   {
      return lowerTimestamp;
   }

   private void setLowerTimestamp(Timestamp lowerTimestamp)
   {
      this.lowerTimestamp = lowerTimestamp;
      this.lowerTimestampMillis = lowerTimestamp.getTime();
   }

   public Timestamp getUpperTimestamp()
   {
      return upperTimestamp;
   }

   private void setUpperTimestamp(Timestamp upperTimestamp)
   {
      this.upperTimestamp = upperTimestamp;
      this.upperTimestampMillis = upperTimestamp.getTime();
   }
   
   public boolean startedBeforeInterval(long processStartTime)
   {
      if (processStartTime < lowerTimestampMillis)
      {
         return true;
      }
      
      return false;
   }

   public boolean endedBeforeInterval(Timestamp processEndTime)
   {
      if (processEndTime != null)
      {
         if (processEndTime.getTime() < lowerTimestampMillis)
         {
            return true;
         }
      }
      
      return false;
   }
   
   /**
    * With lower 1000 and upper 2000, a start of 999 is before the interval, 1000 and 1999 are in
    * it, and 2000 is after it.
    */
   public boolean startedInInterval(long processStartTime)
   {
      if ((processStartTime >= lowerTimestampMillis) && (processStartTime < upperTimestampMillis))
      {
         return true;
      }
      
      return false;
   }
   
   public boolean endedInInterval(Timestamp processEndTime)
   {
      if (processEndTime != null)
      {
         if ((processEndTime.getTime() >= lowerTimestampMillis) && (processEndTime.getTime() < upperTimestampMillis))
         {
            return true;
         }
      }
      
      return false;
   }

   public boolean startedAfterInterval(long processStartTime)
   {
      if (processStartTime >= upperTimestampMillis)
      {
         return true;
      }
      
      return false;
   }
   
   public boolean endedAfterInterval(Timestamp processEndTime)
   {
      if (processEndTime != null)
      {
         if (processEndTime.getTime() >= upperTimestampMillis)
         {
            return true;
         }
      }
      
      return false;
   }

   public boolean equals(Object obj)
   {
      final boolean isEqual;

      if (this == obj)
      {
         isEqual = true;
      }
      else
      {
         if (!(obj instanceof Interval))
         {
            isEqual = false;
         }
         else
         {
            Interval other = (Interval) obj;

            // Uses Timestamp.equals, so two intervals with the same milliseconds but different
            // nanoseconds are not equal.
            isEqual = (lowerTimestamp != null ? lowerTimestamp.equals(other.lowerTimestamp) : other.lowerTimestamp == null)
                      &&
                      (upperTimestamp != null ? upperTimestamp.equals(other.upperTimestamp) : other.upperTimestamp == null);
         }
      }

      return isEqual;
   }

   public int hashCode()
   {
      int result;

      result = (lowerTimestamp != null ? lowerTimestamp.hashCode() : 0);
      result = 29 * result + (upperTimestamp != null ? upperTimestamp.hashCode() : 0);

      return result;
   }
}

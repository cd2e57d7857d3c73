/*
 * Holds the view and report time window shared by cumulation aspects, and steps a timestamp
 * forward by one calendar interval so subclasses can walk the window bucket by bucket. The
 * group-by column indexes are kept for subclasses to fill and use. The grouping check is taken
 * from the view.
 */
package ag.carnot.reporting;

import java.util.Calendar;

public abstract class AbstractCumulationAspect implements ICumulationAspect
{
   // provides a replacement of null group values for cumulation key handling
   static final public Object[] NULL_GROUP_VALUE = new Object[1];
   private static Logger log = LogUtils.getLogger(AbstractCumulationAspect.class);

   protected View view;
   protected long startTimestamp;
   protected long endTimestamp;
   protected int[] groupByColumnIndexes;

   public AbstractCumulationAspect(View view, long startTimestamp, long endTimestamp)
   {
      this.view = view;
      this.startTimestamp = startTimestamp;
      this.endTimestamp = endTimestamp;
   }

   protected long incrementTimestamp(long timestamp, String intervalType)
   {
      // "single" jumps straight to the window end, so the whole window becomes one interval; a
      // null interval type throws NullPointerException here.
      if (intervalType.equals("single"))
      {
         return endTimestamp;
      }
      else
      {
         // Calendar.getInstance uses the default time zone and locale, so steps follow local
         // calendar rules; adding one month to 31 January yields the last day of February.
         Calendar timestampCalendar = Calendar.getInstance();
         timestampCalendar.setTimeInMillis(timestamp);
         if (intervalType.equals("year"))
         {
            timestampCalendar.add(Calendar.YEAR, 1);
         }
         else if (intervalType.equals("quarter"))
         {
            // A quarter is three months counted from the given timestamp and is not aligned to
            // calendar quarters.
            timestampCalendar.add(Calendar.MONTH, 3);
         }
         else if (intervalType.equals("month"))
         {
            timestampCalendar.add(Calendar.MONTH, 1);
         }
         else if (intervalType.equals("week"))
         {
            timestampCalendar.add(Calendar.WEEK_OF_YEAR, 1);
         }
         else if (intervalType.equals("day"))
         {
            timestampCalendar.add(Calendar.DAY_OF_MONTH, 1);
         }
         else if (intervalType.equals("hour"))
         {
            // Calendar.HOUR is the 12-hour field, but adding 1 to it still advances the time by
            // one hour.
            timestampCalendar.add(Calendar.HOUR, 1);
         }
         else if (intervalType.equals("minute"))
         {
            timestampCalendar.add(Calendar.MINUTE, 1);
         }
         
         // An interval type matching none of the branches leaves the calendar unchanged, so the
         // timestamp is returned as given.
         if(log.isDebugEnabled())
         {
            log.debug("Incremented timestamp: " + timestampCalendar.getTime());
         }
         
         return timestampCalendar.getTimeInMillis();
      }
   }
   
   protected boolean handleGrouping()
   {
      return view.isGroupingHandlingNecessary();
   }
}

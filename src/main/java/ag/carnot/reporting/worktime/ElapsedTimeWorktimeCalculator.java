package ag.carnot.reporting.worktime;

import java.util.Date;

/**
 * Counts every second as work time: the work time is the elapsed time in whole seconds,
 * truncated like the views' durations.
 */
public class ElapsedTimeWorktimeCalculator implements IWorktimeCalculator
{
   public long calculateWorktime(Date start, Date end, Object context)
   {
      return (end.getTime() - start.getTime()) / 1000;
   }
}

package ag.carnot.reporting.worktime;

import java.util.Date;

/**
 * Calculates the work time between two points in time. The service instantiates the class by
 * name, so an implementation needs a public no-argument constructor.
 */
public interface IWorktimeCalculator
{
   /**
    * @param start The start of the period.
    * @param end The end of the period.
    * @param context Not used by the views, which pass null.
    * @return The work time in seconds.
    */
   long calculateWorktime(Date start, Date end, Object context);
}

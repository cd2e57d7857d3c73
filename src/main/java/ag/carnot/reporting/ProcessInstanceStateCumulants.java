/*
 * Counts process instances against one time interval: how many were completed and how many were
 * still running at one of its bounds, and how many completed or started inside it. A caller builds
 * one instance per interval with its bounds and mode, calls process once for each process
 * instance, then reads the four counts through the getters. Every test uses the half-open range
 * [lower, upper), and a null end time fails every "ended" test.
 */
package ag.carnot.reporting;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.Date;

public class ProcessInstanceStateCumulants
{
   private static Logger log = LogUtils
         .getLogger(ProcessInstanceStateCumulants.class);
   
   private int completedProcessesCount;
   
   private int processesCompletedInIntervalCount;
   private int startedProcessesCount;

   private int processesStartedInIntervalCount;
   private final DateFormat dateFormat = DateFormat.getDateTimeInstance();

   // interval bounds
   private final long lowerTimestamp;
   private final long upperTimestamp;
   
   /**
    * When true, the two cumulative counts describe the state at the upper bound; when false, at
    * the lower bound. The two in-interval counts don't depend on it.
    */
   private final boolean useIntervalEnds;

   public ProcessInstanceStateCumulants(long lowerTimestamp, long upperTimestamp,
         boolean useIntervalEnds)
   {
      this.lowerTimestamp = lowerTimestamp;
      this.upperTimestamp = upperTimestamp;
      
      this.useIntervalEnds=useIntervalEnds;
   }

   // processState 2 denotes a completed process instance
   public void process(long processStartTime, Timestamp processEndTime, int processState)
   {
      if (null == processEndTime)
      {
         if (log.isDebugEnabled())
         {
            log.debug("null (process end)");
         }
      }
      else
      {
         if (log.isDebugEnabled())
         {
            log.debug(dateFormat.format(new Date(processEndTime.getTime()))
                  + " (process end)");
         }
      }
      
      if(useIntervalEnds)
      {
         // Completed by the upper bound means an end time before upper. Example: for interval
         // [100, 200), state 2 and end 150 counts here and also in
         // processesCompletedInIntervalCount below.
         if ((processState == 2)
               && (endedBeforeInterval(processEndTime) || endedInInterval(processEndTime)))
         {
            completedProcessesCount++;
         }
         
         // Running at the upper bound means started before upper and either not completed or
         // completed at or after upper. A completed instance with a null end time is not counted.
         if (!startedAfterInterval(processStartTime)
             && ((processState!=2)
                 || (processState==2) && (endedAfterInterval(processEndTime))))
         {
            startedProcessesCount++;
         }
      }
      else // start timestamp used
      {
         // Here the state is taken at the lower bound, so only instances ending before lower count
         // as completed.
         if ((processState == 2)
               && endedBeforeInterval(processEndTime))
         {
            completedProcessesCount++;
         }

         // Running at the lower bound means started before it and not completed by it. Example:
         // for interval [100, 200), start 50, end 150 and state 2 count here but not when
         // useIntervalEnds is true.
         if ((startedBeforeInterval(processStartTime))
               && ((processState!=2) || 
                     ((processState==2)
                     && (endedInInterval(processEndTime) || endedAfterInterval(processEndTime)))))
         {
            startedProcessesCount++;
         }
      }   
      
      // An instant equal to upper falls outside this interval and belongs to the next one.
      if (processState == 2
            && endedInInterval(processEndTime))
      {
         this.processesCompletedInIntervalCount++;
      }

      if (startedInInterval(processStartTime))
      {
         this.processesStartedInIntervalCount++;
      }
   }

   public int getCompletedProcessesCount()
   {
      return completedProcessesCount;
   }

   public int getProcessesCompletedInIntervalCount()
   {
      return processesCompletedInIntervalCount;
   }

   public int getProcessesStartedInIntervalCount()
   {
      return processesStartedInIntervalCount;
   }

   public int getStartedProcessesCount()
   {
      return startedProcessesCount;
   }

   private boolean startedBeforeInterval(long processStartTime)
   {
      if (processStartTime<lowerTimestamp)
      {
         return true;
      }
      return false;
   }

   private boolean endedBeforeInterval(Timestamp processEndTime)
   {
      if (null!=processEndTime && processEndTime.getTime()<lowerTimestamp)
      {
         return true;
      }
      return false;
   }

   private boolean startedInInterval(long processStartTime)
   {
      if (processStartTime >= lowerTimestamp && processStartTime < upperTimestamp)
      {
         return true;
      }
      return false;
   }

   private boolean endedInInterval(Timestamp processEndTime)
   {
      if (null!=processEndTime &&
          processEndTime.getTime() >= lowerTimestamp && processEndTime.getTime() < upperTimestamp)
      {
         return true;
      }
      return false;
   }

   private boolean startedAfterInterval(long processStartTime)
   {
      if (processStartTime >=upperTimestamp)
      {
         return true;
      }
      return false;
   }

   private boolean endedAfterInterval(Timestamp processEndTime)
   {
      if (null!=processEndTime && processEndTime.getTime() >=upperTimestamp)
      {
         return true;
      }
      return false;
   }
}

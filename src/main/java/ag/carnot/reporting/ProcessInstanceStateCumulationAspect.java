package ag.carnot.reporting;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Cumulation aspect for ProcessInstanceStateView.
 */
public class ProcessInstanceStateCumulationAspect extends AbstractCumulationAspect
{
   private static Logger log = LogUtils
   .getLogger(ProcessInstanceStateCumulationAspect.class);
   
   // All cumulants hold in this map have the interval in their key.
   private Map /*<Interval, Map<GroupKey, ProcessInstanceStateCumulants>>*/ cumulantsGroupPerInterval;
   /**
    * Holds the last ProcessData seen for each interval and group, which supplies id, name and
    * description for the output row. A later batch overwrites an earlier one.
    */
   private Map /*<IntervalGroupKey, ProcessData>*/ processPerIntervallAndGroup;
   /**
    * These are the bounds of the interval being walked. moveInterval keeps upper equal to lower
    * incremented by the view's interval type.
    */
   private long lowerTimestamp;
   private long upperTimestamp;
   private final boolean useIntervalEnds;
   
   // Process data per group.
   private Map /*<GroupKey, List<ProcessData>>*/ groupProcessListMap;
   
   public ProcessInstanceStateCumulationAspect(
         View view, 
         long startTimestamp, 
         long endTimestamp, 
         boolean useIntervalEnds)
   {
      super(view, startTimestamp, endTimestamp);
      LogUtils.enterInternal(log, "ProcessInstanceStateCumulationAspect");
    
      this.useIntervalEnds=useIntervalEnds;
      // Object[] and IntervalGroupKey have identity equals, so these maps are TreeMaps that find
      // entries only through their comparators.
      this.cumulantsGroupPerInterval = new TreeMap(new IntervalComparator());
      this.processPerIntervallAndGroup = new TreeMap(new IntervalGroupKeyComparator());
      this.groupProcessListMap = new TreeMap(new GroupByValuesComparator());
      
      // Records each group-by column's index in the uncumulated row, so processRows can build
      // group keys from those positions.
      if (handleGrouping())
         {
         groupByColumnIndexes = new int[view.getGroupByGroupColumns().size()];
         for (int n = 0; n < view.getGroupByGroupColumns().size(); ++n)
         {
            groupByColumnIndexes[n] = view
                  .getColumnIndexUncumulated((GroupColumn) view
                        .getGroupByGroupColumns().get(n));
         }
      }
      LogUtils.exitInternal(log, "ProcessInstanceStateCumulationAspect");
   }
   
   /**
    * Return the cumulated rows from cumulation.
    */
   public List getCumulatedRows()
   {
      LogUtils.enterInternal(log, "getCumulatedRows()");
      List rows = new ArrayList();
      
      // Create the output rows from the cumulants.
      for (Iterator intervalIter =  cumulantsGroupPerInterval.entrySet().iterator(); intervalIter.hasNext();) 
      {
         Map.Entry entry = (Map.Entry) intervalIter.next();
         Interval interval = (Interval) entry.getKey();
         Map cumulantsGroup = (Map) entry.getValue();
         Iterator groupValues;
         // If the view supplies group values, every one gets a row per interval, with null counts
         // where no cumulants exist. Otherwise only groups seen in the rows are used, and a
         // missing cumulant is logged and skipped.
         if (view.isProvidingEmptyGroupValues())
         {
            groupValues = view.getCumulationKeyIterator();
         }
         else
         {
            groupValues = groupProcessListMap.keySet().iterator();
         }
         while (groupValues.hasNext())
         {
            final Object[] groupValue = (Object[])groupValues.next();
            final ProcessInstanceStateCumulants cumulants = (ProcessInstanceStateCumulants) cumulantsGroup.get(groupValue);
   
            if (null == cumulants && !view.isProvidingEmptyGroupValues())
            {
               log.error("No vector for group by keys.");
               continue;
            }
   
            // this row has the same order of fields as
            // ProcessInstanceStateView.getLeafFields()
            final Object[] row = new Object[view.getLeafFields().size()];
   
            // Get the last process data of this interval and group from the processPerIntervallAndGroup map
            final ProcessData processData = (ProcessData) processPerIntervallAndGroup.get(new IntervalGroupKey(interval, groupValue));

            // [0] process id
            if (null != processData)
            {
               row[0] = processData.getProcessID();
            }
            else
            {
               // set properly empty id if there is no process instance for the actual key.
               row[0] = null;
            }
   
            // [1] process name
            if (null != processData)
            {
               row[1] = processData.getProcessName();
            }
            else
            {
               // set properly empty name if there is no process instance for the actual key.
               row[1] = null;
            }
   
            // [2] process description
            if (null != processData)
            {
               row[2] = processData.getProcessDescription();
            }
            else
            {
               // set properly empty description if there is no process instance for the actual key.
               row[2] = null;
            }
            
            // [3] interval timestamp
            row[3] = interval.getLowerTimestamp();
   
            // [4-7] the counts
            if (null != cumulants)
            {
               // completed processes
               row[4] = new Integer(cumulants.getCompletedProcessesCount());
   
               // processes completed in interval
               row[5] = new Integer(cumulants
                        .getProcessesCompletedInIntervalCount());
               
               // active processes
               row[6] = new Integer(cumulants.getStartedProcessesCount());
   
               // processes started in interval
               row[7] = new Integer(cumulants.getProcessesStartedInIntervalCount());
            }
            else
            {
               // set properly empty counts if there is no process instance for the actual key.
               row[4] = null;
               row[5] = null;
               row[6] = null;
               row[7] = null;
            }
            
            // Copies user-defined group values into their leaf field positions. Predefined group
            // columns, and columns not among the leaf fields (index -1), keep the values set
            // above.
            if (handleGrouping())
            {
               for (int n = 0; n < groupValue.length; ++n)
               {
                  final GroupColumn groupColumn = (GroupColumn) view
                        .getGroupByGroupColumns().get(n);
                  
                  if (!groupColumn.isPredefined())
                  {
                     final int index = view.getLeafFields().indexOf(groupColumn);
                     if (-1 != index)
                     {
                        row[index] = groupValue[n];
                     }
                  }
               }
            }
   
            rows.add(row);
         }
      }
      LogUtils.exitInternal(log, "getCumulatedRows()");
      return rows;
   }


   /**
    * Processing of uncumulated rows.
    */
   public void processRows(List uncumulatedRows)
   {
      LogUtils.enterInternal(log, "processRows()");
      
      // reset the process lists of all known group keys
      for(Iterator iter= groupProcessListMap.keySet().iterator();iter.hasNext();)
      {
         // Replacing the value of an existing key is not a structural change to a TreeMap, so
         // iteration goes on. Keys stay, so a group absent from this batch has a null list and is
         // skipped below.
         groupProcessListMap.put(iter.next(), null);
      }
      
      // fill <GroupKey, List<ProcessData>> groupProcessListMap
      for (Iterator iterator = uncumulatedRows.iterator(); iterator.hasNext();)
      {
         Object[] row = (Object[]) iterator.next();
         
         // Without grouping, all rows form the single NULL_GROUP_VALUE group.
         Object[] groupValues = NULL_GROUP_VALUE;
         if (handleGrouping())
         {
            groupValues = new Object[groupByColumnIndexes.length];
            for (int n = 0; n < groupByColumnIndexes.length; ++n)
            {
               groupValues[n] = row[groupByColumnIndexes[n]];
            }
         }

         List processes = (List) groupProcessListMap.get(groupValues);

         if (null == processes)
         {
            processes = new ArrayList();
            
            groupProcessListMap.put(groupValues, processes); 
         }
         
         // Indices follow the view's uncumulated layout: 0-2 definition id, name and description,
         // 8 start, 9 end (null while running), 4 state.
         processes.add(new ProcessData((String) row[0], (String) row[1], (String) row[2], ((Timestamp) row[8]).getTime(), (Timestamp) row[9], ((Integer) row[4]).intValue()));
      }

      
      // Each batch walks every interval again from the report start. Cumulants already stored for
      // an interval and group are found and added to, so batches sum up. endTimestamp is the
      // last millisecond of the period, so only intervals whose upper bound is at or before the
      // millisecond after it are walked, and a trailing stretch shorter than one interval is
      // left out.
      moveInterval(startTimestamp);
      
      // Iterate over all the intervals
      while (upperTimestamp <= endTimestamp + 1 && lowerTimestamp!=endTimestamp)
      {
         Interval interval = new Interval(new Timestamp(lowerTimestamp), new Timestamp(upperTimestamp));
         
         if (log.isDebugEnabled())
         {
            log.debug("New Interval: (" + interval.getLowerTimestamp() + ", " + interval.getUpperTimestamp());
         }
         
         // Use GroupByValuesComparator instead of  IntervalComparator because we are iterating over the groups in this comparator class.

         Map cumulantsGroup = (Map) cumulantsGroupPerInterval.get(interval);
         if (null == cumulantsGroup)
         {
            cumulantsGroup = new TreeMap(new GroupByValuesComparator());
            cumulantsGroupPerInterval.put(interval, cumulantsGroup);
         }

         // Iterate over all groups
         for (Iterator groupValues = groupProcessListMap.keySet().iterator(); groupValues.hasNext();) 
         {
            Object[] groupValue = (Object[]) groupValues.next();
            
            List processes = (List)groupProcessListMap.get(groupValue);
            
            if (null == processes )
            {
               log.error("No vector for group by keys.");
               continue;
            }

            // the currently valid cumulants
            ProcessInstanceStateCumulants currentCumulants = (ProcessInstanceStateCumulants) cumulantsGroup.get(groupValue);
            // if no cumulants found, create one
            if (null == currentCumulants)
            {
               // The bounds are passed now because lowerTimestamp and upperTimestamp move on with
               // the walk.
               currentCumulants = new ProcessInstanceStateCumulants(lowerTimestamp, upperTimestamp, useIntervalEnds);

               cumulantsGroup.put(groupValue, currentCumulants);
            }

            // Iterate over all process start and end values which are members of this group.
            ProcessData processData = null;
            for (Iterator iterator = processes.iterator(); iterator.hasNext(); ) 
            {
               processData = (ProcessData) iterator.next();
               // Every process of the group is fed to every interval, so the work grows as
               // intervals times processes.
               currentCumulants.process(processData.getStartTime(), processData.getEndTime(), processData.getState());
               
            }
            
            // processData is the last process in the list. An empty list leaves this key unset.
            if(processData != null)
            {
               processPerIntervallAndGroup.put(new IntervalGroupKey(interval, groupValue), processData);
            }
         }

         moveInterval();
      }
      
      LogUtils.exitInternal(log, "processRows()");
   }

   public void processRow(Object[] uncumulatedRow)
   {
      LogUtils.enterInternal(log, "processRow()");
      // Wraps the single row in a batch of one, so each call walks all intervals.
      processRows(Arrays.asList(new Object[] {uncumulatedRow}));      
      LogUtils.exitInternal(log, "processRow()");
   }

   /**
    * Moves to the next interval.
    */
   protected void moveInterval()
   {
      // Intervals are contiguous, because the next lower bound is the current upper bound.
      moveInterval(upperTimestamp);
   }

   protected void moveInterval(long newLowerTimestamp)
   {
       lowerTimestamp = newLowerTimestamp;
       
       upperTimestamp = incrementTimestamp(lowerTimestamp, view.getIntervalType());
   }

   
   
   /**
    * Data structure to hold all necessary process related data for further calculating process counts in the various intervals. 
    */
   protected static class ProcessData
   {
      // process_definition.id
      private String processID;
      // process_definition.name
      private String processName;
      // process_definition.description
      private String processDescription;
      private long startTime;
      private Timestamp endTime;
      private int state;
      
      public ProcessData(String processID, String processName, String processDescription, long startTime, Timestamp endTime, int state)
      {
         super();
         this.processID = processID;
         this.processName = processName;
         this.processDescription = processDescription;
         this.startTime = startTime;
         this.endTime = endTime;
         this.state = state;
      }

      public Timestamp getEndTime()
      {
         return endTime;
      }

      public String getProcessDescription()
      {
         return processDescription;
      }

      public String getProcessID()
      {
         return processID;
      }

      public String getProcessName()
      {
         return processName;
      }

      public long getStartTime()
      {
         return startTime;
      }

      public int getState()
      {
         return state;
      }

     
   }
   
   /**
    * This class has no equals or hashCode, so it is usable as a key only with
    * IntervalGroupKeyComparator.
    */
   private static class IntervalGroupKey
   {
      private Interval interval;
      private Object[] groupValues;
      
      private IntervalGroupKey(Interval interval, Object[] groupValues)
      {
         super();
         this.interval = interval;
         this.groupValues = groupValues;
      }
   }
   
   /**
    * Comparator specially suited for the key used in the cumulationAspect. <br>
    * Two keys are natural equal, if the interval is equal and the group values are equal.
    */
   private static class IntervalGroupKeyComparator implements Comparator
   {
      private IntervalComparator intervalComparator = new IntervalComparator();
      private  GroupByValuesComparator groupValuesComparator = new GroupByValuesComparator();
      
      
      /**
       * Nulls sort first. Otherwise keys are ordered by interval, then by group values.
       */
      public int compare(Object o1, Object o2)
      {
         if (o1 == o2)
         {
            return 0;
         }

         if (null == o1 && null != o2)
         {
            return -1;
         }

         if (null != o1 && null == o2)
         {
            return 1;
         }
         
         IntervalGroupKey igk1 = (IntervalGroupKey)o1;
         IntervalGroupKey igk2 = (IntervalGroupKey)o2;
         
         int intervalResult = intervalComparator.compare(igk1.interval, igk2.interval);
         if(intervalResult != 0)
         {
            return intervalResult;
         }
         
         return groupValuesComparator.compare(igk1.groupValues, igk2.groupValues);
         
      }
   }
   
}

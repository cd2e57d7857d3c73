/*
 * Cumulates a time-ordered stream of uncumulated rows into fixed time intervals, emitting one
 * output row per group-by key and interval. processRow keeps the half-open window [lowerTimestamp,
 * upperTimestamp). A row beyond the window closes it through getCollectedRows, emits empty rows
 * for skipped intervals and advances via moveInterval. Rows inside the window feed the Cumulants
 * and DistinctEvaluator arrays of their group, which two LazyInitializerMap instances create on
 * first lookup. getCumulatedRows is called after the last processRow and appends the open interval
 * (lastResume) plus trailing padding up to endTimestamp.
 */
package ag.carnot.reporting;

import ag.carnot.base.OneElementIterator;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Implementation of all the help classes to cumulate a view.
 * There are different types of columns to cumulate
 * <ul>
 * <li> group by columns</li>
 * <li> non group by columns (columns with data, which aren't the group by
 * columns)</li>
 * <li> cumulation timestamp column</li>
 * <li> volume column</li>
 * </ul>
 */

public class CumulationAspect extends AbstractCumulationAspect
{
   private static Logger log = LogUtils.getLogger(CumulationAspect.class);
   
   /**
    * Index of the event timestamp within the uncumulated input rows; processRow casts that cell to
    * Timestamp.
    */
   protected int uncumulatedTimestampColumnIndex;
   /**
    * Position of the timestamp column in the view's group columns, compared against the loop
    * counter n when output rows are built; it marks a slot, not an input index.
    */
   protected int cumulatedTimestampColumnIndex;
   /**
    * Position of the volume column among the group columns; its output cell holds the volume of
    * the first Cumulants of the group, or 0 in empty rows.
    */
   protected int volumeColumnIndex;
   /**
    * Width of every output row. A cumulatable column takes four slots (minimum, maximum, average,
    * deviation) and every other column takes one.
    */
   protected int columnCount;
   /**
    * Maps each group column position to the index of its value in the uncumulated row. Entries the
    * constructor does not fill stay 0, and doProcessRow skips any entry below 0.
    */
   protected int[] columnIndexUncumulated;
   /**
    * The current interval is half-open: a row at lowerTimestamp belongs to it, a row at
    * upperTimestamp belongs to the next.
    */
   protected long lowerTimestamp;
   protected long upperTimestamp;
   /**
    * Stays 0 when no row was processed, and getStartTimestampForTrailingPaddingRows then pads from
    * startTimestamp instead of the current upper bound.
    */
   protected int processedRowsCount;

   /**
    * Output collected so far, in interval order; getCumulatedRows appends the tail rows to this
    * same list.
    */
   private List cumulatedRows = new ArrayList();
   /**
    * Group-by value arrays mapped to one Cumulants per cumulatable column. The TreeMap compares
    * keys with GroupByValuesComparator, because Object[] keys have identity equality and would
    * otherwise never match a new array with the same values.
    */
   private Map groupByCumulantsArrayMap;
   /**
    * Same keys as the cumulants map, mapped to one DistinctEvaluator per uncumulatable column;
    * both maps are looked up with the same values array.
    */
   private Map groupByDistinctEvalArrayMap;

   /**
    * Reads the column layout from the view and builds the two lazily filled evaluator maps; the
    * timestamps are set by the public constructor afterwards.
    */
   protected CumulationAspect(View view)
   {
      super(view, 0, 0);
      
      uncumulatedTimestampColumnIndex = view.getUncumulatedTimestampColumnIndex();
      cumulatedTimestampColumnIndex = view.getCumulatedTimestampColumnIndex();
      volumeColumnIndex = view.getCumulatedVolumeColumnIndex();
      columnCount = view.getLeafColumnsCumulated().size();

      if (log.isDebugEnabled())
      {
         log.debug("Uncumulated timestamp column: " + uncumulatedTimestampColumnIndex);
         log.debug("Cumulated timestamp column: " + cumulatedTimestampColumnIndex);
         log.debug("Volume column: " + volumeColumnIndex);
         log.debug("Leaf columns of the cumulated view: " + columnCount);
      }
      
      columnIndexUncumulated = new int[view.getGroupColumns().size()];
      for (int n = 0; n < view.getGroupColumns().size(); n++)
      {
         GroupColumn column = (GroupColumn)view.getGroupColumns().get(n);
         
         // Records the input index for cumulatable columns and for any column that is neither the
         // cumulated timestamp nor the volume slot, since only those are fed from the input row.
         if (column.isCumulatable()
               || !(n == cumulatedTimestampColumnIndex || n == volumeColumnIndex))
         {
            columnIndexUncumulated[n] = view.getColumnIndexUncumulated(column);
         }
      }
      
      lowerTimestamp = startTimestamp;
      upperTimestamp = startTimestamp;
      
      processedRowsCount = 0;
      
      // A get on a missing key creates and stores fresh evaluators, so doProcessRow never sees
      // null for a group.
      groupByCumulantsArrayMap =
         new LazyInitializerMap(new TreeMap(new GroupByValuesComparator())
               , new CumulantsInitializer());
      groupByDistinctEvalArrayMap =
         new LazyInitializerMap(new TreeMap(new GroupByValuesComparator())
               , new DistinctEvaluatorInitializer());
   }

   public CumulationAspect(View view, long startTimestamp, long endTimestamp)
   {
      this(view);
      
      // Sets start and end and places both interval bounds on the start, which processRow then
      // reads as the signal that no interval has been opened yet.
      initializeTimestamps(startTimestamp, endTimestamp);
      
      LogUtils.enterInternal(log, "CumulationAspect");

      // With grouping, each group-by column's input index is resolved once, in
      // getGroupByGroupColumns order. That order is also the order of the values in every key
      // array.
      if (handleGrouping())
      {
         groupByColumnIndexes = new int[view.getGroupByGroupColumns().size()];
         for (int n = 0; n < view.getGroupByGroupColumns().size(); n++)
         {
            groupByColumnIndexes[n] = 
               view.getColumnIndexUncumulated((GroupColumn)view.getGroupByGroupColumns().get(n));
         }
      }
      else
      {
         // Without grouping, the single NULL_GROUP_VALUE key gets its evaluators up front, so the
         // collecting loops find non-null arrays for it even if no row was processed.
         initializeEvaluators(new OneElementIterator(NULL_GROUP_VALUE)
               , groupByCumulantsArrayMap
               , groupByDistinctEvalArrayMap);
      }

      LogUtils.exitInternal(log, "CumulationAspect");
   }

   /**
    * Returns all cumulated rows computed so far, completed by the rows of the
    * last interval and the trailing padding rows.
    *
    * @return List of all cumulated rows computed so far .
    */
   public List getCumulatedRows()
   {
      LogUtils.enterInternal(log, "getCumulatedRows()");

      // lastResume turns the still-open interval into rows, then padding fills the remaining
      // intervals up to endTimestamp. The list returned is a read-only view of the internal list.
      cumulatedRows.addAll(lastResume());
      cumulatedRows.addAll(getTrailingPaddingRows());

      LogUtils.exitInternal(log, "getCumulatedRows()");

      return Collections.unmodifiableList(cumulatedRows);
   }
      
   /**
    * Processes a single row.
    *
    * @param uncumulatedRow Array of uncumulated row data.
    */
   public void processRow(Object[] uncumulatedRow)
   {
      LogUtils.enterInternal(log, "processRow");
      // Only the millisecond value is used from here on; all interval tests compare raw longs.
      long currentTimestamp =
         ((Timestamp)uncumulatedRow[uncumulatedTimestampColumnIndex]).getTime();
         
      processedRowsCount++;

      if (log.isDebugEnabled())
         log.debug("Processing next row with timestamp " + new Date(currentTimestamp));

      // True before any interval has been opened, because both bounds start at startTimestamp.
      // Hourly example, start 08:00, first row 10:30: padding emits empty rows at 08:00 and 09:00
      // and leaves the window at [10:00, 11:00).
      if (lowerTimestamp == upperTimestamp)
      {
         cumulatedRows.addAll(getLeadingPaddingRows(currentTimestamp));
         if (log.isDebugEnabled())
            log.debug("First interval boundaries retrieved: "
                  + new Date(lowerTimestamp) + ", " + new Date(upperTimestamp));
      }

      // Closes the current window: its rows are stamped with lowerTimestamp, then the window moves
      // on. Example, window [10:00, 11:00) and a row at 12:15: rows for 10:00, the window moves to
      // [11:00, 12:00), 12:00 <= 12:15 gives empty rows at 11:00, and the window ends at [12:00,
      // 13:00).
      if (isIntervalExceded(currentTimestamp))
      {
         cumulatedRows.addAll(getCollectedRows(new Timestamp(lowerTimestamp)
               , groupByCumulantsArrayMap, groupByDistinctEvalArrayMap));

         moveInterval();
         // Each interval wholly before the current row gets empty rows, so the output has no gaps
         // in time.
         while (upperTimestamp <= currentTimestamp)
         {
            cumulatedRows.addAll(createEmptyRows(lowerTimestamp, columnCount
                  , cumulatedTimestampColumnIndex, volumeColumnIndex));

            moveInterval();
         }
      }
            
      // isStartedInInterval
      if (log.isDebugEnabled())
         log.debug("Interval processing");

      // A row before the start timestamp fails this test and is counted in processedRowsCount but
      // fed to no evaluator.
      if (isStartedInInterval(currentTimestamp))
      {
         doProcessRow(uncumulatedRow
               , groupByCumulantsArrayMap, groupByDistinctEvalArrayMap);
      }

      LogUtils.exitInternal(log, "processRow");   
   }

   public void processRows(List uncumulatedRows)
   {
      LogUtils.enterInternal(log, "processRows");

      // Rows are handled one by one in list order; processRow relies on ascending timestamps,
      // since the window only ever moves forward.
      Iterator iter = uncumulatedRows.iterator();
      while (iter.hasNext())
         processRow((Object[])iter.next());
      
      LogUtils.exitInternal(log, "processRows");
   }
   
   protected void doProcessRow(Object[] uncumulatedRow
         , Map groupByCumulantsArrayMap
         , Map groupByDistinctEvalArrayMap)
   {
      // Collect the group by values of the row, if grouping is used
      Object[] values = NULL_GROUP_VALUE;
      // The key array keeps the order of groupByColumnIndexes, which matches
      // getGroupByGroupColumns, the order the row builders use with indexOf.
      if (handleGrouping())
      {
         values = new Object[groupByColumnIndexes.length];
         for (int n = 0; n < groupByColumnIndexes.length; n++)
         {
            if (log.isDebugEnabled())
               log.debug("Uncumulated row for group by column " + n + ": "
                  + uncumulatedRow[groupByColumnIndexes[n]]);
                  
            values[n] = uncumulatedRow[groupByColumnIndexes[n]];
         }
      }

      // Both lookups go through LazyInitializerMap, so a group seen for the first time gets new
      // evaluators here.
      Cumulants[] cumulantsArray =
         (Cumulants[])groupByCumulantsArrayMap.get(values);
      DistinctEvaluator[] distinctEvalArray =
         (DistinctEvaluator[])groupByDistinctEvalArrayMap.get(values);
         
      // Feed the row's values into the evaluators of its group
      int cumulantsArrayIndex = 0;
      int distinctEvalArrayIndex = 0;
      // The two counters advance in group column order and must match the order lastResume and
      // getCollectedRows use to read the same evaluators back.
      for (int n = 0; n < view.getGroupColumns().size(); n++)
      {
         GroupColumn column = (GroupColumn)view.getGroupColumns().get(n);
   
         if (log.isDebugEnabled())
            log.debug("Processing column " + column.getFullName());
         
         // Group-by values are the key itself and are not evaluated; a negative input index means
         // the column has no source value.
         if (view.getGroupByGroupColumns().contains(column)
               || columnIndexUncumulated[n] < 0)
            continue;

         // Cumulatable values are cast to Number; each cumulatable column consumes the next
         // Cumulants slot.
         if (column.isCumulatable())
         {
            cumulantsArray[cumulantsArrayIndex]
               .addValue((Number)uncumulatedRow[columnIndexUncumulated[n]]);
            cumulantsArrayIndex++;
         }
         else if (!(n == cumulatedTimestampColumnIndex || n == volumeColumnIndex))
         {
            distinctEvalArray[distinctEvalArrayIndex]
               .addValue(uncumulatedRow[columnIndexUncumulated[n]]);
            distinctEvalArrayIndex++;
         }
      }      
   }

   /**
    * Initializes cumulation evaluators for all possible group by values from
    * iterator. This will always touch all possible values, and thus establish
    * the correct number of rows in the output.
    *
    */
   protected void initializeEvaluators(Iterator iterator
         , Map groupByCumulantsArrayMap
         , Map groupByDistinctEvalArrayMap)
   {
      // Each key from the iterator gets a fresh pair of evaluator arrays stored under it,
      // replacing any arrays already there.
      while (iterator.hasNext())
      {
         Object[] groupByValues = (Object[])iterator.next();

         initializeCumulants(groupByValues, groupByCumulantsArrayMap);
         initializeDistinctEvaluators(groupByValues, groupByDistinctEvalArrayMap);
      }
   }

   protected void initializeCumulants(Object[] groupByValues
         , Map groupByCumulantsArrayMap)
   {
      // The array is sized by the view's cumulatable column count, which must equal the number of
      // columns doProcessRow feeds into it.
      Cumulants[] cumulantsArray =
         new Cumulants[view.getCumulatableColumnsCount()];
      for (int n = 0; n < cumulantsArray.length; n++)
         cumulantsArray[n] = new Cumulants();
      groupByCumulantsArrayMap.put(groupByValues, cumulantsArray);
   }
   
   protected void initializeDistinctEvaluators(Object[] groupByValues
         , Map groupByDistinctEvalArrayMap)
   {
      // Sized by the view's count of uncumulatable columns, matching the DistinctEvaluator slots
      // used by doProcessRow.
      DistinctEvaluator[] distinctEvalArray =
         new DistinctEvaluator[view.getUncumulatableColumnsCount()];
      for (int n = 0; n < distinctEvalArray.length; n++)
         distinctEvalArray[n] = new DistinctEvaluator();
      groupByDistinctEvalArrayMap.put(groupByValues, distinctEvalArray);
   }
   
   protected void initializeTimestamps(long startTimestamp, long endTimestamp)
   {
      // Resetting both bounds to the start reopens the "no interval yet" state that processRow
      // tests on its first row.
      this.startTimestamp = startTimestamp;
      this.endTimestamp = endTimestamp;
      
      lowerTimestamp = startTimestamp;
      upperTimestamp = startTimestamp;
   }
   
   /**
    * Returns the empty rows padding the remaining intervals up to the end
    * timestamp.
    *
    * @return List of trailing padding rows.
    */
   protected List getTrailingPaddingRows()
   {
      LogUtils.enterInternal(log, "getTrailingPaddingRows()");

      List rows = new ArrayList();
      
      // A single interval needs no padding rows
      if (view.getIntervalType().equals("single"))
      {
         return rows;
      }

      // Nothing to pad if the current interval already ends at the end timestamp
      if (upperTimestamp == endTimestamp)
      {
         return rows;
      }

      // Starts after the last emitted interval, or at the start timestamp when no row was
      // processed. endTimestamp is the last millisecond of the period, so only intervals ending
      // at or before the millisecond after it are padded. Hourly intervals with the last data in
      // [10:00, 11:00) and an end of 13:00 give padding at 11:00 and 12:00.
      moveInterval(getStartTimestampForTrailingPaddingRows());
      while (upperTimestamp <= endTimestamp + 1)
      {
         rows.addAll(createEmptyRows(lowerTimestamp, columnCount
               , cumulatedTimestampColumnIndex, volumeColumnIndex));

         moveInterval();
      }
      
      LogUtils.exitInternal(log, "getTrailingPaddingRows()");
      
      return rows;
   }

   /**
    * This method is intended to resume all active evaluators for their last
    * timestamp row.
    *
    * @return Last rows not generated after last interval.
    */
   protected List lastResume()
   {
      LogUtils.enterInternal(log, "lastResume()");

      List returnList = new ArrayList();

      // Reading through the unmodifiable delegates means lookups here create no evaluators, so a
      // key with no data gives null arrays, handled below.
      Map groupByCumulantsArrayDelegate =
         ((LazyInitializerMap)groupByCumulantsArrayMap).getDelegate();
      Map groupByDistinctEvalArrayDelegate =
         ((LazyInitializerMap)groupByDistinctEvalArrayMap).getDelegate();

      // When the view supplies all key combinations, keys without data still produce a row, with
      // volume 0 and empty value cells.
      Iterator iterator = getCumulationKeyIterator(groupByCumulantsArrayDelegate);
      while (iterator.hasNext())
      {   
         Object[] groupByValues = (Object[]) iterator.next();
         
         Cumulants[] cumulantsArray =
            (Cumulants[])groupByCumulantsArrayDelegate.get(groupByValues);
         DistinctEvaluator[] distinctEvalArray =
            (DistinctEvaluator[])groupByDistinctEvalArrayDelegate.get(groupByValues);
         
         // resume cumulants for the read group by evaluators
         if (cumulantsArray != null)
            for (int n = 0; n < cumulantsArray.length; n++)
               cumulantsArray[n].resume();
      
         if (distinctEvalArray != null)
            for (int n = 0; n < distinctEvalArray.length; n++)
               distinctEvalArray[n].resume();

         // create a *cumulated* row
         Object[] row = new Object[columnCount];

         // newColumnIndex walks output slots, while the two evaluator indexes walk the arrays; a
         // cumulatable column advances the output by four.
         int newColumnIndex = 0;
         int cumulantsArrayIndex = 0;
         int distinctEvalArrayIndex = 0;
         for (int n = 0; n < view.getGroupColumns().size(); n++)
         {
            GroupColumn column = (GroupColumn)view.getGroupColumns().get(n);
               
            // The open interval is stamped with its lower bound, like rows from getCollectedRows.
            if (n == cumulatedTimestampColumnIndex)
            {
               row[newColumnIndex] = new Timestamp(lowerTimestamp);
               newColumnIndex++;
            }
            else if (n == volumeColumnIndex)
            {
               // Volume is read from the first Cumulants of the group; a group without evaluators
               // reports 0.
               int volume = 0;
               if (cumulantsArray != null)
                  volume = cumulantsArray[0].getVolume();

               row[newColumnIndex] = new Integer(volume);
               newColumnIndex++;
            }         
            else if (view.getGroupByGroupColumns().contains(column))
            {
               // The key holds values in getGroupByGroupColumns order, so indexOf finds the right
               // element.
               row[newColumnIndex] =
                  groupByValues[view.getGroupByGroupColumns().indexOf(column)];
               newColumnIndex++;
            }
            else if (column.isCumulatable())
            {
               // With no evaluators the four slots stay null but are still skipped, keeping later
               // columns aligned.
               if (cumulantsArray != null)
               {
                  row[newColumnIndex] =
                     cumulantsArray[cumulantsArrayIndex].getMinimum();
                  row[newColumnIndex + 1] =
                     cumulantsArray[cumulantsArrayIndex].getMaximum();
                  row[newColumnIndex + 2] =
                     cumulantsArray[cumulantsArrayIndex].getAverage();
                  row[newColumnIndex + 3] =
                     cumulantsArray[cumulantsArrayIndex].getDeviation();
               }
               newColumnIndex += 4;
               cumulantsArrayIndex++;
            }
            else if (!column.isCumulatable())
            {
               if (distinctEvalArray != null)
               {
                  DistinctEvaluator distinctEvaluator =
                     distinctEvalArray[distinctEvalArrayIndex];
                  // A value is written only when isDistinct is true, and then it is the first
                  // value the evaluator returns; otherwise the cell stays null.
                  if (distinctEvaluator.isDistinct())
                  {
                     row[newColumnIndex] =
                        distinctEvaluator.getDistinctValues().iterator().next();  
                  }
               }
               distinctEvalArrayIndex++;
               newColumnIndex++;
            }
         }

         returnList.add(row);
      }

      LogUtils.exitInternal(log, "lastResume()");
      return returnList;
   }

   /**
    * The upper bound belongs to the next interval, so a row at exactly upperTimestamp exceeds this
    * one.
    */
   protected boolean isIntervalExceded(long currentTimestamp)
   {
      // A row at exactly 11:00 exceeds the window [10:00, 11:00) and starts the next one.
      if (currentTimestamp >= upperTimestamp)
         return true;
      else
         return false;
   }

   protected int getUncumulatedTimestampColumnIndex()
   {
      return uncumulatedTimestampColumnIndex;
   }

   protected long getLowerTimestamp()
   {
      return lowerTimestamp;
   }

   protected long getUpperTimestamp()
   {
      return upperTimestamp;
   }

   protected List getCollectedRows(Timestamp lowerTimestamp
         , Map groupByCumulantsArrayMap, Map groupByDistinctEvalArrayMap)
   {
      List returnList = new ArrayList();

      // Same lookup rules as lastResume: the delegates do not create evaluators, so arrays can be
      // null for keys from the view's iterator.
      Map groupByCumulantsArrayDelegate =
         ((LazyInitializerMap)groupByCumulantsArrayMap).getDelegate();
      Map groupByDistinctEvalArrayDelegate =
         ((LazyInitializerMap)groupByDistinctEvalArrayMap).getDelegate();

      Iterator iterator = getCumulationKeyIterator(groupByCumulantsArrayDelegate);
      while (iterator.hasNext())
      {   
         Object[] groupByValues = (Object[]) iterator.next();
         
         Cumulants[] cumulantsArray =
            (Cumulants[])groupByCumulantsArrayDelegate.get(groupByValues);
         DistinctEvaluator[] distinctEvalArray =
            (DistinctEvaluator[])groupByDistinctEvalArrayDelegate.get(groupByValues);
         
         // resume cumulants for the read group by evaluators
         if (cumulantsArray != null)
            for (int n = 0; n < cumulantsArray.length; n++)
               cumulantsArray[n].resume();
         
         if (distinctEvalArray != null)
            for (int n = 0; n < distinctEvalArray.length; n++)
               distinctEvalArray[n].resume();

         // create a *cumulated* row
         Object[] row = new Object[columnCount];

         int newColumnIndex = 0;
         int cumulantsArrayIndex = 0;
         int distinctEvalArrayIndex = 0;
         for (int n = 0; n < view.getGroupColumns().size(); n++)
         {
            GroupColumn column = (GroupColumn)view.getGroupColumns().get(n);
               
            if (n == cumulatedTimestampColumnIndex)
            {
               // The Timestamp parameter hides the field of the same name, so this stores the
               // caller's object, which processRow builds from the closing window's lower bound.
               row[newColumnIndex] = lowerTimestamp;
               newColumnIndex++;
            }
            else if (n == volumeColumnIndex)
            {
               int volume = 0;
               if (cumulantsArray != null)
                  volume = cumulantsArray[0].getVolume();

               row[newColumnIndex] = new Integer(volume);
               newColumnIndex++;
            }         
            else if (view.getGroupByGroupColumns().contains(column))
            {
               row[newColumnIndex] =
                  groupByValues[view.getGroupByGroupColumns().indexOf(column)];
               newColumnIndex++;
            }
            else if (column.isCumulatable())
            {
               // Minimum, maximum, average and deviation fill four adjacent slots in this fixed
               // order, matching the width counted in columnCount.
               if (cumulantsArray != null)
               {
                  row[newColumnIndex] =
                     cumulantsArray[cumulantsArrayIndex].getMinimum();
                  row[newColumnIndex + 1] =
                     cumulantsArray[cumulantsArrayIndex].getMaximum();
                  row[newColumnIndex + 2] =
                     cumulantsArray[cumulantsArrayIndex].getAverage();
                  row[newColumnIndex + 3] =
                     cumulantsArray[cumulantsArrayIndex].getDeviation();
               }
               newColumnIndex += 4;
               cumulantsArrayIndex++;
            }
            else if (!column.isCumulatable())
            {
               // Uncumulatable columns take one slot and hold a value only when the evaluator
               // reports exactly one distinct value.
               if (distinctEvalArray != null)
               {
                  DistinctEvaluator distinctEvaluator =
                     distinctEvalArray[distinctEvalArrayIndex];
                  if (distinctEvaluator.isDistinct())
                  {
                     row[newColumnIndex] =
                        distinctEvaluator.getDistinctValues().iterator().next();  
                  }
               }
               distinctEvalArrayIndex++;
               newColumnIndex++;
            }
         }

         returnList.add(row);
      }

      return returnList;
   }

   protected void moveInterval()
   {
      // Intervals are contiguous: the next one starts where the current one ends.
      moveInterval(upperTimestamp);
   }

   protected void moveInterval(long newLowerTimestamp)
   {
      lowerTimestamp = newLowerTimestamp;
      // The width of each interval comes from incrementTimestamp for the view's interval type, so
      // calendar-based steps can differ in length.
      upperTimestamp = incrementTimestamp(lowerTimestamp, view.getIntervalType());
   }

   private List getLeadingPaddingRows(long timestamp)
   {
      List rows = new ArrayList();
      
      // Opens the first interval at startTimestamp before the padding check.
      moveInterval(startTimestamp);
      
      // Strict comparison: a first row at exactly 10:00 stops padding at window [09:00, 10:00),
      // and processRow then closes that window before opening [10:00, 11:00).
      while (timestamp > upperTimestamp)
      {
         rows.addAll(createEmptyRows(
            lowerTimestamp
            , columnCount
            , cumulatedTimestampColumnIndex
            , volumeColumnIndex));

         moveInterval();
      }

      return rows;
   }
   
   private List createEmptyRows(long timestamp, int columnCount
         , int cumulatedTimestampColumnIndex, int volumeColumnIndex)
   {
      List rows = new ArrayList();

      LogUtils.enterInternal(log, "createEmptyRow()");

      // Empty rows are made for the same keys the data rows use, so each interval has the same set
      // of groups.
      Iterator iterator = getCumulationKeyIterator(groupByCumulantsArrayMap);
      while (iterator.hasNext())
      {
         Object[] groupByValues = (Object[])iterator.next();

         Object[] row = new Object[columnCount];
      
         int newColumnIndex = 0;
         for (int n = 0; n < view.getGroupColumns().size(); n++)
         {
            GroupColumn column = (GroupColumn) view.getGroupColumns().get(n);
               
            // Every cell other than timestamp, volume and group-by values stays null, with four
            // slots per cumulatable column to keep columnCount alignment.
            if (n == cumulatedTimestampColumnIndex)
            {
               row[newColumnIndex] = new Timestamp(timestamp);
               newColumnIndex++;
            }
            else if (n == volumeColumnIndex)
            {
               row[newColumnIndex] = new Integer(0);
               newColumnIndex++;
            }         
            else if (view.getGroupByGroupColumns().contains(column))
            {
               row[newColumnIndex] =
                  groupByValues[view.getGroupByGroupColumns().indexOf(column)];
               newColumnIndex++;
            }
            else if (column.isCumulatable())
            {
               row[newColumnIndex] = null;
               row[newColumnIndex + 1] = null;
               row[newColumnIndex + 2] = null;
               row[newColumnIndex + 3] = null;
               newColumnIndex += 4;
            }
            else if (!column.isCumulatable())
            {
               row[newColumnIndex] = null;
               newColumnIndex++;
            }
         }

         rows.add(row);
      }

      LogUtils.exitInternal(log, "createEmptyRow()");
      
      return rows;
   }

   private Iterator getCumulationKeyIterator(Map localGroupByCumulantsArrayMap)
   {
      // Three sources, in priority: all combinations from the view, the keys seen so far when
      // grouping, or the one NULL_GROUP_VALUE key.
      return view.isProvidingEmptyGroupValues()
         ? view.getCumulationKeyIterator()
         : handleGrouping()
            ? localGroupByCumulantsArrayMap.keySet().iterator()
            : Collections.singleton(NULL_GROUP_VALUE).iterator();
   }

   private long getStartTimestampForTrailingPaddingRows()
   {
      // With no rows the window was never opened, so padding must begin at the start timestamp
      // rather than at upperTimestamp.
      return processedRowsCount == 0 ? startTimestamp : upperTimestamp;
   }

   private boolean isStartedInInterval(long startTimestamp)
   {
      // Same half-open rule as isIntervalExceded: lowerTimestamp inclusive, upperTimestamp
      // exclusive.
      if (startTimestamp >= lowerTimestamp && startTimestamp < upperTimestamp)
      {
         return true;
      }
      else
         return false;
   }

   /**
    * Lets the lazy map build a Cumulants array through the outer instance's initializeCumulants,
    * which needs the view for its size.
    */
   protected class CumulantsInitializer implements EvaluatorInitializer
   {
      public void initialize(Object[] groupByValues, Map evaluators)
      {
         initializeCumulants(groupByValues, evaluators);
      }
   }

   /**
    * Counterpart for DistinctEvaluator arrays, sized from the view through
    * initializeDistinctEvaluators.
    */
   protected class DistinctEvaluatorInitializer implements EvaluatorInitializer
   {
      public void initialize(Object[] groupByValues, Map evaluators)
      {
         initializeDistinctEvaluators(groupByValues, evaluators);
      }
   }

   /**
    * Called with the missing key and the backing map; it must store the evaluators in that map
    * under that key for LazyInitializerMap.get to return them.
    */
   protected interface EvaluatorInitializer
   {
      public void initialize(Object[] groupByValues, Map evaluators);
   }

   /**
    * A Map whose get creates missing entries on demand. Only the operations the enclosing class
    * uses are supported; the rest throw UnsupportedOperationException.
    */
   protected class LazyInitializerMap implements Map
   {
      private final Map delegate;
      private final EvaluatorInitializer initializer;

      public LazyInitializerMap(Map delegate,
            EvaluatorInitializer initializer)
      {
         this.delegate = delegate;
         this.initializer = initializer;
      }

      public void clear()
      {
         delegate.clear();
      }

      public boolean containsKey(Object key)
      {
         throw new UnsupportedOperationException();
      }

      public boolean containsValue(Object value)
      {
         throw new UnsupportedOperationException();
      }

      public Set entrySet()
      {
         throw new UnsupportedOperationException();
      }

      public boolean equals(Object o)
      {
         throw new UnsupportedOperationException();
      }

      public Object get(Object key)
      {
         // A stored null is treated like a missing key, so the initializer runs again and
         // overwrites it.
         Object value = delegate.get(key);
         if (value == null)
         {
            // The initializer writes into the delegate, and the second get reads what it stored;
            // if it stores nothing, null is returned.
            initializer
                  .initialize((Object[]) key, delegate);
            return delegate.get(key);
         }
         else
         {
            return value;
         }
      }

      public int hashCode()
      {
         throw new UnsupportedOperationException();
      }

      public boolean isEmpty()
      {
         throw new UnsupportedOperationException();
      }

      public Set keySet()
      {
         // Returns the delegate's live key set, so createEmptyRows iterates the same keys the
         // TreeMap holds, in comparator order.
         return delegate.keySet();
      }

      public Object put(Object key, Object value)
      {
         return delegate.put(key, value);
      }

      public void putAll(Map map)
      {
         delegate.putAll(map);
      }

      public Object remove(Object key)
      {
         return delegate.remove(key);
      }

      public int size()
      {
         throw new UnsupportedOperationException();
      }

      public Collection values()
      {
         throw new UnsupportedOperationException();
      }

      public Map getDelegate()
      {
         // Read-only view for the row builders; its get does no lazy creation, unlike this
         // wrapper's get.
         return Collections.unmodifiableMap(delegate);
      }
   }
}

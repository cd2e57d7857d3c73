/*
 * Turns process instances into report rows. The constructor declares the filter parameters,
 * createDefaultFields declares twelve predefined columns, and setAddingTotalActiveTimeColumn adds
 * or removes four more, kept in activeTimeColumns. evaluateResultSet reads each result set row,
 * drops it when the authorization check or the duration and worktime patterns reject it, and fills
 * the fixed cells first and then the user-defined cells. getResultSetIndexes gives the result set
 * positions of the user-defined values, and where they begin depends on whether the active time
 * columns are set.
 */
package ag.carnot.reporting;

import ag.carnot.reporting.utils.ColumnName;
import ag.carnot.reporting.utils.IColumnName;
import ag.carnot.reporting.utils.UserDefinedColumnsIterator;
import ag.carnot.workflow.model.IModel;
import ag.carnot.workflow.model.IProcessDefinition;
import ag.carnot.workflow.runtime.utils.Authorization2;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reports one row per process instance started in the reporting period, with its duration and
 * worktime in seconds, optionally its total active time, and the values of user-defined columns.
 */
public class ProcessInstanceView extends AbstractProcessInstanceView
{
   /**
    * Shared by all instances. It logs each user-defined cell at debug level and logs any
    * SQLException before it is rethrown.
    */
   private static Logger log = LogUtils.getLogger(ProcessInstanceView.class);

   /**
    * The predefined active time columns. They exist only while the total active time option is
    * set, and come after the columns of createDefaultFields.
    */
   private GroupColumn[] activeTimeColumns;

   /**
    * The last argument of addParameter is the qualified column the filter applies to. It is null
    * for the dates, the duration, the worktime and the two Boolean flags, which are bound to no
    * column here.
    */
   public ProcessInstanceView()
   {
      super(PROCESS_INSTANCE_REPORT_TYPE);

      // The aliases p and pi are the same ones the DbColumnRefs in createDefaultFields use for
      // process_definition and process_instance.
      IColumnName pId = new ColumnName("id", "p");
      IColumnName pName = new ColumnName("name", "p");
      IColumnName piOid = new ColumnName("oid", "pi");

      // The order fixes the parameter positions that AbstractProcessInstanceView reads (4 to 9).
      addParameter("ProcessID", String.class, false, Parameter.STRING_DEFAULT_VALUE, pId.getQualifiedName()); //$NON-NLS-1$
      addParameter("ProcessName", String.class, false, Parameter.STRING_DEFAULT_VALUE, pName.getQualifiedName()); //$NON-NLS-1$
      addParameter("ProcessInstanceOID", Long.class, false, Parameter.STRING_DEFAULT_VALUE, piOid.getQualifiedName()); //$NON-NLS-1$
      addParameter("ProcessInstanceState", Integer.class, false, Parameter.STRING_DEFAULT_VALUE, "pi.state");
      // The default dates are turned into strings once, here, so they stay fixed for the life of
      // this view object.
      View.ReportingTimestampRange timestampRange = new View.ReportingTimestampRange();

      addParameter("StartDate", Timestamp.class, false, timestampRange.getSqlStartTimestamp().toString(), null); //$NON-NLS-1$
      addParameter("EndDate", Timestamp.class, false, timestampRange.getSqlEndTimestamp().toString(), null); //$NON-NLS-1$
      // These two filters are not applied in SQL. evaluateResultSet matches them against each
      // row's computed seconds.
      addParameter("ProcessDuration", Long.class, false, Parameter.STRING_DEFAULT_VALUE, null); //$NON-NLS-1$
      addParameter("ProcessWorktime", Long.class, false, Parameter.STRING_DEFAULT_VALUE, null); //$NON-NLS-1$
      addParameter("UseIntervalEnds", Boolean.class, false, "true", null);
      addParameter("UseOuterJoins", Boolean.class, false, "false", null);
   }

   /**
    * evaluateResultSet fills rows in this order: 0 ID, 1 Name, 2 Description, 3 OID, 4 State, 5
    * StartingUser, 6 StartingActivityInstance, 7 RootProcessInstance, 8 StartTimestamp, 9
    * EndTimestamp, 10 ProcessDuration, 11 ProcessWorktime, then the active time columns if set and
    * the user-defined columns.
    */
   @Override
   protected void createDefaultFields()
   {
      addGroupColumn(createPredefinedColumn("ID", String.class, false, new DbColumnRef("id", "process_definition", "p")));
      addGroupColumn(createPredefinedColumn("Name", String.class, false, new DbColumnRef("name", "process_definition", "p")));
      addGroupColumn(createPredefinedColumn("Description", String.class, false, new DbColumnRef("description",
            "process_definition", "p")));
      addGroupColumn(createPredefinedColumn("OID", Long.class, false,
            new DbColumnRef("oid", "process_instance", "pi")));
      addGroupColumn(createPredefinedColumn("State", Integer.class, false,
            new DbColumnRef("state", "process_instance", "pi")));
      addGroupColumn(createPredefinedColumn("StartingUser",
            Long.class, false, new DbColumnRef("startingUser", "process_instance", "pi")));
      addGroupColumn(createPredefinedColumn("StartingActivityInstance", Long.class, false, new DbColumnRef("startingActivityInstance", "process_instance", "pi")));
      addGroupColumn(createPredefinedColumn("RootProcessInstance", Long.class, false, new DbColumnRef("rootProcessInstance", "process_instance", "pi")));
      addGroupColumn(createPredefinedColumn("StartTimestamp", Timestamp.class, false, new DbColumnRef("startTime", "process_instance", "pi")));
      addGroupColumn(createPredefinedColumn("EndTimestamp", Timestamp.class, false, new DbColumnRef("terminationTime", "process_instance", "pi")));
      // These two have no DbColumnRef because evaluateResultSet computes them from the start and
      // termination times.
      addGroupColumn(createPredefinedColumn("ProcessDuration", Long.class, true));
      addGroupColumn(createPredefinedColumn("ProcessWorktime", Long.class, true));
   }

   @Override
   public String getReportType()
   {
      return PROCESS_INSTANCE_REPORT_TYPE;
   }

   @Override
   public boolean canAddTotalActiveTimeColumn()
   {
      return true;
   }

   @Override
   public boolean isAddingTotalActiveTimeColumn()
   {
      // The option has no flag of its own: it is on exactly while the column array exists.
      return activeTimeColumns != null;
   }

   /**
    * Adds or removes the predefined columns for the four active time values that getQueryString
    * selects with this option: the instance's total active time, and the active time, start and
    * end of a sub-process instance.
    */
   @Override
   public void setAddingTotalActiveTimeColumn(boolean addTotalActiveTimeColumn)
   {
      // Both branches are guarded, so a repeated call with the same value does nothing and the
      // columns are never added or removed twice.
      if (addTotalActiveTimeColumn && activeTimeColumns == null)
      {
         activeTimeColumns = new GroupColumn[] {
               createPredefinedColumn("TotalActiveTime", Long.class, true),
               createPredefinedColumn("SubProcessTotalActiveTime", Long.class, true),
               createPredefinedColumn("SubProcessStartTimestamp", Timestamp.class, false),
               createPredefinedColumn("SubProcessEndTimestamp", Timestamp.class, false)};
         for (int n = 0; n < activeTimeColumns.length; n++)
         {
            addGroupColumn(activeTimeColumns[n]);
         }
      }
      else if ( !addTotalActiveTimeColumn && activeTimeColumns != null)
      {
         for (int n = 0; n < activeTimeColumns.length; n++)
         {
            removeGroupColumn(activeTimeColumns[n]);
         }
         // Clearing the array turns the option off. A later call with true then creates new column
         // objects.
         activeTimeColumns = null;
      }
   }

   @Override
   public List allowsUserDefinedDataColumns()
   {
      // A new list is built on each call, so a caller may change it without affecting the view.
      List classList = new ArrayList();
      classList.add(DataColumn.class);
      classList.add(EnumStructDataColumn.class);
      classList.add(StructDataDescriptor.class);
      classList.add(ForeignDataDescriptor.class);
      classList.add(PredefinedForeignDataDescriptor.class);
      classList.add(ModelPropertyColumn.class);
      classList.add(ActivityMetricsColumn.class);
      return classList;
   }

   /**
    * Maps each user-defined column to the 1-based result set index of its first value, walking the
    * columns as getQueryString selects them. An ActivityMetricsColumn maps to the indexes of its
    * from and to timestamps; without a from-activity, the process instance start is the from.
    */
   private Map getResultSetIndexes()
   {
      Map indexes = new HashMap();
      // With the option on, user-defined values start just after the sub-process termination time.
      // Without it, they start at the position the total active time would have taken.
      int index = isAddingTotalActiveTimeColumn()
            ? RS_COL_SUB_PI_TERMINATION_TIME + 1
            : RS_COL_PI_TOTAL_ACTIVE_TIME;

      // Maps each group column to the provider that lists it. Further down, this owning provider
      // is used in place of the column's own provider.
      Map columnProviderByColumn = new HashMap();
      for (Iterator i = getColumnProvider().iterator(); i.hasNext();)
      {
         ColumnProvider columnProvider = (ColumnProvider) i.next();
         for (Iterator j = columnProvider.getGroupColumns().iterator(); j.hasNext();)
         {
            columnProviderByColumn.put(j.next(), columnProvider);
         }
      }
      Set processedColumnProviders = new HashSet();
      for (Iterator i = new UserDefinedColumnsIterator(getGroupColumns().iterator()); i.hasNext();)
      {
         GroupColumn column = (GroupColumn) i.next();
         if (column instanceof IDataColumn)
         {
            // The column maps to the first of its consecutive values. evaluateResultSet reads that
            // index and the next two.
            indexes.put(column, new Integer(index));
            // A data column selects 4 values, or 3 when it is mapped to a data cluster.
            index += dataMapper.getSelectFragment((IDataColumn) column).split(",").length;
         }
         else if (column instanceof ActivityMetricsColumn)
         {
            // Example: at index 25 with a from-activity, the column maps to {25, 26} and index
            // becomes 27. Without one, it maps to {RS_COL_PI_START_TIME, 25} and index becomes 26.
            int fromIndex = RS_COL_PI_START_TIME;
            if (((ActivityMetricsColumn) column).getFromActivityID() != null)
            {
               fromIndex = index++;
            }
            indexes.put(column, new int[] {fromIndex, index++});
         }
         else if (column instanceof ForeignDataColumn)
         {
            ColumnProvider cp = ((ForeignDataColumn) column).getColumnProvider();
            // Only a provider not yet recorded is expanded. Later columns of an expanded
            // descriptor add no indexes.
            if ( !processedColumnProviders.contains(cp))
            {
               cp = (ColumnProvider) columnProviderByColumn.get(column);
               if (cp instanceof ForeignDataDescriptor)
               {
                  for (Iterator j = cp.getGroupColumns().iterator(); j.hasNext();)
                  {
                     // Each column of the descriptor takes the next index in order. A column whose
                     // owner is not a ForeignDataDescriptor gets no entry, and evaluateResultSet
                     // then leaves its cell null.
                     indexes.put(j.next(), new Integer(index++));
                  }
                  processedColumnProviders.add(cp);
               }
            }
         }
      }
      return indexes;
   }

   @Override
   public Object[][] evaluateResultSet(List deployedModels, ResultSet resultSet,
         Object[] parameterValues)
   {
      // exitInternal is reached only when the loop finishes. On an SQLException only the error is
      // logged.
      LogUtils.enterInternal(log, "evaluateResultSet()");
      // Stays true when no login data was set up by getQueryString, so every row is kept.
      boolean canFetchProcess = true;

      try
      {
         List rows = new ArrayList();
         // This list fixes the row width and the cell order, and user-defined cells are found by
         // their position n in it.
         List columns = getLeafColumnsUncumulated();
         Map indexes = getResultSetIndexes();

         while (resultSet.next())
         {
            // These three OIDs identify the row for the authorization check below.
            long modelOid = resultSet.getLong(RS_COL_P_MODEL);
            long processOid = resultSet.getLong(RS_COL_P_OID);
            long scopeProcessInstanceOid = resultSet.getLong(RS_COL_PI_SCOPE_PROCESS_INSTANCE);

            // canFetchProcess is set again for every row when login data is present, so a denied
            // row does not affect the next one.
            if (initLoginData)
            {
               authPredicate.accept(resultSet);
               authorizationContext.setProcessData(scopeProcessInstanceOid, processOid, modelOid);
               canFetchProcess = Authorization2.hasPermission(authorizationContext);
            }
            if ( !canFetchProcess)
            {
               continue;
            }

            long startTime = resultSet.getLong(RS_COL_PI_START_TIME);
            long terminationTime = resultSet.getLong(RS_COL_PI_TERMINATION_TIME);
            // A termination time of 0 means the instance is still running: its end stays null and
            // duration and worktime run up to now.
            long endTime = terminationTime == 0 ? System.currentTimeMillis() : terminationTime;
            // Integer division truncates: start 1767686400000 and end 1767708000000 give 21600
            // seconds, as the tests expect.
            Long processDuration = new Long((endTime - startTime) / 1000);
            Long processWorktime = new Long(worktimeCalculator.calculateWorktime(new Date(startTime),
                  new Date(endTime), null));

            // Both values must match their patterns, or the row is dropped before it is built.
            if ( !matchValueInSecondsToPattern(processDuration, getDurationPattern(parameterValues))
                  || !matchValueInSecondsToPattern(processWorktime, getWorktimePattern(parameterValues)))
            {
               continue;
            }

            Object[] row = new Object[columns.size()];
            row[0] = resultSet.getString(RS_COL_P_ID);
            row[1] = resultSet.getString(RS_COL_P_NAME);
            row[2] = resultSet.getString(RS_COL_P_DESCRIPTION);
            // Primitive getters return 0 for SQL NULL, so a missing starting activity instance
            // shows as 0L.
            row[3] = new Long(resultSet.getLong(RS_COL_PI_OID));
            row[4] = new Integer(resultSet.getInt(RS_COL_PI_STATE));
            row[5] = new Long(resultSet.getLong(RS_COL_PI_STARTING_USER));
            row[6] = new Long(resultSet.getLong(RS_COL_PI_STARTING_AI));
            row[7] = new Long(resultSet.getLong(RS_COL_PI_ROOT_PI));
            row[8] = new Timestamp(startTime);
            row[9] = terminationTime == 0 ? null : new Timestamp(terminationTime);
            row[10] = processDuration;
            row[11] = processWorktime;

            if (isAddingTotalActiveTimeColumn())
            {
               // Active times are summed in milliseconds and reported in seconds. The sub-process
               // values come from a left outer join and are null without a sub-process instance.
               row[columns.indexOf(activeTimeColumns[0])] = new Long(
                     resultSet.getLong(RS_COL_PI_TOTAL_ACTIVE_TIME) / 1000);
               // The other three sub-process cells are set only when this value is present.
               // Otherwise they stay null, as the new array left them.
               if (resultSet.getObject(RS_COL_SUB_PI_TOTAL_ACTIVE_TIME) != null)
               {
                  row[columns.indexOf(activeTimeColumns[1])] = new Long(
                        resultSet.getLong(RS_COL_SUB_PI_TOTAL_ACTIVE_TIME) / 1000);
                  row[columns.indexOf(activeTimeColumns[2])] = new Timestamp(
                        resultSet.getLong(RS_COL_SUB_PI_START_TIME));
                  // As with row[9], a termination time of 0 leaves the end cell null.
                  long subTerminationTime = resultSet.getLong(RS_COL_SUB_PI_TERMINATION_TIME);
                  row[columns.indexOf(activeTimeColumns[3])] = subTerminationTime == 0
                        ? null
                        : new Timestamp(subTerminationTime);
               }
            }

            for (int n = 0; n < columns.size(); n++)
            {
               Column column = (Column) columns.get(n);
               // Predefined cells, including the active time cells, were filled above.
               if (column.isPredefined())
               {
                  continue;
               }
               Object index = indexes.get(column);
               if (column instanceof IDataColumn)
               {
                  // determineValue receives three values read from consecutive positions starting
                  // at this index. Only the second element of its result goes into the cell.
                  int columnIndex = ((Integer) index).intValue();
                  // A SQL NULL type key is passed as -1, since getInt returns 0 for NULL.
                  Object[] values = DataColumn.determineValue(
                        resultSet.getObject(columnIndex) == null ? -1 : resultSet.getInt(columnIndex),
                        resultSet.getString(columnIndex + 1),
                        resultSet.getLong(columnIndex + 2));
                  row[n] = values[1];
               }
               else if (column instanceof ForeignDataColumn && index != null)
               {
                  // A foreign column with no index falls through every branch, so its cell stays
                  // null.
                  row[n] = SqlUtils.getColumnValue((ForeignDataColumn) column, resultSet,
                        ((Integer) index).intValue());
               }
               else if (column instanceof ActivityMetricsColumn)
               {
                  // The time from the from-event to the to-event, in seconds.
                  int[] fromTo = (int[]) index;
                  // Example: to 1767610800000 minus from 1767603600000 is 7200000 ms, which gives
                  // 7200 seconds.
                  row[n] = new Long((resultSet.getLong(fromTo[1]) - resultSet.getLong(fromTo[0])) / 1000);
               }
               else if (column instanceof ModelPropertyColumn)
               {
                  // The model is looked up by the same model OID, this time read with getInt, and
                  // the process definition by its ID. A missing attribute gives an empty string.
                  IModel model = findModelByOID(deployedModels, resultSet.getInt(RS_COL_P_MODEL));
                  IProcessDefinition processDefinition = model.findProcessDefinition(resultSet.getString(RS_COL_P_ID));
                  Object pdAttribute = processDefinition.getAttribute(
                        ((ModelPropertyColumn) column).getPropertyFullName());
                  row[n] = pdAttribute != null ? pdAttribute.toString() : ""; //$NON-NLS-1$
               }
               if (log.isDebugEnabled())
               {
                  // The level check avoids building the message string when debug logging is off.
                  log.debug("Adding user defined column " + n + " = " + row[n]);
               }
            }

            rows.add(row);
         }

         LogUtils.exitInternal(log, "evaluateResultSet()");
         return convertRowsToRowSet(rows);
      }
      catch (SQLException e)
      {
         // The SQLException is wrapped in an unchecked exception, so callers must catch
         // RuntimeException and look at its cause.
         log.error(e);
         throw new RuntimeException(e);
      }
   }
}

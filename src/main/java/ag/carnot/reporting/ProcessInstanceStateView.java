/*
 * Defines the process-state report: its parameters, its predefined columns and the evaluation that
 * turns a query result into cumulated rows. evaluateResultSet reads each result row, may check the
 * caller's permission for that process instance, and builds an uncumulated row in the column order
 * set by createDefaultFields. It keeps the row only if the instance's duration and worktime match
 * the requested patterns, then passes kept rows in batches of 1000 to a
 * ProcessInstanceStateCumulationAspect. The aspect's rows, one per interval and group, become the
 * returned row set. Column order, row indexes and the aspect's reads must stay in step.
 */
package ag.carnot.reporting;

import ag.carnot.reporting.utils.ColumnName;
import ag.carnot.reporting.utils.IColumnName;
import ag.carnot.workflow.model.IModel;
import ag.carnot.workflow.model.IProcessDefinition;
import ag.carnot.workflow.query.ProcessInstanceQuery;
import ag.carnot.workflow.runtime.QueryService;
import ag.carnot.workflow.runtime.utils.Authorization2;
import ag.carnot.workflow.runtime.utils.AuthorizationContext;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class ProcessInstanceStateView extends AbstractProcessInstanceView
{
   private static Logger log = LogUtils.getLogger(ProcessInstanceStateView.class);
   
   /**
    * Registers the report parameters with their types and default values. Each of the four filter
    * parameters is tied to a column name, and the rest are given null in that position.
    */
   public ProcessInstanceStateView()
   {
      super("ProcessState");
      
      IColumnName pId = new ColumnName("id", "p");
      IColumnName pName = new ColumnName("name", "p");
      IColumnName piOid = new ColumnName("oid", "pi");
      
      addParameter("ProcessID", String.class, false, Parameter.STRING_DEFAULT_VALUE, pId.getQualifiedName()); //$NON-NLS-1$
      addParameter("ProcessName", String.class, false, Parameter.STRING_DEFAULT_VALUE, pName.getQualifiedName()); //$NON-NLS-1$
      addParameter("ProcessInstanceOID", Long.class, false, Parameter.STRING_DEFAULT_VALUE, piOid.getQualifiedName()); //$NON-NLS-1$
      addParameter("ProcessInstanceState", Integer.class, false, Parameter.STRING_DEFAULT_VALUE, "pi.state");
      View.ReportingTimestampRange timestampRange = new View.ReportingTimestampRange();
      
      // The start and end dates default to the bounds of a fresh ReportingTimestampRange, passed
      // as their string forms.
      addParameter("StartDate", Timestamp.class, false, timestampRange.getSqlStartTimestamp().toString(), null); //$NON-NLS-1$
      addParameter("EndDate", Timestamp.class, false, timestampRange.getSqlEndTimestamp().toString(), null); //$NON-NLS-1$
      // Duration and worktime have no column reference. evaluateResultSet matches them in Java
      // against the computed values in seconds.
      addParameter("ProcessDuration", Long.class, false, Parameter.STRING_DEFAULT_VALUE, null); //$NON-NLS-1$
      addParameter("ProcessWorktime", Long.class, false, Parameter.STRING_DEFAULT_VALUE, null); //$NON-NLS-1$
      // The interval-ends mode defaults to "true", so by default the cumulative counts describe
      // each interval's upper bound.
      addParameter("UseIntervalEnds", Boolean.class, false, "true", null);
      addParameter("UseOuterJoins", Boolean.class, false, "false", null);
   }
   
   /**
    * Uncumulated rows get ID, Name, Description, OID, State, StartingUser,
    * StartingActivityInstance, RootProcessInstance, StartTimestamp, EndTimestamp at indexes 0 to
    * 9. Cumulated rows get ID, Name, Description, IntervalTimestamp and the four counts at 0 to 7.
    * The aspect reads the state at 4, the start at 8 and the end at 9, so reordering these calls
    * breaks both evaluateResultSet and the cumulation.
    */
   @Override
   protected void createDefaultFields()
   {
      // Order of the predefined fields is important to get either the uncumulated or the cumulated evaluateResultSet etc. implementations working correctly !!!

      // additional predefined fields (no user defined!, uncumulated part)
      addGroupColumn(createPredefinedColumn("ID", String.class, false, new DbColumnRef("id", "process_definition", "p")));
      addGroupColumn(createPredefinedColumn("Name", String.class, false, new DbColumnRef("name", "process_definition", "p")));
      addGroupColumn(createPredefinedColumn("Description", String.class, false, new DbColumnRef("description",
            "process_definition", "p")));

      
      // additional predefined fields (no user defined!, cumulated part)
      // first field of cumulated predefined fields must not held a database column!
      addGroupColumnCumulated(new GroupColumn(this, "IntervalTimestamp",
            Timestamp.class, true, false));

      // These four count columns receive the aspect's completed, completed-in-interval, started
      // and started-in-interval counts, in that order.
      addGroupColumnCumulated(new GroupColumn(this, "CompletedProcesses", Integer.class));
      addGroupColumnCumulated(new GroupColumn(this, "ProcessesCompletedInInterval", Integer.class));
      addGroupColumnCumulated(new GroupColumn(this, "ActiveProcesses", Integer.class));
      addGroupColumnCumulated(new GroupColumn(this, "ProcessesStartedInInterval", Integer.class));
      

      // common predefined fields... must fit in number and in order
      addGroupColumn(createPredefinedColumn("OID", Long.class, false,
            new DbColumnRef("oid", "process_instance", "pi")));
      
      addGroupColumnUncumulated(createPredefinedColumn("State", Integer.class, false,
            new DbColumnRef("state", "process_instance", "pi")));

      addGroupColumnUncumulated(createPredefinedColumn("StartingUser",
            Long.class, false, new DbColumnRef("startingUser", "process_instance", "pi")));
      
      addGroupColumnUncumulated(createPredefinedColumn("StartingActivityInstance", Long.class, false, new DbColumnRef("startingActivityInstance", "process_instance", "pi")));
      addGroupColumnUncumulated(createPredefinedColumn("RootProcessInstance", Long.class, false, new DbColumnRef("rootProcessInstance", "process_instance", "pi")));

      // The start and end timestamps end up at uncumulated indexes 8 and 9. The aspect takes a
      // process's start and end times from there.
      addGroupColumnUncumulated(createPredefinedColumn("StartTimestamp", Timestamp.class, false, new DbColumnRef("startTime", "process_instance", "pi")));
      addGroupColumnUncumulated(createPredefinedColumn("EndTimestamp", Timestamp.class, false, new DbColumnRef("terminationTime", "process_instance", "pi")));
      
      // cumulation is mandatory
      setCumulated(true);
   }
   
   /**
    * @see ag.carnot.reporting.View#getReportType()
    */
   @Override
   public String getReportType()
   {
      return "ProcessState";
   }
   
   /**
    * @see ag.carnot.reporting.View#canBeCumulated()
    */
   @Override
   public boolean canBeCumulated()
   {
      return true;
   }
   
   /**
    * @see ag.carnot.reporting.View#mustBeCumulated()
    */
   @Override
   public boolean mustBeCumulated()
   {
      // Together with setCumulated(true) in createDefaultFields, this makes the report always
      // cumulated. evaluateResultSet only ever returns rows built by the aspect.
      return true;
   }
   
   /**
    * These are the user column kinds this report accepts. evaluateResultSet reads values for data,
    * foreign data and model property columns after the ten predefined ones.
    */
   @Override
   public List allowsUserDefinedDataColumns()
   {
      List classList = new ArrayList();
      classList.add(DataColumn.class);
      classList.add(StructDataDescriptor.class);
      classList.add(ForeignDataDescriptor.class);
      classList.add(ModelPropertyColumn.class);
      return classList;
   }

   @Override
   public Object[][] evaluateResultSet(List deployedModels, ResultSet resultSet,
         Object[] parameterValues)
   {
      LogUtils.enterInternal(log, "evaluateResultSet()");
      // When this is false, canFetchProcess stays true and no permission check runs for any row.
      boolean initLoginData = initLoginData();
      boolean canFetchProcess = true;

      try
      {
         long startTime = getStartTimestamp(parameterValues);

         long endTime = getEndTimestamp(parameterValues);

         boolean useIntervalEnds=useIntervalEnds(parameterValues);
         
         List rows = new ArrayList();
         
         // One aspect serves the whole result set. Each processRows call adds to the counts it
         // already holds for an interval and group, so the batches sum up.
         ICumulationAspect cumulationAspect = new ProcessInstanceStateCumulationAspect(this, startTime, endTime, useIntervalEnds);
         while (resultSet.next())
         {
            long modelOid = resultSet.getLong(RS_COL_P_MODEL);
            long processOid = resultSet.getLong(RS_COL_P_OID);
            long scopeProcessInstanceOid = resultSet.getLong(RS_COL_PI_SCOPE_PROCESS_INSTANCE);

            if (initLoginData)
            {
               // A fresh authorization context is built for each row and filled with that row's
               // scope process instance, process and model. The permission result decides whether
               // the row is used at all.
               AuthorizationContext authorizationContext =
 AuthorizationContext.create(QueryService.class,
                     "getAllProcessInstances", new Class[] {ProcessInstanceQuery.class}); //$NON-NLS-1$

               authorizationContext.setProcessData(scopeProcessInstanceOid,processOid,modelOid);
               
               canFetchProcess =Authorization2.hasPermission(
                     authorizationContext);
            }

            if (canFetchProcess)
            {
               // this row has the same order of fields as ProcessInstanceStateView.getLeafColumnsUncumulated()
               Object[] row = new Object[getLeafColumnsUncumulated().size()];
   
               // [0] process id
               row[0] = resultSet.getString(RS_COL_P_ID);
   
               // [1] process name
               row[1] = resultSet.getString(RS_COL_P_NAME);
   
               // [2] process description
               row[2] = resultSet.getString(RS_COL_P_DESCRIPTION);
   
               // [3] process instance oid
               row[3] = new Long(resultSet.getLong(RS_COL_PI_OID));
   
               // [4] process instance state
               row[4] = new Integer(resultSet.getInt(RS_COL_PI_STATE));
               
               // [5] process instance starting user
               row[5] = new Long(resultSet.getLong(RS_COL_PI_STARTING_USER));
               
               // [6] process instance starting activity instance
               row[6] = new Long(resultSet.getLong(RS_COL_PI_STARTING_AI));
               
               // [7] process instance root process instance
               row[7] = new Long(resultSet.getLong(RS_COL_PI_ROOT_PI));
               
               // [8] process instance start time
               row[8] = new Timestamp(resultSet.getLong(RS_COL_PI_START_TIME));
               
               // Both values are in whole seconds and are used only by the pattern match below.
               Long processDuration;
               Long processWorktime;
               
               
               // A termination time of 0 marks an instance with no end yet. Its end slot stays
               // null, so the cumulants treat it as not ended, and its duration and worktime run
               // up to the current time.
               if (resultSet.getLong(RS_COL_PI_TERMINATION_TIME) == 0)
               {
                  // [9] process instance termination time
                  row[9] = null;
                  
                  processDuration = new Long((System.currentTimeMillis() - resultSet.getLong(RS_COL_PI_START_TIME)) / 1000);
                  
                  processWorktime = new Long(worktimeCalculator.calculateWorktime(new Date(resultSet.getLong(RS_COL_PI_START_TIME)),
                        new Date(System.currentTimeMillis()), null));
               }
               else
               {
                  // [9] process instance termination time
                  row[9] = new Timestamp(resultSet.getLong(RS_COL_PI_TERMINATION_TIME));
                  
                  // Example: start 10,000 ms and termination 70,500 ms give (70,500 - 10,000) /
                  // 1000 = 60 seconds, with the remainder cut off.
                  processDuration = new Long((resultSet.getLong(RS_COL_PI_TERMINATION_TIME) - resultSet.getLong(RS_COL_PI_START_TIME)) / 1000);
                  
                  processWorktime = new Long(worktimeCalculator.calculateWorktime(new Date(resultSet.getLong(RS_COL_PI_START_TIME)),
                        new Date(resultSet.getLong(RS_COL_PI_TERMINATION_TIME)), null));
               }
   
               // Only rows whose duration and worktime both match their patterns are collected.
               // All other rows are dropped before cumulation.
               if (matchValueInSecondsToPattern(processDuration, getDurationPattern(parameterValues))
                     && matchValueInSecondsToPattern(processWorktime, getWorktimePattern(parameterValues)))
               {
                  // Each data or struct data column takes as many result columns as its select
                  // fragment (4, or 3 in a data cluster), a foreign data column one, and a model
                  // property column none.
                  int columnIndex = 14;
                  
                  // User-defined values go into leaf indexes starting at 10, right after the ten
                  // predefined uncumulated fields. columnIndex walks the result set columns
                  // separately, starting at 14.
                  for (int n = 10; n < 10 + getUserDefinedColumnsCount(); ++n)
                  {
                     Column column =  (Column)getLeafColumnsUncumulated().get(n);
                     
                     if (column instanceof IDataColumn)
                     {
                        // The three consecutive result columns are passed as an int (with SQL null
                        // turned into -1), a string and a long. Only element 1 of the decoded
                        // value is stored in the row.
                        Object[] values = DataColumn.determineValue(
                              resultSet.getObject(columnIndex) == null ? -1 : resultSet.getInt(columnIndex), 
                              resultSet.getString(columnIndex + 1), 
                              resultSet.getLong(columnIndex + 2)
                              );
                        
                        row[n] = values[1];

                        // columnIndex advances by the number of comma-separated parts in the
                        // column's select fragment. Example: a four-part fragment starting at 14
                        // puts the next user column at 18.
                        columnIndex += dataMapper.getSelectFragment((IDataColumn) column).split(",").length;
                     }
                     else if (column instanceof ForeignDataColumn)
                     {
                        ForeignDataColumn foreignDataColumn = (ForeignDataColumn)column;
                        row[n] = SqlUtils.getColumnValue(foreignDataColumn, resultSet, columnIndex);
                        columnIndex++;
                     }
                     // model level data
                     else if (column instanceof ModelPropertyColumn)
                     {
                        ModelPropertyColumn modelPropertyColumn = (ModelPropertyColumn) column;
                        // A model property value comes from the deployed model of this row and
                        // that model's process definition with the row's process ID, not from the
                        // result set. That is why columnIndex is not advanced for it.
                        IModel model = findModelByOID(deployedModels, resultSet.getInt(RS_COL_P_MODEL));
                        IProcessDefinition processDefinition = model.findProcessDefinition(resultSet.getString(RS_COL_P_ID));

                        Object pdAttribute = processDefinition.getAttribute(modelPropertyColumn.getPropertyFullName());
                        if (pdAttribute != null)
                        {
                           // may be of other than string type?!
                           row[n] = pdAttribute.toString();
                        }
                        else
                        {
                           // A missing attribute becomes an empty string rather than null.
                           row[n] = ""; //$NON-NLS-1$
                        }
                     }
                     if (log.isDebugEnabled())
                     {
                        log.debug("Adding user defined column " + n + " = " + row[n] + " retrieval column index " + columnIndex);
                     }
                  }
                  
                  rows.add(row);

                  // Every 1000 kept rows go to the aspect and a new list is started, so at most
                  // 1000 uncumulated rows are held at a time.
                  if (1000 == rows.size())
                  {
                     if (log.isDebugEnabled())
                     {
                        log.debug(rows.size() + " uncumulated rows collected.");
                     }
                     cumulationAspect.processRows(rows);
                     
                     rows = new ArrayList();
                  }
               }
            }
         }
         
         // This passes the last, partial batch. It is skipped when empty, so an empty result set
         // never calls processRows, and the aspect has no intervals to report.
         if (0 != rows.size())
         {
            if (log.isDebugEnabled())
            {
               log.debug(rows.size() + " uncumulated rows collected.");
            }
            
            cumulationAspect.processRows(rows);
         }
         LogUtils.exitInternal(log, "evaluateResultSet()");
         // The returned rows are the cumulated ones, one per interval and group. The uncumulated
         // rows are never returned.
         return convertRowsToRowSet(cumulationAspect.getCumulatedRows());
      } 
      catch (SQLException e)
      {
         // SQL failures are logged and rethrown unchecked, and exitInternal is not reached on this
         // path.
         log.error(e);
         throw new RuntimeException(e);
      }
   }
}

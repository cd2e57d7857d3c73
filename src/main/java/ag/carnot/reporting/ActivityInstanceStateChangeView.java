/*
 * Builds a report of activity instances with figures taken from their state-change history.
 * getQueryString joins activity, process definition, activity instance, history and process
 * instance rows whose instance start time lies in the date range, ordered by instance oid and then
 * by history start, so each instance's history rows arrive together. evaluateResultSet walks these
 * rows, checks permission per row, and fills one output row per instance from the instance
 * columns. It also sums durations and counts from the history into an AiHistoryContext. When the
 * oid changes or the rows end, finalizeAiHistory adds the instance's completion or abortion and
 * emits the row, either into the result list or into a cumulation aspect when the view is
 * cumulated.
 */
package ag.carnot.reporting;

import ag.carnot.base.StringUtils;
import ag.carnot.db.jdbc.DBDescriptor;
import ag.carnot.reporting.utils.ColumnName;
import ag.carnot.reporting.utils.DbUtils;
import ag.carnot.reporting.utils.IColumnName;
import ag.carnot.reporting.utils.ViewUtils;
import ag.carnot.workflow.query.ActivityInstanceQuery;
import ag.carnot.workflow.runtime.QueryService;
import ag.carnot.workflow.runtime.utils.Authorization2;
import ag.carnot.workflow.runtime.utils.AuthorizationContext;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class ActivityInstanceStateChangeView extends View
{
   /**
    * The RS_COL_* values are 1-based JDBC indexes into the select list built in getQueryString.
    * Reordering that list requires renumbering these. Columns 20, scopeProcessInstance, and 21,
    * currentDepartment, are read by number in evaluateResultSet.
    */
   private static final int RS_COL_A_MODEL = 1;
   
   private static final int RS_COL_A_ID = 2;
   
   /**
    * Name is column 4 and oid column 3 because the select list places the activity oid before its
    * name.
    */
   private static final int RS_COL_A_NAME = 4;

   private static final int RS_COL_A_OID = 3;
   
   private static final int RS_COL_A_DESCRIPTION = 5;

   private static final int RS_COL_P_ID = 6;
   
   private static final int RS_COL_P_NAME = 7;

   private static final int RS_COL_P_DESCRIPTION = 8;
   
   private static final int RS_COL_AI_OID = 9;
  
   private static final int RS_COL_AI_STATE = 10;
   
   private static final int RS_COL_AI_CURRENT_PERFORMER = 11;
   
   private static final int RS_COL_AI_CURRENT_USER_PERFORMER = 12;
   
   private static final int RS_COL_AI_PERFORMED_BY = 13;
   
   private static final int RS_COL_PI_OID = 14;
   
   private static final int RS_COL_AI_START_TIME = 15;
   
   private static final int RS_COL_AI_LAST_MODIFICATION_TIME = 16;
   
   private static final int RS_COL_AIH_STATE = 17;
   
   private static final int RS_COL_AIH_FROM = 18;
   
   private static final int RS_COL_AIH_UNTIL = 19;
   
   private static Logger log = LogUtils.getLogger(ActivityInstanceStateChangeView.class);
   
   /**
    * Accumulator for one activity instance at a time; an oid of 0 means no instance is being
    * tracked, so isInitialized reports false for it.
    */
   private static class AiHistoryContext
   {
      public long currentAiOid;
      public int currentAiState;
      
      public int totalStateChangeCount;
      public int activationCount;
      public int suspendCount;
      public int interruptionCount;
      public int completionCount;
      public int abortionCount;
      
      /**
       * Times are whole seconds, summed per history interval.
       */
      public long totalActiveTime;
      public long totalSuspendedTime;
      public long totalInterruptedTime;

      public AiHistoryContext()
      {
         reset();
      }
            
      public void initialize(long aiOid, int aiState)
      {
         this.currentAiOid = aiOid;
         this.currentAiState = aiState;
      }
      
      public boolean isInitialized()
      {
         if (0L != currentAiOid)
         {
            return true;
         }
         return false;
      }
      
      public void reset()
      {
         // Clearing the oid to 0 is what marks the context as free for the next instance.
         this.currentAiOid = 0L;
         this.currentAiState = 0;
         this.totalStateChangeCount = 0;
         this.activationCount = 0;
         this.suspendCount = 0;
         this.interruptionCount = 0;
         this.completionCount = 0;
         this.abortionCount = 0;
         this.totalActiveTime = 0L;
         this.totalSuspendedTime = 0L;
         this.totalInterruptedTime = 0L;
      }
   };
   
   /**
    * StartDate and EndDate are the seventh and eighth parameters registered here; getQueryString
    * and evaluateResultSet read the dates from parameter positions 6 and 7 as strings.
    */
   public ActivityInstanceStateChangeView()
   {
      super("ActivityInstanceStateChange");
      
      IColumnName pId = new ColumnName("id", "pd");
      IColumnName piOid = new ColumnName("oid", "pi");
      IColumnName piState = new ColumnName("state", "pi");

      IColumnName aId = new ColumnName("id", "ad");
      IColumnName aiOid = new ColumnName("oid", "ai");
      IColumnName aiState = new ColumnName("state", "ai");

      addParameter("ProcessDefinitionID", String.class, false, Parameter.STRING_DEFAULT_VALUE, pId.getQualifiedName());
      addParameter("ProcessInstanceOID", Long.class, false, Parameter.STRING_DEFAULT_VALUE, piOid.getQualifiedName());
      addParameter("ProcessInstanceState", Integer.class, false, "2", piState.getQualifiedName());
      addParameter("ActivityID", String.class, false, Parameter.STRING_DEFAULT_VALUE, aId.getQualifiedName());
      addParameter("ActivityInstanceOID", Long.class, false, Parameter.STRING_DEFAULT_VALUE, aiOid.getQualifiedName());
      // The activity state filter defaults to "2", the code that getStateString renders as
      // completed.
      addParameter("ActivityInstanceState", Integer.class, false, "2", aiState.getQualifiedName());
      
      // Default start and end dates come from the range's SQL timestamps in their string form, the
      // same form later expanded to whole days.
      View.ReportingTimestampRange timestampRange = new View.ReportingTimestampRange();
      addParameter("StartDate", Timestamp.class, false, timestampRange.getSqlStartTimestamp().toString(), null);
      addParameter("EndDate", Timestamp.class, false, timestampRange.getSqlEndTimestamp().toString(), null);
   }

   /**
    * In the uncumulated layout the leaf fields fall at positions 0 to 23 in this order, matching
    * the row indexes written in evaluateResultSet and finalizeAiHistory; for example, OID is 6,
    * StartTimestamp 12, ActiveTime 15 and AbortionCount 23.
    */
   protected void createDefaultFields()
   {
      addGroupColumn(createPredefinedColumn("ID", String.class, false, new DbColumnRef("id", "activity", "a")));
      addGroupColumn(createPredefinedColumn("Name", String.class, false, new DbColumnRef("name", "activity", "a")));
      addGroupColumn(createPredefinedColumn("Description", String.class, false, new DbColumnRef("description", "activity", "a")));
      addGroupColumn(createPredefinedColumn("ProcessID", String.class, false, new DbColumnRef("id", "process_definition", "p")));
      addGroupColumn(createPredefinedColumn("ProcessName", String.class, false, new DbColumnRef("name", "process_definition", "p")));
      addGroupColumn(createPredefinedColumn("ProcessDescription", String.class, false, new DbColumnRef("description", "process_definition", "p")));

      // IntervalTimestamp and Volume follow the six definition columns, in line with the cumulated
      // indexes 6 and 7.
      addGroupColumnCumulated(new GroupColumn(this, "IntervalTimestamp", Timestamp.class, true, false));
      addGroupColumnCumulated(new GroupColumn(this, "Volume", Integer.class, true, false));
            
      addGroupColumnUncumulated(createPredefinedColumn("OID", Long.class, false, new DbColumnRef("oid", "activity_instance", "ai")));
      addGroupColumnUncumulated(createPredefinedColumn("State", String.class, false, new DbColumnRef("state", "activity_instance", "ai")));
      addGroupColumnUncumulated(createPredefinedColumn("ProcessInstanceOID", Long.class, false, new DbColumnRef("processInstance", "activity_instance", "ai")));
      addGroupColumnUncumulated(createPredefinedColumn("CurrentPerformerOID", Long.class, false, new DbColumnRef("currentPerformer", "activity_instance", "ai")));
      addGroupColumnUncumulated(createPredefinedColumn("CurrentUserPerformerOID", Long.class, false, new DbColumnRef("currentUserPerformer", "activity_instance", "ai")));
      addGroupColumnUncumulated(createPredefinedColumn("PerformedByOID", Long.class, false, new DbColumnRef("performedBy", "activity_instance", "ai")));
      addGroupColumnUncumulated(createPredefinedColumn("StartTimestamp", Timestamp.class, false, new DbColumnRef("startTime", "activity_instance", "ai")));
      addGroupColumnUncumulated(createPredefinedColumn("EndTimestamp", Timestamp.class, false, new DbColumnRef("lastModificationTime", "activity_instance", "ai")));
      
      // These ten columns are predefined and cumulatable and have no database reference; their
      // values are computed from the instance and history rows.
      addGroupColumn(new GroupColumn(this, "TotalActivityDuration", Long.class, true, true));
      addGroupColumn(new GroupColumn(this, "ActiveTime", Long.class, true, true));
      addGroupColumn(new GroupColumn(this, "SuspendedTime", Long.class, true, true));
      addGroupColumn(new GroupColumn(this, "InterruptedTime", Long.class, true, true));
      addGroupColumn(new GroupColumn(this, "TotalStateChangesCount", Integer.class, true, true));
      addGroupColumn(new GroupColumn(this, "ActivationCount", Integer.class, true, true));
      addGroupColumn(new GroupColumn(this, "SuspendCount", Integer.class, true, true));
      addGroupColumn(new GroupColumn(this, "InterruptionCount", Integer.class, true, true));
      addGroupColumn(new GroupColumn(this, "CompletionCount", Integer.class, true, true));
      addGroupColumn(new GroupColumn(this, "AbortionCount", Integer.class, true, true));
      
   }   

   protected int getUncumulatedTimestampColumnIndex()
   {
      // 12 is StartTimestamp in the uncumulated layout.
      return 12;
   }   
   
   protected int getCumulatedTimestampColumnIndex()
   {
      // 6 is IntervalTimestamp, right after the six definition columns.
      return 6;
   }

   protected int getCumulatedVolumeColumnIndex()
   {
      // 7 is Volume, following IntervalTimestamp.
      return 7;
   }   

   public String getReportType()
   {
      return "ActivityInstance";
   }
   
   public boolean canBeCumulated()
   {
      return true;
   }   
   
   public String getQueryString(Object[] parameters)
   {
      DBDescriptor dbDescriptor = DbUtils.getCurrentDbDescriptor();
      
      // The order here must match the RS_COL_* indexes and the literals 20 and 21 used for
      // scopeProcessInstance and currentDepartment.
      String selectList = DbUtils.getColumnList(dbDescriptor, new IColumnName[] {
            new ColumnName("model", "ad"),
            new ColumnName("id", "ad"),
            new ColumnName("oid", "ad"),
            new ColumnName("name", "ad"),
            new ColumnName("description", "ad"),
            new ColumnName("id", "pd"),
            new ColumnName("name", "pd"),
            new ColumnName("description", "pd"),
            new ColumnName("oid", "ai"),
            new ColumnName("state", "ai"),
            new ColumnName("currentPerformer", "ai"),
            new ColumnName("currentUserPerformer", "ai"),
            new ColumnName("performedBy", "ai"),
            new ColumnName("oid", "pi"),
            new ColumnName("startTime", "ai"),
            new ColumnName("lastModificationTime", "ai"),
            new ColumnName("state", "aih"),
            new ColumnName("fromTimestamp", "aih"),
            new ColumnName("untilTimestamp", "aih"),
            new ColumnName("scopeProcessInstance", "pi"),
            new ColumnName("currentDepartment", "ai"), });
      
      // 500 is only the starting capacity; the buffer grows as needed.
      StringBuffer buffer = new StringBuffer(500);
      
      buffer.append("select ").append(selectList);
      // The activity table is aliased ad and limited to the current partition.
      buffer.append(" from ").append(getCurrentPartitionSqlFragment(getQualifiedTableName("activity"),
            "ad"));
      
      String onFrag1 = DbUtils.getColumnList(dbDescriptor, new IColumnName[] {
            new ColumnName("processDefinition", "ad"),
            new ColumnName("oid", "pd") }, " = ");
      String onFrag2 = DbUtils.getColumnList(dbDescriptor, new IColumnName[] {
            new ColumnName("model", "ad"),
            new ColumnName("model", "pd") }, " = ");
      // Process definitions join on both the definition key and the model column, so rows from
      // different models are not mixed.
      buffer.append(" inner join ").append(getQualifiedTableName("process_definition"))
            .append(' ').append("pd")
            .append(DbUtils.getAndOnFragment(onFrag1, onFrag2));

      onFrag1 = DbUtils.getColumnList(dbDescriptor, new IColumnName[] {
            new ColumnName("oid", "ad"),
            new ColumnName("activity", "ai") }, " = ");

      onFrag2 = DbUtils.getColumnList(dbDescriptor, new IColumnName[] {
            new ColumnName("model", "ad"),
            new ColumnName("model", "ai") }, " = ");
      buffer.append(" inner join ").append(getQualifiedTableName("activity_instance"))
            .append(' ').append("ai")
            .append(DbUtils.getAndOnFragment(onFrag1, onFrag2));

      onFrag1 = DbUtils.getColumnList(dbDescriptor, new IColumnName[] {
            new ColumnName("oid", "ai"),
            new ColumnName("activityInstance", "aih") }, " = ");

      // History is inner-joined on the instance oid, so an instance with no history row is dropped
      // and never appears in the report.
      buffer.append(" inner join ").append(getQualifiedTableName("act_inst_history"))
            .append(' ').append("aih")
            .append(DbUtils.getOnFragment(onFrag1));

      onFrag1 = DbUtils.getColumnList(dbDescriptor, new IColumnName[] {
            new ColumnName("oid", "pd"),
            new ColumnName("processDefinition", "pi") }, " = ");
      onFrag2 = DbUtils.getColumnList(dbDescriptor, new IColumnName[] {
            new ColumnName("model", "pd"),
            new ColumnName("model", "pi") }, " = ");
      String onFrag3 = DbUtils.getColumnList(dbDescriptor, new IColumnName[] {
            new ColumnName("processInstance", "ai"),
            new ColumnName("oid", "pi") }, " = ");
      // Process instances must match the definition key, the model and the activity instance's
      // processInstance column.
      buffer.append(" inner join ").append(getQualifiedTableName("process_instance"))
            .append(' ').append("pi")
            .append(DbUtils.getAndOnFragment(onFrag1, onFrag2, onFrag3));
      
      buffer.append(" where ");
      // Only the activity instance start time is filtered, so every history row of an instance
      // started in the range is read even if it lies outside the range. The dates are widened to
      // the start of the first day and the end of the last day and compared as millisecond values,
      // making both days inclusive.
      String startTime = aiField("startTime");
      buffer.append(' ').append(startTime).append(" >= ")
         .append(Timestamp.valueOf(ViewUtils.expandToBeginOfDay((String)parameters[6])).getTime());
      buffer.append(" and ").append(startTime).append(" <= ")
         .append(Timestamp.valueOf(ViewUtils.expandToEndOfDay((String)parameters[7])).getTime());
                  
      String parameterFilters = getParameterFilters(parameters);
      if (!StringUtils.isEmpty(parameterFilters))
      {
         buffer.append(parameterFilters);
      }
      
      // Ordering by instance oid keeps each instance's history rows together, as evaluateResultSet
      // requires; fromTimestamp puts them in time order.
      if (isCumulated())
      {
         buffer.append(" ORDER BY ai.oid, " + aihField("fromTimestamp"));
      }
      else
      {
         buffer.append(" ORDER BY ai.oid, " + aihField("fromTimestamp"));
      }
      
      return buffer.toString();
   }
   
   public Object[][] evaluateResultSet(List deployedModels,
         ResultSet resultSet, Object[] parameterValues)
   {
      LogUtils.enterInternal(log, "evaluateResultSet()");

      // If login data is not initialised, canFetchActivity stays true and every row is kept.
      boolean initLoginData = initLoginData();
      boolean canFetchActivity = true;

      try
      {
         // The same whole-day widening as in the query gives the window passed to the cumulation
         // aspect.
         long startTime = Timestamp.valueOf(ViewUtils.expandToBeginOfDay((String) parameterValues[6])).getTime();
         long endTime = Timestamp.valueOf(ViewUtils.expandToEndOfDay((String) parameterValues[7])).getTime();

         List rows = new ArrayList();
         ICumulationAspect cumulationAspect = null;
         if (isCumulated())
         {
            cumulationAspect = new CumulationAspect(this, startTime, endTime);
         }

         AiHistoryContext context = new AiHistoryContext();

         Object[] row = null;
         while (resultSet.next())
         {
            long modelOid = resultSet.getLong(RS_COL_A_MODEL);
            long activityRtOid = resultSet.getLong(RS_COL_A_OID);
            long currentPerformer = resultSet.getLong(RS_COL_AI_CURRENT_PERFORMER);
            long currentUserPerformer = resultSet.getLong(RS_COL_AI_CURRENT_USER_PERFORMER);
            long department = resultSet.getLong(21);
            long scopeProcessInstanceOid = resultSet.getLong(20);
            
            // Check authorization for every row of the history
            if(initLoginData)
            {
               // Permission is checked for each history row with the row's scope process instance,
               // activity, model, performers and department; a denied row is skipped, and its
               // history adds nothing to the figures.
               AuthorizationContext authorizationContext = AuthorizationContext.create(QueryService.class, "getAllActivityInstances",
                     new Class[] { ActivityInstanceQuery.class });
               authorizationContext.setActivityDataWithScopePi(scopeProcessInstanceOid, activityRtOid, modelOid,
                     currentPerformer, currentUserPerformer, department);
               canFetchActivity = Authorization2.hasPermission(authorizationContext);
            }
            
            if(canFetchActivity)
            {
               
               // A new oid means the previous instance's rows are complete, so it is finalized
               // before the context is reused; this depends on the query's ordering by oid.
               if (context.isInitialized() && context.currentAiOid != resultSet.getLong(RS_COL_AI_OID))
               {
                  finalizeAiHistory(context, row, rows, cumulationAspect);
                  context.reset();
               }
               
               if (!context.isInitialized())
               {
                  // One output row is allocated per instance and reused for all its history rows,
                  // so the instance columns below are rewritten with the same values each time.
                  row = new Object[getLeafFields().size()];
                  context.initialize(resultSet.getLong(RS_COL_AI_OID), resultSet.getInt(RS_COL_AI_STATE));
               }
               
               row[0] = resultSet.getString(RS_COL_A_ID);
               row[1] = resultSet.getString(RS_COL_A_NAME);
               row[2] = resultSet.getString(RS_COL_A_DESCRIPTION);
               row[3] = resultSet.getString(RS_COL_P_ID);
               row[4] = resultSet.getString(RS_COL_P_NAME);
               row[5] = resultSet.getString(RS_COL_P_DESCRIPTION);
               
               // Oid and state come from the context, which captured them on the instance's first
               // row.
               row[6] = new Long(context.currentAiOid);
               row[7] = getStateString(context.currentAiState);
               
               row[8] = new Long(resultSet.getLong(RS_COL_PI_OID));
               row[9] = new Long(resultSet.getLong(RS_COL_AI_CURRENT_PERFORMER));
               row[10] = new Long(resultSet.getLong(RS_COL_AI_CURRENT_USER_PERFORMER));
               row[11] = new Long(resultSet.getLong(RS_COL_AI_PERFORMED_BY));
               row[12] = new Timestamp(resultSet.getLong(RS_COL_AI_START_TIME));
               
               // A lastModificationTime of 0 leaves the end timestamp empty and measures the
               // duration up to now; for example, an instance started 90,500 ms ago gives 90
               // seconds, since integer division truncates.
               if (0 == resultSet.getLong(RS_COL_AI_LAST_MODIFICATION_TIME))
               {
                  row[13] = null;
                  row[14] = new Long((System.currentTimeMillis() - resultSet.getLong(RS_COL_AI_START_TIME)) / 1000);
               }
               else
               {
                  row[13] = new Timestamp(resultSet.getLong(RS_COL_AI_LAST_MODIFICATION_TIME));
                  row[14] = new Long((resultSet.getLong(RS_COL_AI_LAST_MODIFICATION_TIME) - resultSet
                        .getLong(RS_COL_AI_START_TIME)) / 1000);
               }

               // Process the history

               int currentState = resultSet.getInt(RS_COL_AIH_STATE);
               long tsFrom = resultSet.getLong(RS_COL_AIH_FROM);
               // An open history row (untilTimestamp 0) lasts up to now.
               long tsUntil = 0 == resultSet.getLong(RS_COL_AIH_UNTIL)
                     ? System.currentTimeMillis() : resultSet.getLong(RS_COL_AIH_UNTIL);
               // Created, completed and aborted history rows add no state change; every other
               // state adds one. For example, active, suspended and active history rows for a
               // completed instance give 3 here and 1 more at finalization, 4 in all.
               if ((currentState != 0)
                     && (currentState != 2)
                     && (currentState != 6))
               {
                  // Completed and aborted are counted when the activity instance is finalized
                     context.totalStateChangeCount++;
               }
               // Each interval adds its own truncated seconds; for example, a row from 1,000 ms to
               // 3,500 ms adds 2 seconds. States other than 1, 4 and 5 affect no duration or
               // per-state count.
               switch (currentState)
               {
               case 1:
                  context.totalActiveTime += ((tsUntil - tsFrom) / 1000L);
                  context.activationCount++;
                  break;
               case 4:
                  context.totalInterruptedTime += ((tsUntil - tsFrom) / 1000L);
                  context.interruptionCount++;
                  break;
               case 5:
                  context.totalSuspendedTime += ((tsUntil - tsFrom) / 1000L);
                  context.suspendCount++;
                  break;
               }
            }
         }
         
         // No row is emitted when the result set was empty or every row was denied, because row
         // stays null.
         if (null != row && context.isInitialized())
         {
            finalizeAiHistory(context, row, rows, cumulationAspect);
         }

         // With cumulation the aspect's cumulated rows replace the per-instance list, which stays
         // empty on that path.
         if (isCumulated())
         {
            rows = cumulationAspect.getCumulatedRows();
         }

         LogUtils.exitInternal(log, "evaluateResultSet()");
         return convertRowsToRowSet(rows);
      }
      catch (SQLException e)
      {
         // SQL errors are rethrown unchecked, and the exit log entry is not written on that path.
         throw new RuntimeException(e);
      }
   }

   /**
    * Completion and abortion are taken from the instance's current state, so each instance adds at
    * most one of them, whatever its history holds.
    */
   private void finalizeAiHistory(AiHistoryContext context, Object[] row, List rows, ICumulationAspect cumulationAspect)
   {
      // The instance's current state adds its one completion or abortion. History rows in these
      // states are not counted.
      switch (context.currentAiState)
      {
      case 2:
         context.totalStateChangeCount++;
         context.completionCount++;
         break;
      case 6:
         context.totalStateChangeCount++;
         context.abortionCount++;
         break;
      }
      
      // Indexes 15 to 23 are the computed columns in their declared order; the total duration at
      // 14 was already set from the instance timestamps.
      row[15] = new Long(context.totalActiveTime);
      row[16] = new Long(context.totalSuspendedTime);
      row[17] = new Long(context.totalInterruptedTime);
      row[18] = new Integer(context.totalStateChangeCount);
      row[19] = new Integer(context.activationCount);
      row[20] = new Integer(context.suspendCount);
      row[21] = new Integer(context.interruptionCount);
      row[22] = new Integer(context.completionCount);
      row[23] = new Integer(context.abortionCount);
      
      // With cumulation the row goes to the aspect instead of the result list, so it is not
      // counted twice.
      if (isCumulated())
      {
         cumulationAspect.processRow(row);
      }
      else
      {
         rows.add(row);
      }
   }
   
   private String getStateString(int state)
   {
      // Codes with no case here, such as 3, are shown as "unknown".
      switch(state)
      {
      case 0:
         return "created";
      case 1:
         return "active";
      case 2:
         return "completed";
      case 4:
         return "interrupted";
      case 5:
         return "suspended";
      case 6:
         return "aborted";
      default:
         return "unknown";
      }
      
   }
}

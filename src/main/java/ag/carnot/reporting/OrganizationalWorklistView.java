/*
 * Builds the SQL for an organizational worklist report and folds its result rows into one summary
 * row per participant and department. The constructor registers four filter parameters, each bound
 * to a qualified column: participant ID, activity ID, activity start time and last-modification
 * time. createDefaultFields declares fourteen output columns in the same order as the row arrays
 * built in evaluateResultSet. getQueryString joins participants to the activity instances they
 * currently hold or that one of their linked users performed, adds activity definitions and
 * departments, applies the parameter filters and orders the rows. evaluateResultSet walks those
 * ordered rows, sums counts and durations per group, and emits a row each time the participant or
 * department oid changes, plus one for the last group.
 */
package ag.carnot.reporting;

import ag.carnot.base.StringUtils;
import ag.carnot.db.jdbc.DBDescriptor;
import ag.carnot.reporting.utils.ColumnName;
import ag.carnot.reporting.utils.DbUtils;
import ag.carnot.reporting.utils.IColumnName;
import ag.carnot.workflow.query.ActivityInstanceQuery;
import ag.carnot.workflow.runtime.QueryService;
import ag.carnot.workflow.runtime.utils.Authorization2;
import ag.carnot.workflow.runtime.utils.AuthorizationContext;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class OrganizationalWorklistView extends View
{
   private static Logger log = LogUtils.getLogger(OrganizationalWorklistView.class);

   /**
    * Each parameter is registered as not nullable, with a default value given as a string and the
    * qualified column it filters; string parameters default to Parameter.STRING_DEFAULT_VALUE, and
    * the timestamp parameters default to the bounds of a fresh ReportingTimestampRange.
    */
   public OrganizationalWorklistView()
   {
      super("OrganizationalWorklist");

      // The aliases mpd, ad and ai are the table aliases used in getQueryString, so the filter
      // columns point at the joined participant, activity and activity instance tables.
      IColumnName paId = new ColumnName("id", "mpd");
      IColumnName aId = new ColumnName("id", "ad");
      IColumnName aiStartTime = new ColumnName("startTime", "ai");
      IColumnName aiLastMod = new ColumnName("lastModificationTime", "ai");

      addParameter("ParticipantIDs", String.class, false,
            Parameter.STRING_DEFAULT_VALUE, paId.getQualifiedName());
      addParameter("ActivityIDs", String.class, false,
            Parameter.STRING_DEFAULT_VALUE, aId.getQualifiedName());
      ReportingTimestampRange timestampRange = new View.ReportingTimestampRange();
      addParameter("StartDate", Timestamp.class, false,
            timestampRange.getSqlStartTimestamp().toString(),
            aiStartTime.getQualifiedName());
      addParameter("EndDate", Timestamp.class, false,
            timestampRange.getSqlEndTimestamp().toString(),
            aiLastMod.getQualifiedName());
   }

   /**
    * The group column order must match the row indexes 0 to 13 filled in evaluateResultSet; the
    * four time columns hold whole minutes, and the last holds a percentage with two decimals.
    */
   protected void createDefaultFields()
   {
      addGroupColumn(new GroupColumn(this, "OID", Long.class)); // PARTICIPANT.OID
      addGroupColumn(new GroupColumn(this, "Type", String.class)); // PARTICIPANT.TYPE
      addGroupColumn(new GroupColumn(this, "ID", String.class)); // PARTICIPANT.ID
      addGroupColumn(new GroupColumn(this, "Name", java.lang.String.class)); // PARTICIPANT.NAME
      addGroupColumn(new GroupColumn(this, "Description", java.lang.String.class)); // PARTICIPANT.DESCRIPTION
      addGroupColumn(new GroupColumn(this, "Department ID", java.lang.String.class)); // DEPARTMENT.ID
      addGroupColumn(new GroupColumn(this, "Department OID", java.lang.Long.class)); // DEPARTMENT.OID

      addGroupColumn(new GroupColumn(this, "TotalAssignedItemCount", java.lang.Integer.class)); // ACTIVITY_INSTANCE.OID
      addGroupColumn(new GroupColumn(this, "TotalPerformedItemCount", java.lang.Integer.class)); // ACTIVITY_INSTANCE.OID
      addGroupColumn(new GroupColumn(this, "WorkingTimeOnUnfinishedActivities", 
            java.lang.Long.class));
      addGroupColumn(new GroupColumn(this, "WorkingTimeOnCompletedActivties", 
            java.lang.Long.class));
      addGroupColumn(new GroupColumn(this, "TotalWorkingTime", java.lang.Long.class)); // ACTIVITY_INSTANCE.LASTMOD_TIME -
                                                           // ACTIVITY_INSTANCE.START_TIME
      addGroupColumn(new GroupColumn(this, "FullTimeEquivalent", java.lang.Long.class)); // CURRENTTIME -
                                                           // ACTIVITY_INSTANCE.START_TIME
      addGroupColumn(new GroupColumn(this, "PercentageWorkload", 
            java.math.BigDecimal.class)); // WORKING_TIME / FULL_TIME_EQUIVALENT
   }

   public String getReportType()
   {
      return "OrganizationalWorklist";
   }

   /**
    * Returns a correlated subquery selecting the oids of workflow users linked through
    * user_participant to the participant; its where clause refers to the alias mpd, which only
    * exists in the outer query, so the text is only valid when embedded in getQueryString.
    */
   private String getSubQuery()
   {
      DBDescriptor dbDescriptor = DbUtils.getCurrentDbDescriptor();
      StringBuffer buffer = new StringBuffer(300);
      IColumnName wuOid = new ColumnName("oid", "wu");
      String onPredicate = DbUtils.getColumnList(dbDescriptor,
            new IColumnName[] {wuOid, new ColumnName("workflowUser", "ump")}, " = ");
      String wherePredicate = DbUtils.getColumnList(dbDescriptor,
            new IColumnName[] {new ColumnName("participant", "ump"),
                  new ColumnName("oid", "mpd")},
            " = ");

      buffer.append("select ").append(wuOid);
      buffer.append(" from ");
      buffer.append(getQualifiedTableName("workflowuser")).append(' ').append("wu")
            .append(" inner join ");
      buffer.append(getQualifiedTableName("user_participant")).append(' ').append("ump")
           .append(DbUtils.getOnFragment(onPredicate)).append(" where ")
           .append(wherePredicate);
      return buffer.toString();
   }

   /**
    * The select list order fixes the result set indexes read in evaluateResultSet: 1-5 participant
    * oid, type, id, name and description; 6-8 instance oid, start and last-modification time; 10
    * current performer; 11 performed-by; 12 model; 13 activity oid; 14 current department; 15
    * process instance; 16 user performer; 17-18 department oid and id.
    */
   public String getQueryString(Object[] parameters)
   {
      DBDescriptor dbDescriptor = DbUtils.getCurrentDbDescriptor();
      String selectList = DbUtils.getColumnList(dbDescriptor, 
            new IColumnName[] {new ColumnName("oid", "mpd"), 
                  new ColumnName("type", "mpd"), new ColumnName("id", "mpd"), 
                  new ColumnName("name", "mpd"), new ColumnName("description", "mpd"),
                  new ColumnName("oid", "ai"), new ColumnName("startTime", "ai"),
                  new ColumnName("lastModificationTime", "ai"),
                  new ColumnName("state", "ai"), 
                  new ColumnName("currentPerformer", "ai"),
                  new ColumnName("performedBy", "ai"), 
                  new ColumnName("model", "mpd"), 
                  new ColumnName("oid", "ad"), 
                  new ColumnName("currentDepartment", "ai"),
                  new ColumnName("processInstance", "ai"),
                  new ColumnName("currentUserPerformer", "ai"),
                  new ColumnName("oid", "dptm"), new ColumnName("id", "dptm")});
     
      StringBuffer buffer = new StringBuffer(500);
      buffer.append("select ").append(selectList);
      // Participants are read through the current-partition fragment under alias mpd, so only
      // participants of that partition enter the join.
      buffer.append(" from ").append(
            getCurrentPartitionSqlFragment(getQualifiedTableName("participant"), "mpd"));
      String onFrag1 = DbUtils.getColumnList(dbDescriptor,
            new IColumnName[] {new ColumnName("oid", "mpd"),
                  new ColumnName("currentPerformer", "ai")}, " = ");
      // Gets the users assigned to the participant
      IColumnName aiPerformedBy = new ColumnName("performedBy", "ai");
      String onFrag2 = aiPerformedBy.getQualifiedName()
            + " in ("
            + getSubQuery() + ")";
      // The OR join keeps an activity instance when the participant is its current performer or
      // when its performer is one of the participant's users; an instance matching both conditions
      // still yields one row for that participant.
      buffer.append(" inner join ").append(getQualifiedTableName("activity_instance"))
            .append(' ').append("ai").append(DbUtils.getOrOnFragment(onFrag1, onFrag2));
      onFrag1 = DbUtils.getColumnList(dbDescriptor, new IColumnName[] {
            new ColumnName("activity", "ai"), new ColumnName("oid", "ad")}, " = ");
      onFrag2 = DbUtils.getColumnList(dbDescriptor, 
            new IColumnName[] {new ColumnName("model", "ai"), 
               new ColumnName("model", "ad")}, " = ");      
      // Both the activity oid and the model must match, so an instance is joined only to the
      // activity definition of its own model.
      buffer.append(" inner join ").append(getQualifiedTableName("activity"))
            .append(' ').append("ad")
            .append(DbUtils.getAndOnFragment(onFrag1, onFrag2));

      onFrag1 = DbUtils.getColumnList(dbDescriptor, new IColumnName[] {
            new ColumnName("currentDepartment", "ai"), new ColumnName("oid", "dptm")}, " = ");
      // The left outer join keeps instances without a department; their department columns are SQL
      // NULL, which getLong reads as 0, so they form a group with department oid 0.
      buffer.append(" left outer join ").append(getQualifiedTableName("department"))
            .append(' ').append("dptm")
            .append(DbUtils.getOnFragment(onFrag1));

      String parameterFilters = getParameterFilters(parameters, false);
      // The where clause is added only when getParameterFilters returns text.
      if (!StringUtils.isEmpty(parameterFilters))
      {
         buffer.append(" where ").append(parameterFilters);
      }

      IColumnName paId = new ColumnName("id", "mpd");
      IColumnName depId = new ColumnName("id", "dptm");
      // evaluateResultSet emits a group whenever participant or department oid changes, so the rows
      // of one group must arrive next to each other; the oids after the IDs sort them together.
      buffer.append(" order by ").append(paId.getQualifiedName())
         .append(", ").append(new ColumnName("oid", "mpd").getQualifiedName())
         .append(", ").append(depId.getQualifiedName())
         .append(", ").append(new ColumnName("currentDepartment", "ai").getQualifiedName());
      return buffer.toString();
   }

   /**
    * Group state lives in the local accumulators below; participantOID 0 means no group has been
    * opened yet, which is also how the final flush decides whether any row was counted.
    */
   public Object[][] evaluateResultSet(List deployedModels, 
         ResultSet resultSet, Object[] parameterValues)
   {
      LogUtils.enterInternal(log, "evaluateResultSet()");
      try
      {
         long participantOID = 0;
         long dptm = 0; // department oid
         String department = null; //department ID
         String participantType = null; // Role or organization
         int numAssignedActivityInstances = 0;
         int numPerformedActivityInstances = 0;
         long finishedAiIdleTimeTotal = 0;
         long completedAiWorkingTimeTotal = 0;
         long workingTimeTotal = 0;
         long fullTimeEquivalent = 0;
         long startTime = 0;
         String participantID = null;
         String participantName = null;
         String participantDescription = null;
         // The US locale gives '.' as decimal separator and no grouping, so the text parses as a
         // BigDecimal; there are always two decimals, so 25 becomes "25.00".
         NumberFormat format = NumberFormat.getInstance(Locale.US);
         format.setGroupingUsed(false);
         format.setMaximumFractionDigits(2);
         format.setMinimumFractionDigits(2);         
         
         List rows = new ArrayList();
         
         // Each row is one pair of participant and activity instance; rows that fail the
         // permission check are skipped entirely and count toward no group.
         while (resultSet.next())
         {
            // default for role based view
            boolean userCanFetchOrganizationWorklist = true; 
            // Filter out no permission result for organization
            if (initLoginData())
            {
               // set all the oids based on the current activity instance
               
               long ci_oid = resultSet.getLong(10); // currentPerformer
               long m_oid = resultSet.getLong(12); // Model oid
               long ad_oid = resultSet.getLong(13); // Activity definition oid
               long departmentOid = resultSet.getLong(14); // department oid
               long pi_oid = resultSet.getLong(15); // processInstance oid
               long ac_oid = resultSet.getLong(16); // User Performer oid
               
               // Check the permission for participants
               AuthorizationContext participantsContext = AuthorizationContext.create(QueryService.class, 
                     "getAllParticipants", new Class[0]);
               participantsContext.setModel(m_oid);
               // check for activity instance
               AuthorizationContext activityInstanceContext = AuthorizationContext.create(QueryService.class, 
                     "getAllActivityInstances", new Class[] {ActivityInstanceQuery.class});
               activityInstanceContext.setActivityData(pi_oid, ad_oid, m_oid, ci_oid, ac_oid, departmentOid);
               // Both checks must pass: the participants context is scoped to the row's model, the
               // activity instance context to the row's process instance, activity, model,
               // performers and department.
               userCanFetchOrganizationWorklist = Authorization2.hasPermission(participantsContext)
                     && Authorization2.hasPermission(activityInstanceContext);
            }
   
            if (userCanFetchOrganizationWorklist)
            {
               // The first counted row opens the first group; its start time becomes the reference
               // for the full-time equivalent.
               if (0 == participantOID)
               {
                  participantOID = resultSet.getLong(1);
                  participantType = convertType(resultSet.getInt(2));
                  participantID = resultSet.getString(3);
                  participantName = resultSet.getString(4);
                  participantDescription = resultSet.getString(5);
                  startTime = resultSet.getLong(7);
                  dptm = resultSet.getLong(14);
                  department = resultSet.getString(18);
               }
               // A change of participant oid or of the instance's current department closes the
               // open group; this depends on the order by clause delivering rows of one group
               // together.
               if ((participantOID != resultSet.getLong(1)) 
                     || (dptm != resultSet.getLong(14)))
               {
                  Object[] row = new Object[14];
                  row[0] = new Long(participantOID);
                  row[1] = participantType;
                  row[2] = participantID; 
                  row[3] = participantName;
                  row[4] = participantDescription;
                  row[5] = department;
                  row[6] = new Long(dptm);
                  row[7] = new Integer(numAssignedActivityInstances);
                  row[8] = new Integer(numPerformedActivityInstances);
                  // Durations are milliseconds turned into whole minutes by integer division, e.g.
                  // 7,200,000 ms gives 120 and 119,999 ms gives 1.
                  row[9] = new Long(finishedAiIdleTimeTotal / 1000 / 60);
                  row[10] = new Long(completedAiWorkingTimeTotal / 1000 / 60);
                  row[11] = new Long(workingTimeTotal / 1000 / 60);
                  // The full-time equivalent is the time from the start of the group's first
                  // counted row until now, read as a long from column 7.
                  fullTimeEquivalent = System.currentTimeMillis() - startTime;
                  row[12] = new Long(fullTimeEquivalent / 1000 / 60);
                  // For example, 3,600,000 ms of working time over 14,400,000 ms gives 25.0,
                  // formatted as "25.00" and stored as that BigDecimal.
                  double percentageWorkload = 100.0 * workingTimeTotal / fullTimeEquivalent;
                  if (log.isDebugEnabled())
                  {
                     log.debug(format.format(percentageWorkload));
                  }
                  row[13] = new BigDecimal(format.format(percentageWorkload));
                  rows.add(row);
                  // The row that triggered the flush becomes the first row of the new group, and
                  // is then counted by the code below.
                  dptm = resultSet.getLong(14);
                  department = resultSet.getString(18);
                  participantOID = resultSet.getLong(1);
                  participantType = convertType(resultSet.getInt(2));
                  participantID = resultSet.getString(3);
                  participantName = resultSet.getString(4);
                  participantDescription = resultSet.getString(5);
                  startTime = resultSet.getLong(7);
                  numAssignedActivityInstances = 0;
                  numPerformedActivityInstances = 0;
                  workingTimeTotal = 0;
                  finishedAiIdleTimeTotal = 0;
                  completedAiWorkingTimeTotal = 0;
               }
               /*
                * If this participant is the current performer then it is assignment Otherwise one
                * of its users performed the activity instance
                */
               if (resultSet.getLong(1) == resultSet.getLong(10))
               {
                  numAssignedActivityInstances += 1;
                  // Assigned activity instance's idle time
                  finishedAiIdleTimeTotal += (resultSet.getLong(8) - resultSet.getLong(7));
               }
               else
               {
                  numPerformedActivityInstances += 1;
                  // Performed activity instance's working time
                  completedAiWorkingTimeTotal += (resultSet.getLong(8) - resultSet.getLong(7));
               }
               // The overall total adds the same duration in both branches, so it always equals
               // the sum of the assigned and performed totals.
               workingTimeTotal += (resultSet.getLong(8) - resultSet.getLong(7));
            }
         }   
         // The loop only emits a group when the next one begins, so the last group is written
         // here, computed the same way as in the loop.
         if (0 != participantOID)
         {
            Object[] row = new Object[14];
            row[0] = new Long(participantOID);
            row[1] = participantType;
            row[2] = participantID; 
            row[3] = participantName;
            row[4] = participantDescription;
            row[5] = department;
            row[6] = new Long(dptm);
            row[7] = new Integer(numAssignedActivityInstances);
            row[8] = new Integer(numPerformedActivityInstances);
            row[9] = new Long(finishedAiIdleTimeTotal / 1000 / 60);
            row[10] = new Long(completedAiWorkingTimeTotal / 1000 / 60);
            row[11] = new Long(workingTimeTotal / 1000 / 60);
            fullTimeEquivalent = System.currentTimeMillis() - startTime;
            row[12] = new Long(fullTimeEquivalent / 1000 / 60);
            double percentageWorkload = 100.0 * workingTimeTotal / fullTimeEquivalent;
            row[13] = new BigDecimal(format.format(percentageWorkload));
            rows.add(row);
         }
         
         LogUtils.exitInternal(log, "evaluateResultSet()");
         return convertRowsToRowSet(rows);
      }
      catch (SQLException e)
      {
         log.error(e);
         throw new RuntimeException(e);
      }
   }

   /**
    * Only type 0 maps to Role; any other value, including unknown ones, is reported as
    * Organization.
    */
   private String convertType(int type)
   {
      switch (type)
      {
      case 0:
         return "Role";
      default:
         return "Organization";
      }
   }
}

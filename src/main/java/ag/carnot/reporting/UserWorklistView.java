/*
 * Reports per-user work statistics from the activity instances each user performed or currently
 * holds. getQueryString builds a query that reaches users through their realm in the current
 * partition, joins their activity instances and activity definitions, and sorts by last name, user
 * oid and start time so that all rows of one user are adjacent. evaluateResultSet reads the column
 * positions fixed by that query in one pass. It skips rows whose model the caller may not read and
 * accumulates counts and durations per user. It emits a fifteen-value row each time the user oid
 * changes and once more after the last row.
 */
package ag.carnot.reporting;

import ag.carnot.base.StringUtils;
import ag.carnot.db.jdbc.DBDescriptor;
import ag.carnot.reporting.utils.ColumnName;
import ag.carnot.reporting.utils.DbUtils;
import ag.carnot.reporting.utils.IColumnName;
import ag.carnot.workflow.query.UserQuery;
import ag.carnot.workflow.runtime.QueryService;
import ag.carnot.workflow.runtime.utils.Authorization2;
import ag.carnot.workflow.runtime.utils.AuthorizationContext;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * View showing statistics for all users.
 */
public class UserWorklistView extends View
{

   /** Logger instance. */
   private static Logger log = LogUtils.getLogger(UserWorklistView.class);

   /**
    * Creates a UserWorklistView.
    */
   public UserWorklistView()
   {
      // Each filter parameter is bound to a qualified column; the range start goes to ai.startTime
      // and the range end to ai.lastModificationTime.
      super("UserWorklist");
      IColumnName uFirstName = new ColumnName("firstName", "u"); 
      IColumnName uLastName = new ColumnName("lastName", "u"); 
      IColumnName aId = new ColumnName("id", "ad"); 
      IColumnName aiStartTime = new ColumnName("startTime", "ai");
      IColumnName aiLastMod = new ColumnName("lastModificationTime", "ai");
      
      addParameter("UserFirstNames", String.class, false, Parameter.STRING_DEFAULT_VALUE, uFirstName.getQualifiedName());
      addParameter("UserLastNames", String.class, false, Parameter.STRING_DEFAULT_VALUE, uLastName.getQualifiedName());
      addParameter("ActivityIDs", String.class, false, Parameter.STRING_DEFAULT_VALUE, aId.getQualifiedName());
      ReportingTimestampRange range = new ReportingTimestampRange();
      addParameter("StartDate", Timestamp.class, false, range.getSqlStartTimestamp().toString(), aiStartTime.getQualifiedName());
      addParameter("EndDate", Timestamp.class, false, range.getSqlEndTimestamp().toString(), aiLastMod.getQualifiedName());
   }

   /**
    * {@inheritDoc}
    */
   protected void createDefaultFields()
   {
      // This order matches dataRow indexes 0 to 14 as filled in evaluateResultSet.
      addGroupColumn(new GroupColumn(this, "OID", Long.class));
      addGroupColumn(new GroupColumn(this, "ID", String.class));
      addGroupColumn(new GroupColumn(this, "FirstName", String.class));
      addGroupColumn(new GroupColumn(this, "LastName", String.class));
      addGroupColumn(new GroupColumn(this, "EMail", String.class));
      addGroupColumn(new GroupColumn(this, "Description", String.class));
      addGroupColumn(new GroupColumn(this, "ValidFrom", Date.class));
      addGroupColumn(new GroupColumn(this, "ValidTo", Date.class));
      addGroupColumn(new GroupColumn(this, "TotalAssignedItemCount", Integer.class));
      addGroupColumn(new GroupColumn(this, "TotalPerformedItemCount", Integer.class));
      addGroupColumn(new GroupColumn(this, "WorkingTimeOnUnfinishedActivities", Long.class));
      addGroupColumn(new GroupColumn(this, "WorkingTimeOnCompletedActivties", Long.class));
      addGroupColumn(new GroupColumn(this, "TotalWorkingTime", Long.class));
      addGroupColumn(new GroupColumn(this, "FullTimeEquivalent", Long.class));
      addGroupColumn(new GroupColumn(this, "PercentageWorkload", BigDecimal.class));
   }

   /**
    * {@inheritDoc}
    */
   public String getReportType()
   {
      return "UserWorklist";
   }

   /**
    * {@inheritDoc}
    */
   public String getQueryString(Object[] parameterValues)
   {
      IColumnName wuLastName = new ColumnName("lastName", "u");
      IColumnName aiStartTime = new ColumnName("startTime", "ai");      
      
      DBDescriptor dbDescriptor = DbUtils.getCurrentDbDescriptor();
      ColumnName aiCurUserPerf = new ColumnName("currentUserPerformer", "ai");
      ColumnName aiPerBy = new ColumnName("performedBy", "ai");  
      // This select order fixes the result set indexes used in evaluateResultSet: 1 user oid, 2
      // account, 3 first name, 4 last name, 5 e-mail, 6 description, 7 validFrom, 8 validTo, 9
      // currentUserPerformer, 10 performedBy, 11 startTime, 12 lastModificationTime, 13 model.
      String columnList = DbUtils.getColumnList(dbDescriptor, new IColumnName[] {
            new ColumnName("oid", "u"), new ColumnName("account", "u"), 
            new ColumnName("firstName", "u"), wuLastName, 
            new ColumnName("eMail", "u"), new ColumnName("description", "u"),
            new ColumnName("validFrom", "u"), new ColumnName("validTo", "u"),
            aiCurUserPerf, aiPerBy,
            aiStartTime, new ColumnName("lastModificationTime", "ai"), new ColumnName("model", "ai")});

      StringBuffer sb = new StringBuffer(500);
      // distinct collapses rows that are equal in all thirteen selected columns.
      sb.append("select distinct ").append(columnList);

      // The from clause comes from the override at the end of this class, which enters through the
      // realm table and restricts the rows to the current partition.
      sb.append(" from ").append(
            getCurrentPartitionSqlFragment(getQualifiedTableName("workflowuser"), "u"));

      String joinCondition = DbUtils.getColumnList(dbDescriptor, new IColumnName[] {
            new ColumnName("oid", "u"), aiPerBy}, " = ");
      String secondCondition = DbUtils.getColumnList(dbDescriptor, new IColumnName[] {
            new ColumnName("oid", "u"), aiCurUserPerf}, " = ");
      
      // An instance joins each user who either performed it or currently holds it, so the same
      // instance can appear under two different users.
      sb.append(" inner join ").append(getQualifiedTableName("activity_instance")).append(' ')
         .append("ai").append(DbUtils.getOrOnFragment(joinCondition, secondCondition));


      joinCondition = DbUtils.getColumnList(dbDescriptor, new IColumnName[] {
            new ColumnName("activity", "ai"), new ColumnName("oid", "ad")}, " = ");      
      secondCondition = DbUtils.getColumnList(dbDescriptor, new IColumnName[] {
            new ColumnName("model", "ai"), new ColumnName("model", "ad")}, " = ");
      
      // Activity definitions are joined by oid and model; their id is the column the ActivityIDs
      // parameter filters.
      sb.append(" inner join ").append(getQualifiedTableName("activity")).append(' ')
         .append("ad").append(DbUtils.getAndOnFragment(joinCondition, secondCondition));
      
      
      // The where keyword is written only when the filter text is non-empty; with no filter, rows
      // of all users in the partition are returned.
      String paramFilter = getParameterFilters(parameterValues, false);
      if (!StringUtils.isEmpty(paramFilter))
      {
         sb.append(" where ").append(paramFilter);
      }

      // Last name alone could interleave two users of the same name, so user oid follows. Sorting
      // by startTime last makes each user's first row carry their earliest start.
      sb.append(" order by ").append(DbUtils.getColumnList(dbDescriptor,
            new IColumnName[] {wuLastName, new ColumnName("oid", "u"), aiStartTime}));

      return sb.toString();
   }

   /**
    * {@inheritDoc} 
    */
   public Object[][] evaluateResultSet(List deployedModels, ResultSet resultSet,
         Object[] parameterValues)
   {
      // Depends on the sort order of getQueryString: if a user's rows were not consecutive, that
      // user would be emitted more than once with split totals.
      LogUtils.enterInternal(log, "evaluateResultSet()");

      try
      {
         Object[] dataRow;
         // Zero means no user is open yet; the first permitted row seeds all user fields.
         long daOID = 0;

         int daPerformedInstanceCount = 0;
         int daAssignedInstanceCount = 0;
         long daWorkingTimeOnUnfinishedActivitiesMillis = 0;
         long daWorkingTimeOnCompletedActivitiesMillis = 0;
         long daTotalWorkingTimeMillis = 0;
         long daFullTimeEquivalentMillis = 0;
         // Start time of the current user's first row, which the full time equivalent counts from.
         long daPerformedTime = 0;
         
         String daID = null;
         String daFirstName = null;
         String daLastName = null;
         String daEMail = null;
         String daDescription = null;
         long daValidFrom = 0;
         long daValidTo = 0;
         
         // Two fixed fraction digits and no grouping give strings such as 1234.50 for the workload
         // percentage.
         NumberFormat nf = NumberFormat.getInstance(Locale.US);
         nf.setGroupingUsed(false);
         nf.setMaximumFractionDigits(2);
         nf.setMinimumFractionDigits(2);

         List datarows = new ArrayList();
         while (resultSet.next())
         {
            /** Check if current user is allowed to see user data of the current model */
            boolean loginData = initLoginData();
            boolean canFetchUser = true;
            if (loginData)
            {
               long modelOid = resultSet.getLong(13);
               AuthorizationContext ctx = AuthorizationContext.create(
                     QueryService.class, "getAllUsers", new Class[] { UserQuery.class});
               ctx.setModel(modelOid);
               canFetchUser = Authorization2.hasPermission(ctx);
            }               
                        
            // Denied rows are skipped entirely: they neither open a user nor add to any count or
            // time.
            if (canFetchUser)
            {
               
	            if (daOID == 0)
	            {
	               daOID = resultSet.getLong(1);
	               daID = resultSet.getString(2);
	               daFirstName = resultSet.getString(3);
	               daLastName = resultSet.getString(4);
	               daEMail = resultSet.getString(5);
	               daDescription = resultSet.getString(6);
	               daValidFrom = resultSet.getLong(7);
	               daValidTo = resultSet.getLong(8);
	               daPerformedTime = resultSet.getLong(11);
	            }
	
	            /** row number 9 is currentUserPerformer */
	            if (daOID != resultSet.getLong(1))
	            {
	               // A new user oid closes the previous user, whose accumulated values are written
	               // out before the fields are reseeded from this row.
	               dataRow = new Object[15];
	   
	               dataRow[0] = new Long(daOID);
	               dataRow[1] = daID;
	               dataRow[2] = daFirstName;
	               dataRow[3] = daLastName;
	               dataRow[4] = daEMail;
	               dataRow[5] = daDescription;
	               dataRow[6] = new Date(daValidFrom);
	               // A validTo of 0 is reported as null, while validFrom is always wrapped, so a 0
	               // there becomes the epoch.
	               if (daValidTo != 0)
	               {
	                  dataRow[7] = new Date(daValidTo);
	               }
	               else
	               {
	                  dataRow[7] = null;
	               }               
	               dataRow[8] = new Integer(daAssignedInstanceCount);
	               dataRow[9] = new Integer(daPerformedInstanceCount);
	               // Durations become whole minutes by integer division, which truncates: 150000
	               // ms gives 2.
	               dataRow[10] = new Long(daWorkingTimeOnUnfinishedActivitiesMillis / 1000 / 60 );
	               dataRow[11] = new Long(daWorkingTimeOnCompletedActivitiesMillis / 1000 / 60);
	               dataRow[12] = new Long(daTotalWorkingTimeMillis / 1000 / 60);
	               // The full time equivalent is the time elapsed from the user's earliest start
	               // until now, so it grows between runs of the same report.
	               daFullTimeEquivalentMillis = (System.currentTimeMillis() - daPerformedTime);
	               dataRow[13] = new Long(daFullTimeEquivalentMillis / 1000 / 60);
	               
	               // Example: a total working time of 1,800,000 ms against 7,200,000 ms elapsed
	               // gives 100.0 * 0.25 = 25.00.
	               double daPercentageWorkload = 100.0 * daTotalWorkingTimeMillis /
	               	daFullTimeEquivalentMillis;
	               
	               if (log.isDebugEnabled())
	               {
	                  log.debug(nf.format(daPercentageWorkload));
	               }
	               
	               // Locale.US supplies '.' as the decimal separator, without grouping, for the
	               // BigDecimal string constructor.
	               dataRow[14] = new BigDecimal(nf.format(daPercentageWorkload));
	                              
	               datarows.add(dataRow);
	   
	               // Reseeds with the user of the current row, whose own interval is then added
	               // below.
	               daOID = resultSet.getLong(1);
	               daID = resultSet.getString(2);
	               daFirstName = resultSet.getString(3);
	               daLastName = resultSet.getString(4);
	               daEMail = resultSet.getString(5);
	               daDescription = resultSet.getString(6);
	               daValidFrom = resultSet.getLong(7);
	               daValidTo = resultSet.getLong(8);
	               daPerformedTime = resultSet.getLong(11);
	            
	               // Counters restart at zero so that the new user's totals include only that
	               // user's rows.
	               daPerformedInstanceCount = 0;
	               daAssignedInstanceCount = 0;            
	               daTotalWorkingTimeMillis = 0;
	               daWorkingTimeOnUnfinishedActivitiesMillis = 0;
	               daWorkingTimeOnCompletedActivitiesMillis = 0;
	            }
	
	            /** Is this an assigned activity? */
	            if (resultSet.getLong(9) != 0)
	            {
	               // A non-zero currentUserPerformer means a user still holds the instance, so it
	               // counts as assigned. Its interval runs from startTime to lastModificationTime.
	               daAssignedInstanceCount++;
	               
	               /** Upper limit of interval = most recent modification time = last operation */
	               daWorkingTimeOnUnfinishedActivitiesMillis = daWorkingTimeOnUnfinishedActivitiesMillis +
	               	resultSet.getLong(12) - resultSet.getLong(11);
	            }
	            else
	            {
	               // Without a current performer the row counts as performed and its interval goes
	               // to completed time. The total below gets the interval in either case.
	               daPerformedInstanceCount++;
	               
	               /** Upper limit of interval = most recent modification time = last operation */
	               daWorkingTimeOnCompletedActivitiesMillis = daWorkingTimeOnCompletedActivitiesMillis +
	               	resultSet.getLong(12) - resultSet.getLong(11);
	            }
	            
	            /** Upper limit of interval = most recent modification time = last operation */
	            daTotalWorkingTimeMillis = daTotalWorkingTimeMillis + resultSet.getLong(12) -
	            	resultSet.getLong(11);
            }
         }

         // The last user is never followed by an oid change, so it is written here. Zero means no
         // row passed the permission check.
         if (daOID != 0)
         {
            dataRow = new Object[15];

            dataRow[0] = new Long(daOID);
            dataRow[1] = daID;
            dataRow[2] = daFirstName;
            dataRow[3] = daLastName;
            dataRow[4] = daEMail;
            dataRow[5] = daDescription;
            dataRow[6] = new Date(daValidFrom);
            if (daValidTo != 0)
            {
               dataRow[7] = new Date(daValidTo);
            }
            else
            {
               dataRow[7] = null;
            }               
            dataRow[8] = new Integer(daAssignedInstanceCount);
            dataRow[9] = new Integer(daPerformedInstanceCount);
            dataRow[10] = new Long(daWorkingTimeOnUnfinishedActivitiesMillis / 1000 / 60 );
            dataRow[11] = new Long(daWorkingTimeOnCompletedActivitiesMillis / 1000 / 60);
            dataRow[12] = new Long(daTotalWorkingTimeMillis / 1000 / 60);
            // Same full time equivalent and workload calculation as in the loop.
            daFullTimeEquivalentMillis = (System.currentTimeMillis() - daPerformedTime);
            dataRow[13] = new Long(daFullTimeEquivalentMillis / 1000 / 60);
            
            double daPercentageWorkload = 100.0 * daTotalWorkingTimeMillis /
            	daFullTimeEquivalentMillis;
            dataRow[14] = new BigDecimal(nf.format(daPercentageWorkload));
                           
            datarows.add(dataRow);
         }

         // Reached only on success; when an SQLException is thrown, the exit is not logged.
         LogUtils.exitInternal(log, "evaluateResultSet()");
         return convertRowsToRowSet(datarows);
      }
      catch(SQLException e)
      {
         log.error(e);
         // The checked SQLException is wrapped in an unchecked one because this method declares no
         // throws clause.
         throw new RuntimeException(e);
      }
   }

   /**
    * Replaces the inherited partition fragment. The base table is reached through wfuser_realm as
    * ur, joined on ur's partition equal to the current partition oid and the alias's realm equal
    * to ur.oid, so only users of realms in the current partition are returned.
    */
   protected String getCurrentPartitionSqlFragment(String baseTableName, String alias)
   {
      StringBuffer sb = new StringBuffer();
      
      DBDescriptor dbDescriptor = DbUtils.getCurrentDbDescriptor();
      
      sb.append(getQualifiedTableName("wfuser_realm")).append(' ').append("ur");
      
      // The partition column name goes through quoteIdentifier of the current database descriptor,
      // so it is written as a quoted identifier.
      ColumnName partitionCol = new ColumnName(
            dbDescriptor.quoteIdentifier("partition"), "ur");
      String joinCondition = DbUtils.getColumnList(dbDescriptor, new IColumnName[] {
            new ColumnName("realm", alias), new ColumnName("oid", "ur")}, " = ");      
      
      // The partition oid is inlined as a literal number rather than bound as a statement
      // parameter.
      sb.append(" inner join ").append(baseTableName)
         .append(' ').append(alias).append(" on (")
            .append(partitionCol).append(" = ").append(
                  getPartitionInfo().getPartitionOid())
            .append(" AND ").append(joinCondition).append(")");
      
      return sb.toString();
   }
}

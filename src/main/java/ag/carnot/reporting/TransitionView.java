/*
 * Builds and runs one SQL query that lists, for each process definition and source activity, every
 * outgoing transition with the number of transition instances that used it, then turns these
 * counts into percentages. executeQuery joins process definitions, activities and transitions with
 * inner joins and the instance tables with left outer joins, so transitions never taken still
 * appear with a count of zero. The rows come back sorted by process and source activity. The loop
 * collects each run of equal pairs, drops rows whose model the caller may not read, and passes
 * each finished run to processRows to fill in its percentages.
 */
package ag.carnot.reporting;

import ag.carnot.base.StringUtils;
import ag.carnot.db.jdbc.DBDescriptor;
import ag.carnot.reporting.utils.ColumnName;
import ag.carnot.reporting.utils.DbUtils;
import ag.carnot.reporting.utils.IColumnName;
import ag.carnot.reporting.utils.ViewUtils;
import ag.carnot.workflow.runtime.QueryService;
import ag.carnot.workflow.runtime.utils.Authorization2;
import ag.carnot.workflow.runtime.utils.AuthorizationContext;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * View showing the transition path for a specified Activity in several process definitions.
 */
public class TransitionView extends View
{
   /** The activity instance alias. */
   private static final String AIF_ALIAS = "aif";

   /** The transition instance alias. */
   private static final String TI_ALIAS = "ti";

   /** The transition alias. */
   private static final String T_ALIAS = "td";
   
   /** The to activity alias. */
   private static final String ATO_ALIAS = "ato";
   
   /** The from activity alias. */
   private static final String AF_ALIAS = "af";

   /** Logger instance. */
   private static Logger log = LogUtils.getLogger(TransitionView.class);

   /**
    * Creates a TransitionView.
    */
   public TransitionView()
   {
      // StartDate and EndDate get no column expression here. executeQuery applies them itself to
      // the source activity instance's lastModificationTime, reading them as parameter values 3
      // and 4, which matches their position in this registration order.
      super("Transition");
      addParameter("FromActivityID", String.class, false, Parameter.STRING_DEFAULT_VALUE, AF_ALIAS + ".id");
      addParameter("ToActivityID", String.class, false, Parameter.STRING_DEFAULT_VALUE, ATO_ALIAS + ".id");
      addParameter("ProcessID", String.class, false, Parameter.STRING_DEFAULT_VALUE, "pd.id");
      ReportingTimestampRange range = new ReportingTimestampRange();
      addParameter("StartDate", Timestamp.class, false, range.getSqlStartTimestamp().toString(), null);
      addParameter("EndDate", Timestamp.class, false, range.getSqlEndTimestamp().toString(), null);
   }

   /**
    * {@inheritDoc}
    */
   protected void createDefaultFields()
   {
      // The column order must match the dataRow layout built in executeQuery: 0 process id, 1
      // transition id, 2 from-activity id, 3 to-activity id, 4 percentage, 5 volume.
      addGroupColumn(new GroupColumn(this, "ProcessID", String.class, null, null));
      addGroupColumn(new GroupColumn(this, "TransitionID", String.class, null, null));
      addGroupColumn(new GroupColumn(this, "FromActivityID", String.class, null, null));
      addGroupColumn(new GroupColumn(this, "ToActivityID", String.class, null, null));
      addGroupColumn(new GroupColumn(this, "Percentage", BigDecimal.class, null, null));
      addGroupColumn(new GroupColumn(this, "Volume", Integer.class, null, null));
   }

   /**
    * {@inheritDoc}
    */
   protected void createDefaultParameters()
   {
   }

   /**
    * {@inheritDoc}
    */
   public String getReportType()
   {
      return "Transition";
   }
   
   /**
    * {@inheritDoc}
    */
   public Object[][] executeQuery(List deployedModels, Connection connection, Object[] parameterValues)
   throws ProcessDatabaseQueryException
   {
      if (log.isDebugEnabled())
      {
         log.debug("executeQuery()");
      }
      
      // Both start as null so the finally block closes only what was actually opened.
      PreparedStatement ps = null;
      ResultSet rs = null;
      try
      {
         // The select order fixes the result indexes: 1 process id, 2 from-activity id, 3
         // transition id, 4 to-activity id, 5 count, 6 model of the process definition.
         IColumnName pdId = new ColumnName("id", "pd");
         IColumnName afId = new ColumnName("id", AF_ALIAS);
         IColumnName tId = new ColumnName("id", T_ALIAS);
         IColumnName atoId = new ColumnName("id", ATO_ALIAS);

         DBDescriptor dbDescriptor = DbUtils.getCurrentDbDescriptor();
         
         String columnList = DbUtils.getColumnList(dbDescriptor, new IColumnName[] {
               pdId, afId, tId, atoId});
   
         StringBuffer sb = new StringBuffer(500);
         
         sb.append("select ").append(columnList);
         
         IColumnName tiOid = new ColumnName("oid", TI_ALIAS);
         // Counting the transition instance oid counts only matched instances, so a transition
         // whose outer join found no instance gets 0 instead of 1.
         sb.append(", count(").append(tiOid).append(")");
         // The row's permission is asked for this model; an id found in several models takes the
         // highest model oid.
         sb.append(", max(").append(new ColumnName("model", "pd")).append(")");
         
         sb.append(" from ").append(
               getCurrentPartitionSqlFragment(getQualifiedTableName("process_definition"), "pd"));

         
         // Every join below compares both the referencing column and the model column of the two
         // sides, so an activity or transition is only paired with rows of the same model.
         String joinCondition = DbUtils.getColumnList(dbDescriptor, new IColumnName[] {
               new ColumnName("processDefinition", AF_ALIAS), new ColumnName("oid", "pd")}, " = ");
         String modelCondition = DbUtils.getColumnList(dbDescriptor, new IColumnName[] {
               new ColumnName("model", AF_ALIAS), new ColumnName("model", "pd")}, " = ");

         sb.append(" inner join ").append(getQualifiedTableName("activity")).append(' ')
         .append(AF_ALIAS).append(DbUtils.getAndOnFragment(joinCondition, modelCondition));
         
         
         joinCondition = DbUtils.getColumnList(dbDescriptor, new IColumnName[] {
               new ColumnName("sourceActivity", T_ALIAS), new ColumnName("oid", AF_ALIAS)}, " = ");
         modelCondition = DbUtils.getColumnList(dbDescriptor, new IColumnName[] {
               new ColumnName("model", T_ALIAS), new ColumnName("model", AF_ALIAS)}, " = ");
         
         // td holds the transitions leaving af, and ato, joined next, is each transition's target
         // activity.
         sb.append(" inner join ").append(getQualifiedTableName("transition")).append(' ')
         .append(T_ALIAS).append(DbUtils.getAndOnFragment(joinCondition, modelCondition));
      

         joinCondition = DbUtils.getColumnList(dbDescriptor, new IColumnName[] {
               new ColumnName("oid", ATO_ALIAS), new ColumnName("targetActivity", T_ALIAS)}, " = ");
         modelCondition = DbUtils.getColumnList(dbDescriptor, new IColumnName[] {
               new ColumnName("model", ATO_ALIAS), new ColumnName("model", T_ALIAS)}, " = ");

         sb.append(" inner join ").append(getQualifiedTableName("activity")).append(' ')
         .append(ATO_ALIAS).append(DbUtils.getAndOnFragment(joinCondition, modelCondition));
         
         
         joinCondition = DbUtils.getColumnList(dbDescriptor, new IColumnName[] {
               new ColumnName("transition", TI_ALIAS), new ColumnName("oid", T_ALIAS)}, " = ");
         modelCondition = DbUtils.getColumnList(dbDescriptor, new IColumnName[] {
               new ColumnName("model", TI_ALIAS), new ColumnName("model", T_ALIAS)}, " = ");

         // The outer join keeps transitions that have no instances; for them all ti columns are
         // null.
         sb.append(" left outer join ").append(getQualifiedTableName("trans_inst")).append(' ')
         .append(TI_ALIAS).append(DbUtils.getAndOnFragment(joinCondition, modelCondition));

         
         IColumnName aifOid = new ColumnName("oid", AIF_ALIAS);
         joinCondition = DbUtils.getColumnList(dbDescriptor, new IColumnName[] {
               aifOid, new ColumnName("source", TI_ALIAS)}, " = ");
         
         // aif is the activity instance that the transition instance started from; its
         // lastModificationTime is what the date range filters.
         sb.append(" left outer join ").append(getQualifiedTableName("activity_instance")).append(' ')
         .append(AIF_ALIAS).append(DbUtils.getOnFragment(joinCondition));

         
         /** Date Range */
         IColumnName aifLastMod = new ColumnName("lastModificationTime", AIF_ALIAS);
         // The null test keeps rows where no source activity instance was joined, such as untaken
         // transitions. Other rows must fall between the start of the StartDate day and the end of
         // the EndDate day, compared as epoch milliseconds. Timestamp.valueOf accepts only the
         // yyyy-mm-dd hh:mm:ss[.f] form and otherwise throws IllegalArgumentException, which the
         // catch below wraps.
         sb.append(" where").append(" (").append(aifOid).append(" is null")
         .append(" or").append("  (").append(aifLastMod).append(" >= ")
         .append(Timestamp.valueOf(ViewUtils.expandToBeginOfDay((String)parameterValues[3])).getTime())
         .append("   and ").append(aifLastMod).append(" <= ")
         .append(Timestamp.valueOf(ViewUtils.expandToEndOfDay((String)parameterValues[4])).getTime()).append(")) ");
         
         // The filter text is appended straight after the date condition; no connector is added
         // here.
         String paramFilter = getParameterFilters(parameterValues);
         if (!StringUtils.isEmpty(paramFilter))          
         {
            sb.append(paramFilter);
         }

         columnList = DbUtils.getColumnList(dbDescriptor, new IColumnName[] {
               pdId, afId, tId, atoId});
         sb.append(" group by ").append(columnList);

         // Sorting by process id and then from-activity id puts all rows of one pair next to each
         // other, which the single-pass grouping loop below depends on.
         columnList = DbUtils.getColumnList(dbDescriptor, new IColumnName[] {
               pdId, afId, atoId});
         sb.append(" order by ").append(columnList);


         ps = connection.prepareStatement(sb.toString());
         if (log.isDebugEnabled())
         {
            log.debug("Executing query: " + sb.toString());
         }
         rs = ag.carnot.reporting.utils.SqlUtils.performQuery(ps, sb.toString());
         
         /**
          * Restrict data to the ones viewable by the current user.
          * Needs to iterate all transitions to calculate percentages.
          */
         List datarows = new ArrayList();
         Object[] dataRow = null;
         // Empty strings make the first row always start a new group; processRows then runs on the
         // still empty list and does nothing.
         String oldPdId = "";
         String oldAfId = "";
         long daVolume = 0;
         List tempdatarows = new ArrayList();
         // Checked once before the loop; when it returns false, canFetchPD stays true and every
         // row is kept.
         boolean loginData = initLoginData();
         boolean canFetchPD = true;
         while(rs.next())
         {
            if(oldPdId.equals(rs.getString(1)) && oldAfId.equals(rs.getString(2)))
            {
               /** activity in the same process so add data and go on */
            }
            else
            {
               /** activity in other process, calculate percentages of the current activity data rows */
               processRows(daVolume, tempdatarows);
               
               /** add pd data rows to overall data rows */
               datarows.addAll(tempdatarows);
               
               // Volume and the temporary list restart for the new process and source activity
               // pair.
               daVolume = 0;
               tempdatarows = new ArrayList();
               
               oldPdId = rs.getString(1);
               oldAfId = rs.getString(2);
            }

            /** Check if current user is allowed to see current Process Definition data */
            if (loginData)
            {
               /** We need to check every process definition. */
               AuthorizationContext ctx = AuthorizationContext.create(
                     QueryService.class, "getAllProcessDefinitions", new Class[] {});
               // The context is rebuilt for each row because each row may carry a different model.
               ctx.setModel(rs.getLong(6));
               canFetchPD = Authorization2.hasPermission(ctx);
            }               
            
            // Denied rows are left out of both the output and daVolume, so the percentages of a
            // group are shares of the visible transitions only.
            if(canFetchPD)
            {
               // At this point oldPdId and oldAfId equal columns 1 and 2 of the current row.
               dataRow = new Object[6];
               dataRow[0] = oldPdId;
               dataRow[1] = rs.getString(3);
               dataRow[2] = oldAfId;
               dataRow[3] = rs.getString(4);
               /** percentage will be added later */
               dataRow[5] = new Integer(rs.getInt(5));
               
               daVolume += ((Integer) dataRow[5]).intValue();
               
               /** add dataRows for current pd temporarily and calculate percentages later */
               tempdatarows.add(dataRow);
            }            
         }

         /** precentages are not yet calculated for last pd activity combination, do it here */
         if(!tempdatarows.isEmpty())
         {
            // The last group is never followed by a key change, so it is finished here. An empty
            // list means either no row was read or every row of the last group was denied.
            processRows(daVolume, tempdatarows);
            datarows.addAll(tempdatarows);
         }

         return convertRowsToRowSet(datarows);
      }
      catch (Exception e)
      {
         // SQL errors and a malformed date string alike are logged and rethrown as
         // ProcessDatabaseQueryException.
         log.error(e);
         throw new ProcessDatabaseQueryException(e);
      }
      finally
      {
         // Close failures are only logged, so they cannot replace an exception already thrown from
         // the try block.
         if (rs != null)
         {
            try
            {
               rs.close();
            }
            catch (SQLException e)
            {
               log.error(e);
            }            
         }
         if (ps != null)
         {
            try
            {               
               ps.close();
            }
            catch (SQLException e)
            {
               log.error(e);
            }            
         }
      }
   }
   
   /**
    * Calculates the percentages of the transitions.
    */
   private void processRows(long daVolume, List tempdatarows)
   {
      // Fills index 4 of each row in the group from its count at index 5 and the group total.
      Iterator iter = tempdatarows.iterator();
      while(iter.hasNext())
      {
         Object[] tempDataRow = (Object[]) iter.next();

         // The total is a sum of non-negative counts, so zero means every transition of the group
         // has count 0. All of them get 0.00 instead of a division by zero.
         if(daVolume == 0)
         {
            tempDataRow[4] = new BigDecimal("0.00");
         }
         else
         {
            double dAmount = ((Integer) tempDataRow[5]).doubleValue();
            // Example: counts 3 and 1 give a total of 4 and percentages 75.00 and 25.00. Three
            // counts of 1 give 33.33 each, which sum to 99.99 rather than 100.
            double daPercentage = dAmount / daVolume * 100.;
            
            // Each count is at most the group total, so the value never exceeds 100. The US format
            // therefore never adds a grouping separator and uses '.' as the decimal point, which
            // the BigDecimal string constructor accepts.
            NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
	         nf.setMaximumFractionDigits(2);
	         nf.setMinimumFractionDigits(2);
	         log.debug(nf.format(daPercentage));
            
            tempDataRow[4] = new BigDecimal(nf.format(daPercentage));
         }
      }
   }
   
}

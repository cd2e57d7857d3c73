package ag.carnot.reporting.utils;

import ag.carnot.base.StringUtils;
import ag.carnot.config.Parameters;
import ag.carnot.reporting.View;
import ag.carnot.reporting.monitoring.Monitoring;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SqlUtils
{
   public static final String PREFIX_SUBQUERY_ID = "CARNOT.Reporting.MQT.SubQueryId."; //$NON-NLS-1$
   public static final String STARTING_PROC_DEF_SUBQUERY_ID = "StartingProcDef"; //$NON-NLS-1$
   public static final String SUB_PI_ACTIVE_TIME_SUBQUERY_ID = "SubPiActiveTime"; //$NON-NLS-1$
   public static final String PI_ACTIVE_TIME_SUBQUERY_ID = "PiActiveTime"; //$NON-NLS-1$
   
   /**
    * Performs the given query on the provided prepared statement and returns the JDBC result set.
    * 
    * Additionally, it traces the SQL statement to our internal monitoring mechanism. 
    * 
    * @param stmt The prepared statement to execute.
    * @param sqlString The textual representation of the query.
    * @return The result set of the query.
    * @throws SQLException
    */   
   public static ResultSet performQuery(PreparedStatement stmt, String sqlString) throws SQLException
   {
      Monitoring.traceSql(sqlString);
      
      long tStart = System.currentTimeMillis();
      try
      {
         return stmt.executeQuery();
      }
      finally
      {
         Monitoring.traceSlowSql(tStart, System.currentTimeMillis(), sqlString);
      }
   }
   
   /**
    * Returns a qualified materilized query table name for the given sub query
    * id. If no MQT is configured, an empty string is returned.
    * 
    * @param view The current reporting view.
    * @param subQueryId The id of the sub query.
    * @return A qualified (e.g. schema.TABLE) materilized query table name if a MQT exists for the given id.
   */
   public static String getMqtForSubQuery(View view, String subQueryId)
   {
      if (view == null)
      {
         throw new IllegalArgumentException("Argument 'view' is not allowed to be null."); //$NON-NLS-1$
      }
      
      if (StringUtils.isEmpty(subQueryId))
      {
         throw new IllegalArgumentException("Argument 'subQueryId' is not allowd to be empty."); //$NON-NLS-1$
      }
      
      // At runtime we have to check if a sub query replacement is configured for
      // the given ID.
      String mqtName = Parameters.instance().getString(
            PREFIX_SUBQUERY_ID + subQueryId, ""); //$NON-NLS-1$
      
      if (!StringUtils.isEmpty(mqtName) && (-1 == mqtName.indexOf(".")))
      {
         mqtName = view.getQualifiedTableName(mqtName);
      }

      return mqtName;
   }
}

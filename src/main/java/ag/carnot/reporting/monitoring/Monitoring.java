package ag.carnot.reporting.monitoring;

import ag.carnot.config.Parameters;
import ag.carnot.reflect.Reflect;
import ag.carnot.reporting.LogUtils;
import ag.carnot.reporting.Logger;

public class Monitoring
{
   /**
    * Must stay above the loggers: static fields initialise in textual order, so a later CAT_ROOT
    * would still be null when the loggers are built.
    */
   private static final String CAT_ROOT = getRootCategory();

   /**
    * Logger for tracing of SQL statements issued.
    */
   public static final Logger SQL = LogUtils.getLogger(CAT_ROOT + ".SQL"); //$NON-NLS-1$

   /**
    * Logger for tracing of performance related events, e.g. long running SQLs.
    */
   public static final Logger PERFORMANCE = LogUtils.getLogger(CAT_ROOT + ".Performance"); //$NON-NLS-1$

   /**
    * Logger for tracing of security events.
    */
   public static final Logger SECURITY = LogUtils.getLogger(CAT_ROOT + ".Security"); //$NON-NLS-1$

   /**
    * Traces SQL statements issued.
    * 
    * @param sql
    *           the SQL statements string issued.
    */
   public static void traceSql(String sql)
   {
      if (SQL.isInfoEnabled())
      {
         SQL.info("Executing SQL: " + sql); //$NON-NLS-1$
      }
   }

   /**
    * Traces the SQL statement passed if its runtime is above a configurable threshold (default
    * value: <code>Long.MAX_VALUE</code>).
    */
   public static void traceSlowSql(long tStart, long tStop, String sqlString)
   {
      // With the default of Long.MAX_VALUE nothing is reported unless a threshold is configured.
      // Durations are treated as milliseconds.
      if (tStop - tStart >= Parameters.instance().getLong(
            "Carnot.Engine.Tuning.DB.slowStatementTracingThreshold", Long.MAX_VALUE)) //$NON-NLS-1$
      {
         PERFORMANCE.warn("Slow SQL: " + (tStop - tStart) + "ms\n" + sqlString); //$NON-NLS-1$ //$NON-NLS-2$
      }
   }

   /**
    * Strips the last dotted segment, so a.b.Monitoring yields a.b. A name without a dot is used
    * whole.
    */
   private static final String getRootCategory()
   {
      String fqName = Reflect.getHumanReadableClassName(Monitoring.class, true);

      int lastDot = fqName.lastIndexOf('.');

      return -1 != lastDot ? fqName.substring(0, lastDot) : fqName;
   }
}

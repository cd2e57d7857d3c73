/*
 * Creates reporting loggers that wrap the base LogManager logger for a scope name taken from a
 * Class, a String or any object's toString. The enter and exit helpers write arrow markers: API
 * calls at info level and internal calls at debug level, and nothing is built when that level is
 * off.
 */
package ag.carnot.reporting;

import ag.carnot.base.log.LogManager;

public class LogUtils
{
	public static Logger getLogger(Object who)
	{
      String scope = null;
		
      if (who instanceof Class)
      {
         scope = ((Class) who).getName();
      }
      else if (who instanceof String)
      {
         scope = (String) who;
      }
      else
      {
         // A null argument fails both instanceof checks and throws a NullPointerException here.
         scope = who.toString();
      }
      
      return new ReportingLogger(LogManager.getLogger(scope));
	}

   public static Logger getLogger(Object who, String logType)
   {
      // the log type is ignored
	   return getLogger(who);
   }

	public static void enterApi(Logger log, Object toLog)
	{
      if (log.isInfoEnabled())
      {
         log.info("API ===> " + toLog);
      }
	}

	public static void exitApi(Logger log, Object toLog)
	{
      if (log.isInfoEnabled())
      {
         log.info("API <=== " + toLog);
      }
	}

	public static void enterInternal(Logger log, Object toLog)
	{
      if (log.isDebugEnabled())
      {
         log.debug("===> " + toLog);
      }
	}

	public static void exitInternal(Logger log, Object toLog)
	{
      if (log.isDebugEnabled())
      {
         log.debug("<=== " + toLog);
      }
	}
	
	private LogUtils()
	{
	   // prevent instantiation
	}
}

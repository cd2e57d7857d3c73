package ag.carnot.reporting;

/**
 * Adapter that forwards every call unchanged to the wrapped base logger, so levels and output are
 * decided there.
 */
public class ReportingLogger implements Logger
{
	private ag.carnot.base.log.Logger baseLogger;
	
	/**
	 * baseLogger is not checked; a null logger makes every later call throw NullPointerException.
	 */
	public ReportingLogger(ag.carnot.base.log.Logger baseLogger)
	{
		this.baseLogger = baseLogger;	
	}
	/* (non-Javadoc)
	 * @see ag.carnot.reporting.Logger#debug(java.lang.Object, java.lang.Throwable)
	 */
	public void debug(Object message, Throwable t)
	{
		baseLogger.debug(message, t);
	}

	/* (non-Javadoc)
	 * @see ag.carnot.reporting.Logger#debug(java.lang.Object)
	 */
	public void debug(Object message)
	{
		baseLogger.debug(message);
	}

	/* (non-Javadoc)
	 * @see ag.carnot.reporting.Logger#error(java.lang.Object, java.lang.Throwable)
	 */
	public void error(Object message, Throwable t)
	{
		baseLogger.error(message, t);
	}

	/* (non-Javadoc)
	 * @see ag.carnot.reporting.Logger#error(java.lang.Object)
	 */
	public void error(Object message)
	{
		baseLogger.error(message);
	}

	/* (non-Javadoc)
	 * @see ag.carnot.reporting.Logger#fatal(java.lang.Object, java.lang.Throwable)
	 */
	public void fatal(Object message, Throwable t)
	{
		baseLogger.fatal(message, t);
	}

	/* (non-Javadoc)
	 * @see ag.carnot.reporting.Logger#fatal(java.lang.Object)
	 */
	public void fatal(Object message)
	{
		baseLogger.fatal(message);
	}

	/* (non-Javadoc)
	 * @see ag.carnot.reporting.Logger#info(java.lang.Object, java.lang.Throwable)
	 */
	public void info(Object message, Throwable t)
	{
		baseLogger.info(message, t);
	}

	/* (non-Javadoc)
	 * @see ag.carnot.reporting.Logger#info(java.lang.Object)
	 */
	public void info(Object message)
	{
		baseLogger.info(message);
	}

	/* (non-Javadoc)
	 * @see ag.carnot.reporting.Logger#isDebugEnabled()
	 */
	public boolean isDebugEnabled()
	{
		return baseLogger.isDebugEnabled();
	}

	/* (non-Javadoc)
	 * @see ag.carnot.reporting.Logger#isInfoEnabled()
	 */
	public boolean isInfoEnabled()
	{
		return baseLogger.isInfoEnabled();
	}

	/* (non-Javadoc)
	 * @see ag.carnot.reporting.Logger#warn(java.lang.Object, java.lang.Throwable)
	 */
	public void warn(Object message, Throwable t)
	{
		baseLogger.warn(message, t);
	}

	/* (non-Javadoc)
	 * @see ag.carnot.reporting.Logger#warn(java.lang.Object)
	 */
	public void warn(Object message)
	{
		baseLogger.warn(message);
	}

}

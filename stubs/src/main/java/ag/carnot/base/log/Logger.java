// Stand-in for the process engine's class of this name (the engine is not part of this repository).
package ag.carnot.base.log;

public interface Logger
{
   void debug(Object message);

   void debug(Object message, Throwable cause);

   void info(Object message);

   void info(Object message, Throwable cause);

   void warn(Object message);

   void warn(Object message, Throwable cause);

   void error(Object message);

   void error(Object message, Throwable cause);

   void fatal(Object message);

   void fatal(Object message, Throwable cause);

   boolean isDebugEnabled();

   boolean isInfoEnabled();
}

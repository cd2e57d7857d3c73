// Stand-in for the process engine's class of this name (the engine is not part of this repository).
package ag.carnot.base.log;

import java.util.logging.Level;

/**
 * Hands loggers on to java.util.logging: debug is FINE, fatal is SEVERE.
 */
public class LogManager
{
   public static Logger getLogger(String name)
   {
      final java.util.logging.Logger delegate = java.util.logging.Logger.getLogger(name);
      return new Logger()
      {
         private void log(Level level, Object message, Throwable cause)
         {
            delegate.log(level, String.valueOf(message), cause);
         }

         public void debug(Object message)
         {
            log(Level.FINE, message, null);
         }

         public void debug(Object message, Throwable cause)
         {
            log(Level.FINE, message, cause);
         }

         public void info(Object message)
         {
            log(Level.INFO, message, null);
         }

         public void info(Object message, Throwable cause)
         {
            log(Level.INFO, message, cause);
         }

         public void warn(Object message)
         {
            log(Level.WARNING, message, null);
         }

         public void warn(Object message, Throwable cause)
         {
            log(Level.WARNING, message, cause);
         }

         public void error(Object message)
         {
            log(Level.SEVERE, message, null);
         }

         public void error(Object message, Throwable cause)
         {
            log(Level.SEVERE, message, cause);
         }

         public void fatal(Object message)
         {
            log(Level.SEVERE, message, null);
         }

         public void fatal(Object message, Throwable cause)
         {
            log(Level.SEVERE, message, cause);
         }

         public boolean isDebugEnabled()
         {
            return delegate.isLoggable(Level.FINE);
         }

         public boolean isInfoEnabled()
         {
            return delegate.isLoggable(Level.INFO);
         }
      };
   }
}

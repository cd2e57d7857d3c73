/*
 * Checked exception for reporting query failures. PathView.executeQuery wraps any exception it
 * catches in one, keeping the original as its cause.
 */
package ag.carnot.reporting;

public class ProcessDatabaseQueryException extends Exception
{
   public ProcessDatabaseQueryException()
   {
      super();
   }

   public ProcessDatabaseQueryException(String message, Throwable cause)
   {
      super(message, cause);
   }

   public ProcessDatabaseQueryException(String message)
   {
      super(message);
   }

   public ProcessDatabaseQueryException(Throwable cause)
   {
      super(cause);
   }
}

// Stand-in for the process engine's class of this name (the engine is not part of this repository).
package ag.carnot.db.jdbc;

/**
 * Names keep their case; varchar values lose their trailing blanks.
 */
public class SybaseDbDescriptor extends DBDescriptor
{
   public SybaseDbDescriptor()
   {
      super(DBMSKey.SYBASE);
   }

   public String quoteIdentifier(String identifier)
   {
      return '[' + identifier + ']';
   }

   public boolean isTrimmingTrailingBlanks()
   {
      return true;
   }
}

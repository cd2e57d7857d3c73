// Stand-in for the process engine's class of this name (the engine is not part of this repository).
package ag.carnot.db.jdbc;

public class DerbyDbDescriptor extends DBDescriptor
{
   public DerbyDbDescriptor()
   {
      super(DBMSKey.DERBY);
   }
}

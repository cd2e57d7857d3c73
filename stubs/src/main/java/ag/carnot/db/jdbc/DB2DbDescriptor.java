// Stand-in for the process engine's class of this name (the engine is not part of this repository).
package ag.carnot.db.jdbc;

public class DB2DbDescriptor extends DBDescriptor
{
   public DB2DbDescriptor()
   {
      super(DBMSKey.DB2_UDB);
   }
}

// Stand-in for the process engine's class of this name (the engine is not part of this repository).
package ag.carnot.db.jdbc;

/**
 * A database type. The ids are the start (Derby: the end) of the JDBC database product names.
 */
public class DBMSKey
{
   public static final DBMSKey ORACLE = new DBMSKey("Oracle");
   public static final DBMSKey DB2_UDB = new DBMSKey("DB2");
   public static final DBMSKey DERBY = new DBMSKey("Derby");
   public static final DBMSKey SYBASE = new DBMSKey("Sybase");
   public static final DBMSKey MYSQL = new DBMSKey("MySQL");

   private final String id;

   private DBMSKey(String id)
   {
      this.id = id;
   }

   public String getId()
   {
      return id;
   }
}

// Stand-in for the process engine's class of this name (the engine is not part of this repository).
package ag.carnot.db.jdbc;

import java.util.Locale;

/**
 * What the SQL built for one database type needs to know about it.
 */
public abstract class DBDescriptor
{
   private final DBMSKey dbmsKey;

   protected DBDescriptor(DBMSKey dbmsKey)
   {
      this.dbmsKey = dbmsKey;
   }

   public DBMSKey getDbmsKey()
   {
      return dbmsKey;
   }

   /**
    * Quotes in double quotes the upper-cased name, which is how the database stores a name
    * written unquoted; so the quoted and the unquoted spelling name the same object.
    */
   public String quoteIdentifier(String identifier)
   {
      return '"' + identifier.toUpperCase(Locale.ROOT) + '"';
   }

   /**
    * Whether the database drops trailing blanks of stored strings.
    */
   public boolean isTrimmingTrailingBlanks()
   {
      return false;
   }
}

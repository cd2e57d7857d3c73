package ag.carnot.reporting;

/**
 * References a database column of a predefined or data column: the column name, the table it
 * belongs to and the alias under which the view's query joins that table.
 */
public class DbColumnRef
{
   private String columnName;

   private String tableName;

   private String tableAlias;

   public DbColumnRef(String columnName, String tableName, String tableAlias)
   {
      this.columnName = columnName;
      this.tableName = tableName;
      this.tableAlias = tableAlias;
   }

   public String getColumnName()
   {
      return columnName;
   }

   public String getTableName()
   {
      return tableName;
   }

   /**
    * The column qualified by the table alias, e.g. "pi.state".
    */
   public String getTableAliasedColumnId()
   {
      return tableAlias + "." + columnName; //$NON-NLS-1$
   }
}

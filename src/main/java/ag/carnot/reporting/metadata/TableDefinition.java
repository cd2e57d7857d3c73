/*
 * Describes one table of a DatabaseDefinition by lower-cased schema and name plus a type string,
 * and holds its columns, which are loaded on first access through the owning database's query
 * service. Lookups by column name go through that lazy load, so they may trigger a database query.
 */
package ag.carnot.reporting.metadata;

import ag.carnot.reporting.LogUtils;
import ag.carnot.reporting.Logger;
import ag.carnot.reporting.ProcessDatabaseQueryException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TableDefinition implements Serializable
{
   private static final Logger log = LogUtils.getLogger(TableDefinition.class);
   
   String schema;
   String name;
   String type;
   DatabaseDefinition databaseDefinition;
   boolean columnsFetched;
   List columns;
   
   public TableDefinition(DatabaseDefinition databaseDefinition, String schema, String name, String type)
   {
      this.databaseDefinition = databaseDefinition;
      // Lower-casing here is what lets DatabaseDefinition match qualified names
      // case-insensitively; a null schema or name throws NullPointerException.
      this.schema = schema.toLowerCase();
      this.name = name.toLowerCase();
      this.type = type;
      columnsFetched = false;
      columns = new ArrayList();
   }

   public ColumnDefinition addColumnDefinition(String name, String type, int cardinality, int precision, boolean nullable)
   {
      ColumnDefinition columnDefinition = new ColumnDefinition(this, name, type, cardinality, precision, nullable);
      
      this.columns.add(columnDefinition);
      
      return columnDefinition;
   }
   
   public List getColumnDefinitions()
   {
      // columns are fetched lazily from the query service on first access
      if (!columnsFetched)
      {
         try
         {
            databaseDefinition.getQueryService().updateTableDefinition(this);
            // Set only after a successful update, so on ProcessDatabaseQueryException the error is
            // logged, the current list is returned and the fetch is tried again on the next call.
            columnsFetched = true;
         }
         catch(ProcessDatabaseQueryException e)
         {
            log.error(e);
         }
      }
      
      return columns;
   }
   
   public String getName()
   {
      return name;
   }

   public String getSchema()
   {
      return schema;
   }

   public String getType()
   {
      return type;
   }
   
   public String getDefinitionString()
   {
      return getSchema() + "." +getName()+ ": "+ getType();
   }
   
   public ColumnDefinition findColumnDefinitionByName(String name)
   {
      for (Iterator iter = getColumnDefinitions().iterator(); iter.hasNext();)
      {
         ColumnDefinition columnDefinition = (ColumnDefinition) iter.next();

         // Exact, case-sensitive match; the first column with that name wins.
         if (columnDefinition.getName().equals(name))
         {
            return columnDefinition;
         }
      }

      return null;
   }

   
}

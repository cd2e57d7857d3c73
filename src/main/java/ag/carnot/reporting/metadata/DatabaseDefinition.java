/*
 * Keeps the tables of one database in insertion order and resolves schema.table and
 * schema.table.column names against them, handing its query service to tables that fetch their
 * columns lazily.
 */
package ag.carnot.reporting.metadata;

import ag.carnot.reporting.ProcessDatabaseQueryService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DatabaseDefinition implements Serializable
{
   private ProcessDatabaseQueryService queryService;
   
   private List tableDefinitions = new ArrayList();
   
   public DatabaseDefinition(ProcessDatabaseQueryService queryService)
   {
      this.queryService = queryService;
   }
   
   public TableDefinition addTableDefinition(String schema, String name, String type)
   {
      TableDefinition tableDefinition = new TableDefinition(this, schema, name, type);
      this.tableDefinitions.add(tableDefinition);
      return tableDefinition;
   }
   
   public List getTableDefinitions()
   {
      return this.tableDefinitions;
   }

   public TableDefinition findTableDefinitionByQualifiedName(String qualifiedName)
   {
      // Lower-casing matches the lower-cased schema and name stored by TableDefinition, so the
      // lookup ignores case; fewer than two parts throw ArrayIndexOutOfBoundsException, and parts
      // after the second are ignored.
      String[] names = qualifiedName.toLowerCase().split("\\.");

      for (int n = 0; n < getTableDefinitions().size(); n++)
      {
         TableDefinition tableDefinition = (TableDefinition) getTableDefinitions().get(n);

         if (tableDefinition.getSchema().equals(names[0])
               && tableDefinition.getName().equals(names[1]))
         {
            return tableDefinition;
         }
      }

      return null;
   }
   
   public ColumnDefinition findColumnDefinitionByQualifiedName(String qualifiedName)
   {
      // Not lower-cased here: the table part is lower-cased by the table lookup, but names[2] is
      // compared exactly, so "SALES.ORDERS.amount" finds column "amount" but not "Amount".
      String[] names = qualifiedName.split("\\.");

      TableDefinition tableDefinition = findTableDefinitionByQualifiedName(names[0] + "." + names[1]);
      if (tableDefinition != null)
      {
         return tableDefinition.findColumnDefinitionByName(names[2]);
      }

      return null;
   }

   public ProcessDatabaseQueryService getQueryService()
   {
      return queryService;
   }
}

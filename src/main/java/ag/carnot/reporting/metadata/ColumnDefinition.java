/*
 * Holds the metadata of one column of a TableDefinition and formats it for display, either as a
 * type with size or as a schema.table.column name.
 */
package ag.carnot.reporting.metadata;

import java.io.Serializable;

public class ColumnDefinition implements IColumnDefinition, Serializable
{
   TableDefinition tableDefinition;
   String name;
   String type;
   int cardinality;
   int precision;
   boolean nullable;

   public ColumnDefinition(TableDefinition tableDefinition, String name,
         String type, int cardinality, int precision, boolean nullable)
   {
      super();
      this.tableDefinition = tableDefinition;
      this.name = name;
      this.type = type;
      this.cardinality = cardinality;
      this.precision = precision;
      this.nullable = nullable;
   }

   public String getDefinitionString()
   {
      StringBuffer buffer = new StringBuffer();
      buffer.append(getName() + ": " + getType());

      // Size is shown only when cardinality exceeds 1: name "amount", type "NUMBER", cardinality
      // 10 and precision 2 give "amount: NUMBER(10.2)", while cardinality 1 gives "amount: NUMBER"
      // whatever the precision.
      if (getCardinality() > 1)
      {
         buffer.append('(');
         buffer.append(getCardinality());

         if (getPrecision() > 0)
         {
            buffer.append('.');
            buffer.append(getPrecision());
         }

         buffer.append(')');
      }

      return buffer.toString();
   }

   public int getCardinality()
   {
      return this.cardinality;
   }

   public int getPrecision()
   {
      return this.precision;
   }

   public String getName()
   {
      return this.name;
   }

   public String getQualifiedName()
   {
      // Schema and table name arrive already lower-cased from TableDefinition, the column name as
      // given, e.g. "sales.orders.Amount".
      return this.getTableDefinition().getSchema() + "."
            + this.getTableDefinition().getName() + "." + this.getName();
   }

   public TableDefinition getTableDefinition()
   {
      return this.tableDefinition;
   }

   public String getType()
   {
      return this.type;
   }

}

package ag.carnot.reporting.metadata;

/**
 * Metadata describing one column of a table.
 */
public interface IColumnDefinition
{
   public String getDefinitionString();

   public int getCardinality();

   public int getPrecision();

   public String getName();

   /**
    * Returns the fully qualified name <p>
    * 
    * In the format &lt;schema&gt;.&lt;table&gt;.&lt;column&gt;, using "." as delimiter.
    */
   public String getQualifiedName();

   public TableDefinition getTableDefinition();

   public String getType();
}

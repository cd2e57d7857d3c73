// Stand-in for the process engine's class of this name (the engine is not part of this repository).
package ag.carnot.workflow.runtime.setup;

/**
 * The columns of a data-cluster table that hold one data value (or one attribute of a
 * structured data value).
 */
public class DataSlot
{
   private final String dataId;
   private final String attributeName;
   private final String typeColumn;
   private final String sValueColumn;
   private final String nValueColumn;

   DataSlot(String dataId, String attributeName, String typeColumn, String sValueColumn,
         String nValueColumn)
   {
      this.dataId = dataId;
      this.attributeName = attributeName;
      this.typeColumn = typeColumn;
      this.sValueColumn = sValueColumn;
      this.nValueColumn = nValueColumn;
   }

   public String getDataId()
   {
      return dataId;
   }

   /**
    * The attribute name, empty for a data value as a whole.
    */
   public String getAttributeName()
   {
      return attributeName;
   }

   public String getTypeColumn()
   {
      return typeColumn;
   }

   public String getSValueColumn()
   {
      return sValueColumn;
   }

   public String getNValueColumn()
   {
      return nValueColumn;
   }
}

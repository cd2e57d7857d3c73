// Stand-in for the process engine's class of this name (the engine is not part of this repository).
package ag.carnot.workflow.query;

/**
 * Asks a query to fetch a data value (or an attribute of a structured one) along with its rows.
 */
public class DataPrefetchHint
{
   private final String dataId;
   private final String attributeName;

   public DataPrefetchHint(String dataId, String attributeName)
   {
      this.dataId = dataId;
      this.attributeName = attributeName;
   }

   public String getDataID()
   {
      return dataId;
   }

   public String getAttributeName()
   {
      return attributeName;
   }
}

package ag.carnot.reporting;

import java.util.List;

/**
 * Implements a column which is set up for data prefetching.
 */
public class StructDataPrefetchColumn extends StructDataColumn
   implements
      IDataPrefetchColumn
{
   /**
    * The type argument is passed to the superclass together with the XPath.
    */
   public StructDataPrefetchColumn(
      View view, String fullName, Class type, String xPath)
   {
      super(view, fullName, type, xPath);
   }

   /**
    * Returns the 'type_key, string_value' fragment for prefetching.
    */
   public String getSelectFragment()
   {
      StringBuffer sb = new StringBuffer();
      String alias = getAlias();

      // For alias x this yields "x.type_key, x.string_value".
      sb.append(alias).append(".type_key");
      sb.append(", ");
      sb.append(alias).append(".string_value");

      return sb.toString();
   }

   /**
    * Force outer joins.
    */
   public String getANSIJoin(List dataOIDList, boolean useOuterJoin)
   {
      // Ignores useOuterJoin and always requests an outer join.
      return super.getANSIJoin(dataOIDList, true);
   }

   /**
    * Prefetched fields cannot be filtered.
    */
   public String getDataValueFilter(Object[] parameterValues)
   {
      // Contributes no filter condition, whatever the parameter values are.
      return "";
   }
}

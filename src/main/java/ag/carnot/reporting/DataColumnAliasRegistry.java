package ag.carnot.reporting;

import ag.carnot.base.CollectionUtils;
import ag.carnot.base.StringUtils;

import java.util.Map;

/**
 * Gives each data column its own data_value alias within one query.
 */
public class DataColumnAliasRegistry
{
   private Map /* <IDataColumn, String> */registry = CollectionUtils.newHashMap();

   /**
    * Clear all registered alias.
    */
   public void reset()
   {
      registry.clear();
   }

   /**
    * Gets the data value alias belonging to dataColumn. If no
    * alias was registered with dataColumn, a new one will be derived.
    * 
    * @param dataColumn
    * @return the registered alias, or a newly created one.
    */
   public String getAlias(IDataColumn dataColumn)
   {
      String alias = (String) registry.get(dataColumn);
      if (StringUtils.isEmpty(alias))
      {
         // Aliases run DV_1, DV_2, … in first-request order. Entries are only ever cleared all at
         // once, so size + 1 stays unique until reset restarts at DV_1.
         int idx = registry.size() + 1;
         alias = "DV_" + String.valueOf(idx);
         registry.put(dataColumn, alias);
      }
      return alias;
   }
}

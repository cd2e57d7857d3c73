/*
 * Holds a data cluster, one of its slots and that cluster's table alias, as returned by
 * Data2ClusterMapper.getClusterInfo.
 */
package ag.carnot.reporting.cluster;

import ag.carnot.workflow.runtime.setup.DataCluster;
import ag.carnot.workflow.runtime.setup.DataSlot;

public class ClusterInfo
{
   private DataCluster cluster;
   private DataSlot slot;
   private String alias;
   
   ClusterInfo(DataCluster cluster, DataSlot slot, String alias)
   {
      this.cluster = cluster;
      this.slot = slot;
      // Lower-cased to match aliases in generated SQL; a null alias throws NullPointerException.
      this.alias = alias.toLowerCase();
   }
   
   public DataCluster getCluster()
   {
      return cluster;
   }

   public DataSlot getSlot()
   {
      return slot;
   }

   public String getAlias()
   {
      return alias;
   }
}

// Stand-in for the process engine's class of this name (the engine is not part of this repository).
package ag.carnot.workflow.runtime.setup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A table that holds data values of process instances in slots, one row per process instance.
 * Two clusters are equal only when they are the same object, so each cluster of a setup is a
 * key of its own.
 */
public class DataCluster
{
   private final String tableName;
   private final String processInstanceColumn;
   private final List<DataSlot> slots = new ArrayList<DataSlot>();

   DataCluster(String tableName, String processInstanceColumn)
   {
      this.tableName = tableName;
      this.processInstanceColumn = processInstanceColumn;
   }

   void addSlot(DataSlot slot)
   {
      slots.add(slot);
   }

   public String getTableName()
   {
      return tableName;
   }

   public String getProcessInstanceColumn()
   {
      return processInstanceColumn;
   }

   /**
    * Returns the slot of the data and attribute (empty for a data value as a whole), or null.
    */
   public DataSlot getSlot(String dataId, String attributeName)
   {
      for (DataSlot slot : slots)
      {
         if (slot.getDataId().equals(dataId) && slot.getAttributeName().equals(attributeName))
         {
            return slot;
         }
      }
      return null;
   }

   public Collection getAllSlots()
   {
      return slots;
   }
}

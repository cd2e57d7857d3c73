// Stand-in for the process engine's class of this name (the engine is not part of this repository).
package ag.carnot.workflow.runtime.beans;

/**
 * A partition of the audit trail, read from table partition.
 */
public class AuditTrailPartitionBean implements IAuditTrailPartition
{
   private final short oid;

   private AuditTrailPartitionBean(short oid)
   {
      this.oid = oid;
   }

   public static IAuditTrailPartition findById(String id)
   {
      return new AuditTrailPartitionBean((short) AuditTrail.findOid("Unknown partition '" + id + "'",
            "SELECT oid FROM partition WHERE id = ?", id));
   }

   public short getOID()
   {
      return oid;
   }
}

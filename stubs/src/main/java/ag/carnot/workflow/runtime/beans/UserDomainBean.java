// Stand-in for the process engine's class of this name (the engine is not part of this repository).
package ag.carnot.workflow.runtime.beans;

/**
 * A user domain of a partition, read from table domain.
 */
public class UserDomainBean implements IUserDomain
{
   private final long oid;

   private UserDomainBean(long oid)
   {
      this.oid = oid;
   }

   public static IUserDomain findById(String id, short partitionOid)
   {
      return new UserDomainBean(AuditTrail.findOid("Unknown domain '" + id + "'",
            "SELECT oid FROM domain WHERE id = ? AND partition = ?", id, partitionOid));
   }

   public long getOID()
   {
      return oid;
   }
}
